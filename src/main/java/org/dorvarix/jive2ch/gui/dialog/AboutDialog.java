/*
 * Shows the application name, version and build, then the Java VM and SWT information, then two
 * tabs of sorted name/value tables for system properties and environment variables, both built by
 * createTable.
 */
package org.dorvarix.jive2ch.gui.dialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.dorvarix.jive2ch.Jive2ch;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.util.Debug;

/**
 * Jive2chのバージョン情報を表示するダイアログです.
 */
public class AboutDialog extends J2Dialog {

	/**
	 * インスタンスを生成します.
	 * @param parent 親
	 */
	public AboutDialog(Composite parent) {
		super(parent, SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM | SWT.RESIZE);

		this.setTitle("Jive2chについて");
		this.setOptions(Option.OK);
		this.setDefaultOption(Option.OK);

		Composite cmp = this.getMessagePane();
		GridLayout layout = this.newGridLayout(1);
		layout.marginTop = 5;
		cmp.setLayout(layout);

		Label label = new Label(cmp, SWT.NONE);
		label.setAlignment(SWT.CENTER);
		label.setFont(GUI.deriveFontSize(label, 1.6f));
		label.setFont(GUI.deriveStyle(label, SWT.BOLD));
		label.setText("Jive2ch");
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		label = new Label(cmp, SWT.NONE);
		label.setAlignment(SWT.CENTER);
		// Joins APP_VER, APP_SUBVER and APP_BUILD into the form "version X.Y build Z".
		label.setText("version " + Jive2ch.APP_VER + "." + Jive2ch.APP_SUBVER + " build " + Jive2ch.APP_BUILD);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		label = new Label(cmp, SWT.SEPARATOR|SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalIndent = 5;
		label.setLayoutData(gd);

		CLabel jvm = new CLabel(cmp, SWT.NONE);
		jvm.setText(Debug.getJavaVMInfo() + "\n" + Debug.getSWTInfo());
		jvm.setFont(GUI.deriveFontSize(jvm, 0.9f));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		jvm.setLayoutData(gd);

		TabFolder tab = new TabFolder(cmp, SWT.NONE);
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 400;
		gd.heightHint = 150;
		tab.setLayoutData(gd);
		
		Table sys = createTable(tab, System.getProperties());
		TabItem item = new TabItem(tab, SWT.NONE);
		item.setControl(sys);
		item.setText("システムプロパティ");

		// System.getenv() is copied into a HashMap<Object, Object> so it fits the same createTable
		// parameter as System.getProperties().
		Table env = createTable(tab, new HashMap<Object, Object>(System.getenv()));
		item = new TabItem(tab, SWT.NONE);
		item.setControl(env);
		item.setText("環境変数");
		
	}
	
	/**
	 * Builds a two-column table with one row per key, sorted by the key's string form. For
	 * example, the keys "os.name" and "file.encoding" give rows in the order file.encoding, then
	 * os.name.
	 */
	private Table createTable(Composite parent, Map<Object, Object> prop){
		List<String> keys = new ArrayList<String>();
		for(Object key : prop.keySet()){
			keys.add(key.toString());
		}
		// Sorting the strings makes the row order independent of the map's hash order.
		Collections.sort(keys);
		
		Table table = new Table(parent, SWT.MULTI|SWT.V_SCROLL|SWT.FULL_SELECTION);
		table.setFont(GUI.deriveFontSize(table, 0.85f));
		table.setHeaderVisible(true);
		
		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setText("名前");
		col.setWidth(200);
		
		col = new TableColumn(table, SWT.NONE);
		col.setText("値");
		col.setWidth(200);
		
		for(String k : keys){
			TableItem ti = new TableItem(table, SWT.NONE);
			ti.setText(0, k);
			// The value is looked up by the key's string form and passed through Debug.literal
			// before it is shown.
			ti.setText(1, Debug.literal(prop.get(k).toString(), false));
		}
		return table;
	}

}
