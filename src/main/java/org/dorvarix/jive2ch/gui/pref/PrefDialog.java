/*
 * Shows a modal, resizable settings dialog with one tab per PrefPanel; currently it holds only the
 * NG word tab. When OK is pressed, onClose() has every tab commit and then flushes Config once.
 */
package org.dorvarix.jive2ch.gui.pref;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.gui.J2Dialog;

public class PrefDialog extends J2Dialog {

	private final TabFolder tab;

	public PrefDialog(Composite parent){
		super(parent, SWT.DIALOG_TRIM | SWT.RESIZE | SWT.APPLICATION_MODAL);
		setTitle("アプリケーション設定");

		Composite panel = getMessagePane();
		panel.setLayout(newGridLayout());

		this.tab = new TabFolder(panel, SWT.NONE);
		this.tab.setLayoutData(new GridData(GridData.FILL_BOTH));
		TabItem item = null;
		item =  new TabItem(this.tab, SWT.NONE);
		item.setText("NGワード");
		item.setControl(new NGWordPanel(this.tab));

		setOptionIcon(null);
		setOptions(Option.OK, Option.CANCEL);

	}

	@Override
	protected void onClose(Object option){
		// Any option other than OK, Cancel included, leaves the configuration untouched.
		if ( option != Option.OK ) return;
		try {
			for ( TabItem i : this.tab.getItems() ){
				((PrefPanel)i.getControl()).commit();
			}
			// flush() runs after all commits, so every tab's values are written together. An
			// exception from any commit skips the flush.
			Config.getDefault().flush();
		} catch ( Exception ex ){
			fatal(ex);
		}
	}

}
