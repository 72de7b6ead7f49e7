/*
 * Base class for settings tabs. commit() does nothing unless a subclass overrides it to store its
 * values.
 */
package org.dorvarix.jive2ch.gui.pref;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.dorvarix.jive2ch.gui.J2Component;

public abstract class PrefPanel extends J2Component {

	public PrefPanel(Composite cmp) {
		super(cmp, SWT.NONE);
	}

	public void commit() throws IOException {
	}

}
