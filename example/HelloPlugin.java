/*
 * An example Jive2ch plug-in: a tab of the plug-in pane that shows a label with its "message"
 * parameter and counts how often it was started. Build it with the README's commands.
 */
package example;

import org.dorvarix.jive2ch.plugin.Plugin;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class HelloPlugin extends Plugin {

	private final Label label;

	private int started = 0;

	public HelloPlugin(Composite parent) {
		super(parent);
		setLayout(new FillLayout());
		label = new Label(this, SWT.WRAP);
	}

	@Override
	public void init() {
		label.setText(getParameter("message"));
	}

	@Override
	public void start() {
		started++;
		label.setText(getParameter("message") + " (" + started + ")");
	}
}
