/*
 * Modal plain-text editor whose contents callers set and read directly, or fill from a file with
 * load. load records that file as the target of the Edit menu's Save item, which writes the
 * current editor text back to it. setEditable and load both recompute whether Save is enabled.
 */
package org.dorvarix.jive2ch.gui.dialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.util.IO;

/**
 * 簡易テキストエディターを表示します。
 */
public class TextEditDialog extends J2Dialog {

	private static final Logger logger = Logger.getLogger(TextEditDialog.class.getName());

	private final Text editor;
	private final MenuItem save;
	/**
	 * Set only by load; while null, save has no target and throws.
	 */
	private File file = null;

	/**
	 * インスタンスを構築します。
	 *
	 * @param parent ウィンドウの親コンポーネント
	 */
	public TextEditDialog(J2Component parent) {
		super(parent, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);

		Composite panel = this.getMessagePane();
		{
			GridLayout layout = new GridLayout(1, false);
			layout.horizontalSpacing  = 0;
			layout.verticalSpacing    = 1;
			layout.marginWidth  = 0;
			layout.marginHeight = 0;
			layout.marginTop = 5;
			panel.setLayout(layout);
		}
		this.editor = new Text(panel, SWT.NONE | SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		{
			GridData gd = new GridData(GridData.FILL_BOTH);
			gd.widthHint      = 500;
			gd.heightHint     = 400;
			this.editor.setLayoutData(gd);
		}
		this.setOptionIcon(null);
		this.setOptions(Option.OK);
		this.setDefaultOption(Option.OK);

		Menu menubar = new Menu(this.getShell(), SWT.BAR);
		this.getShell().setMenuBar(menubar);
		{
			MenuItem edit = new MenuItem(menubar, SWT.CASCADE);
			Menu menu = new Menu(menubar);
			edit.setText("編集");
			edit.setMenu(menu);
			{
				this.save = new MenuItem(menu, SWT.PUSH);
				this.save.setText("保存(&S)");
				this.save.setAccelerator(Platform.META | 'S');
				this.save.setEnabled(false);
				this.save.addSelectionListener(new SelectionAdapter() {
					@Override
					public void widgetSelected(SelectionEvent e) {
						try{
							TextEditDialog.this.save();
						}catch(IOException ex){
							// A failed save from the menu is passed to J2Component.fatal instead
							// of propagating out of the handler.
							J2Component.fatal(ex);
						}
					}
				});
			}
		}
	}

	/**
	 * 編集エリア内のテキストを返します。
	 *
	 * @return テキスト
	 */
	public String getText(){
		return this.editor.getText();
	}

	/**
	 * 編集エリア内のテキストを設定します。
	 *
	 * @param text 設定するテキスト
	 */
	public void setText(String text){
		this.editor.setText(text);
		// Puts the caret at the end of the new text.
		this.editor.setSelection(text.length());
	}

	/**
	 * 編集エリアを編集可能にする場合は {@code true} を指定します。
	 *
	 * @param editable 編集可能にする場合は {@code true}、読み取り専用にする場合は {@code false}
	 */
	public void setEditable(boolean editable){
		this.editor.setEditable(editable);
		// Save is enabled only when the editor is editable and a file has been set by load().
		this.save.setEnabled(this.editor.getEditable() && this.file != null);
	}

	/**
	 * キャレットの位置を設定します。
	 *
	 * @param pos キャレットのオフセット位置
	 */
	public void setCaretPosition(int pos){
		this.editor.setSelection(pos);
	}

	/**
	 * 指定したファイルを読み込みます。
	 *
	 * @param file 読み込むファイル
	 * @throws IOException 読み込みに失敗した場合
	 */
	public void load(File file) throws IOException {
		// The file is recorded before reading, so it stays the save target even if it is missing
		// or reading fails.
		this.file = file;
		this.save.setEnabled(this.editor.getEditable() && this.file != null);
		StringBuilder buffer = new StringBuilder();
		Reader in = null;
		try{
			in = new FileReader(file);
			// Reads in 1024-char chunks until read returns -1, and FileReader decodes with the
			// platform default charset.
			char[] buf = new char[1024];
			for(;;){
				int len = in.read(buf);
				if(len < 0) break;
				buffer.append(buf, 0, len);
			}
			logger.finer("ファイルを読み込みました: " + file);
		}catch(FileNotFoundException ex){
			// ignore
			logger.finer("読み込み対象のファイルが存在しません: " + file);
		}finally{
			IO.close(in);
		}
		// A missing file leaves the buffer empty, so the editor is cleared. Any other IOException
		// propagates past this line and the old text stays.
		this.setText(buffer.toString());
	}

	/**
	 * 編集内容をファイルに保存します。
	 *
	 * @throws IOException 保存に失敗した場合
	 * @throws IllegalStateException 保存先ファイルが設定されていない場合
	 */
	public void save() throws IOException {
		if(this.file == null) throw new IllegalStateException("保存先のファイルが設定されていません");
		Writer out = null;
		try{
			// FileWriter replaces any existing contents with the full editor text, using the
			// platform default charset.
			out = new FileWriter(this.file);
			out.write(this.getText());
		}finally{
			IO.close(out);
		}
		logger.finer("編集内容を保存しました: " + this.file);
	}

}
