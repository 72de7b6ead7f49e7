/*
 * Edits the NG word list as a checkable table with one row per entry. Column 0 holds the word,
 * columns 1–4 show a check mark for each field bit, and the row's own check box holds the enabled
 * flag. The constructor fills the rows through set(). Toolbar buttons, keys and double-clicks call
 * insert(), delete() and edit(), which change only the table. Nothing reaches the configuration
 * until commit() builds a fresh NGWord list from the rows and stores it together with the
 * transparent-hiding option. The shared TableEditor remembers which row the in-place Text belongs
 * to, so onChange() writes back to that row.
 */
package org.dorvarix.jive2ch.gui.pref;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.util.NGWord;

public class NGWordPanel extends PrefPanel {

	/**
	 * Cell text for a set bit. commit() compares each cell with it exactly, so any other text
	 * counts as unset.
	 */
	private static final String CHECK = "\u2713";

	/**
	 * Cell text for a cleared bit. The double-click handler tests a cell against it to decide
	 * which way to toggle.
	 */
	private static final String UNCHECK = "";

	private final Table table;

	/**
	 * One editor serves every edit. onChange() reads its current item to find the row the Text was
	 * opened on.
	 */
	private final TableEditor editor;

	private final Button transparent;

	/**
	 * Starts from the default Config's NG word list.
	 */
	public NGWordPanel(Composite cmp) {
		this(cmp, Config.getDefault().getNGWords());
	}

	public NGWordPanel(Composite cmp, List<NGWord> list) {
		super(cmp);
		ToolBar toolbar = new ToolBar(this, SWT.FLAT);
		ToolItem ins = new ToolItem(toolbar, SWT.PUSH);
		ins.setImage(GUI.ICON_LIST_ADD);
		ins.setToolTipText("新しいNGワードを登録します");
		ins.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				insert();
			}
		});
		final ToolItem del = new ToolItem(toolbar, SWT.PUSH);
		del.setImage(GUI.ICON_LIST_REMOVE);
		del.setToolTipText("選択されているNGワードを削除します");
		del.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				delete();
			}
		});
		// Starts disabled because no row is selected yet; the table's selection listener enables
		// it.
		del.setEnabled(false);

		// SWT.CHECK gives every row the check box used as the enabled flag, and SWT.MULTI lets
		// delete() remove several rows at once.
		this.table = new Table(this, SWT.MULTI | SWT.CHECK | SWT.BORDER | SWT.V_SCROLL);
		this.table.setHeaderVisible(true);
		this.table.setLayoutData(new GridData(GridData.FILL_BOTH));
		TableColumn tc = null;
		tc = new TableColumn(this.table, SWT.LEFT);
		tc.setText("NGワード");
		tc.setWidth(160);
		tc.setResizable(true);
		// The column order must match the bit mapping in set() and commit(): column 1 is NAME,
		// column 2 is CONTENT, column 3 is ID and column 4 is BE.
		for ( String l : new String[]{"名前","内容","ID","BE" } ){
			tc = new TableColumn(this.table, SWT.LEFT);
			tc.setText(l);
			tc.setWidth(30);
			tc.setResizable(false);
		}

		this.editor = new TableEditor(this.table);
		// Makes the editing Text fill the whole cell width.
		this.editor.grabHorizontal = true;

		this.transparent = new Button(this, SWT.CHECK);
		this.transparent.setText("NGワードを含むレスを完全非表示にする");
		// Reads the hiding option now; it is written back only by commit().
		this.transparent.setSelection(Config.getDefault().isTransparentAbone());

		// テーブルの選択状況変化ハンドラ
		this.table.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// getSelectionIndex() returns -1 when nothing is selected, which disables the
				// delete button.
				int i = table.getSelectionIndex();
				del.setEnabled(i >= 0);
			}
		});

		// テーブルのダブルクリック
		this.table.addMouseListener(new MouseAdapter(){
			public void mouseDoubleClick(MouseEvent e){
				// Returns null for a click below the last row, and the handler then ignores it.
				TableItem item = table.getItem(new Point(e.x, e.y));
				if ( item == null ) return;
				// Finds the column under the pointer by testing each cell's bounds. If the click
				// hits no cell, index stays -1 and the switch does nothing.
				int index = -1;
				for ( int i = 0; i < table.getColumnCount(); i++ ){
					if ( item.getBounds(i).contains(e.x, e.y) ){
						index = i;
						break;
					}
				}
				switch ( index ){
				case 0: edit(); break;
				case 1: case 2: case 3:	case 4:
					// For example, double-clicking an empty ID cell (column 3) sets it to CHECK,
					// and a second double-click clears it. Any text other than UNCHECK toggles to
					// UNCHECK.
					if ( item.getText(index).equals(UNCHECK) ) item.setText(index, CHECK);
					else item.setText(index, UNCHECK);
					break;
				}
			}
		});

		// テーブルでの操作ハンドラ
		this.table.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e){
				// Insert is matched by keyCode because it produces no character; Delete and Enter
				// are matched by their characters.
				if ( e.keyCode == SWT.INSERT ){
					insert();
				} else if ( e.character == SWT.DEL ){
					delete();
				} else if ( e.character == SWT.CR ){
					edit();
				}
			}
		});

		// Rows follow list order, so commit() writes the entries back in the same order.
		for ( int i = 0; i < list.size(); i++ ){
			NGWord n = list.get(i);
			TableItem item = new TableItem(this.table, SWT.CHECK);
			set(item, n);
		}

	}

	/**
	 * Copies one NGWord into a row. For example, a field of NAME | CONTENT puts checks in columns 1
	 * and 2. Bits other than NAME, CONTENT, ID and BE are not shown, so commit() does not write them
	 * back.
	 */
	private static void set(TableItem item, NGWord n){
		item.setChecked(n.isEnabled());
		item.setText(0, n.getNGWord());
		if ( (n.getField() & NGWord.NAME) != 0 ) item.setText(1, CHECK); else item.setText(1, UNCHECK);
		if ( (n.getField() & NGWord.CONTENT) != 0 ) item.setText(2, CHECK); else item.setText(2, UNCHECK);
		if ( (n.getField() & NGWord.ID) != 0 ) item.setText(3, CHECK); else item.setText(3, UNCHECK);
		if ( (n.getField() & NGWord.BE) != 0 ) item.setText(4, CHECK); else item.setText(4, UNCHECK);
	}

	@Override
	public void commit() throws IOException {
		// Rebuilds the whole list from the rows instead of changing existing NGWord objects, so
		// deleted rows drop out and the table order becomes the stored order.
		List<NGWord> list = new ArrayList<NGWord>();
		for ( TableItem i : this.table.getItems() ){
			NGWord n = new NGWord();
			n.setEnabled(i.getChecked());
			n.setNGWord(i.getText(0));
			// Starts empty and gains one bit per checked column. For example, checks in columns 2
			// and 4 give CONTENT | BE.
			int field = 0;
			if ( i.getText(1).equals(CHECK) ) field |= NGWord.NAME;
			if ( i.getText(2).equals(CHECK) ) field |= NGWord.CONTENT;
			if ( i.getText(3).equals(CHECK) ) field |= NGWord.ID;
			if ( i.getText(4).equals(CHECK) ) field |= NGWord.BE;
			n.setField(field);
			list.add(n);
		}
		Config.getDefault().setNGWords(list);
		Config.getDefault().setTransparentAbone(this.transparent.getSelection());
	}

	private void insert(){
		// A default NGWord supplies the new row's starting word, flags and enabled state.
		NGWord n = new NGWord();
		TableItem item = new TableItem(this.table, SWT.CHECK);
		set(item, n);
		// edit() opens on the selected index, so the new row is made the only selection first.
		this.table.deselectAll();
		this.table.setSelection(item);

		edit();
	}

	private void delete(){
		TableItem[] item = this.table.getSelection();
		// With nothing selected, no confirmation is shown and nothing is removed.
		if ( (item == null) || (item.length == 0) ) return;
		// If the user declines, the table is left unchanged; the message shows how many rows will
		// go.
		if ( ! confirm("選択されている" + item.length + "個のNGワードを削除しますか?", "NGワードの削除") ) return;
		for ( TableItem i : item ){
			// Each row's index is looked up just before it is removed, because every removal
			// shifts the rows after it.
			this.table.remove(this.table.indexOf(i));
		}
	}

	private void edit(){
		// Works on the first selected row and does nothing when no row is selected.
		int i = this.table.getSelectionIndex();
		if ( i < 0 ) return;
		this.table.deselectAll();
		final TableItem item = this.table.getItem(i);
		// The Text is a child of the table, and the editor places it over cell 0.
		final Text text = new Text(this.table, SWT.NONE);
		text.setText(item.getText(0));
		// Losing focus stores the text just as Enter does. Escape disposes the Text without
		// writing, so the cell keeps its old word.
		text.addFocusListener(new FocusAdapter(){
			public void focusLost(FocusEvent e){
				onChange(text);
			}
		});
		text.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e){
				if ( e.character == SWT.CR ){
					onChange(text);
				} else if ( e.character == SWT.ESC ){
					text.dispose();
				}
			}
		});
		// Only column 0 is edited as text; the flag columns are toggled by double-click.
		this.editor.setEditor(text, item, 0);
		text.setFocus();
		text.selectAll();
	}

	/**
	 * Writes the Text's content into column 0 of the row the editor is attached to, disposes the
	 * Text, and then selects that row again.
	 */
	private void onChange(Text input){
		String text = input.getText();
		TableItem item = this.editor.getItem();
		item.setText(0, text);
		input.dispose();
		this.table.setSelection(item);
	}

}
