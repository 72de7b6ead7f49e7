/*
 * Shows one Board's properties in a modal, resizable dialog. The Basic tab holds the icon, the
 * title, the directory and its file totals; a Settings tab lists the board's settings sorted by
 * key, and only appears when the board has settings. The dialog listens for the board's property
 * changes so that the Change and Reset links can refresh the icon label, and it stops listening
 * when its shell is disposed. The directory size is computed on a background daemon thread that
 * posts progress to the UI thread, so the size label fills in after construction.
 */
package org.dorvarix.jive2ch.gui.dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.Resource;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.util.AWT;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.RollbackOutputStream;

/**
 * 掲示板のプロパティを表示するダイアログボックスです。
 *
 */
public class BoardPropertyDialog extends J2Dialog implements PropertyChangeListener {

	// ******************************************************************
	// フィールド
	// ******************************************************************

	/** この掲示板 */
	private final Board board;

	/** アイコンラベル */
	private Label icon = null;

	/** ディレクトリ容量 */
	private CLabel dirSize;

	// ******************************************************************
	// コンストラクタ
	// ******************************************************************

	/**
	 * インスタンスを構築します。
	 *
	 * @param parent	親
	 * @param board	掲示板
	 */
	public BoardPropertyDialog(final J2Component parent, final Board board) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
		this.board = board;

		// The window title is always the board name, even when the Basic tab shows a different
		// BBS_TITLE.
		final String title = board.getName();
		this.setTitle(title);

		final Composite panel = this.getMessagePane();
		final GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginTop = 5;
		panel.setLayout(layout);

		final TabFolder tab = new TabFolder(panel, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 250;
		tab.setLayoutData(gd);

		// initBasic must run first: it creates the icon and dirSize fields that propertyChange and
		// the size thread later touch, and it makes Basic the first tab.
		this.initBasic(tab);
		this.initSetting(tab);

		this.setOptionIcon(null);
		this.setOptions(Option.OK);
		this.setDefaultOption(Option.OK);

		// Unregistering on shell dispose stops the board from calling propertyChange on a dialog
		// whose icon label is already disposed.
		board.addPropertyChangeListener(this);
		this.getShell().addDisposeListener(new DisposeListener() {
			@Override
			public void widgetDisposed(final DisposeEvent e) {
				BoardPropertyDialog.this.board.removePropertyChangeListener(BoardPropertyDialog.this);
			}
		});

	}

	/**
	 * 基本タブの内容を構築します。
	 *
	 * @param tab	タブ
	 */
	private void initBasic(final TabFolder tab) {
		GridData gd = null;

		final TabItem item = new TabItem(tab, SWT.NONE);
		final Composite cmp = new Composite(tab, SWT.NONE);
		item.setControl(cmp);
		item.setText("基本");

		cmp.setLayout(newGridLayout(2));
		// Settings may be null, so the title below falls back to the board name.
		final Properties settings = this.board.getSettings();

		// アイコン
		this.icon = new Label(cmp, SWT.BORDER);
		gd = new GridData();
		gd.heightHint = 20;
		gd.widthHint = 20;
		// Spanning two rows lets the icon sit beside both the title and the link row in the
		// two-column grid.
		gd.verticalSpan = 2;
		gd.verticalAlignment = SWT.TOP;
		this.icon.setImage(this.board.getIcon().getImage(16));
		this.icon.setLayoutData(gd);

		// 掲示板名
		final CLabel title = new CLabel(cmp, SWT.NONE);
		title.setFont(GUI.deriveFontSize(title, 1.4f));
		if ( settings != null ) {
			// Uses BBS_TITLE when present; a board with settings but no such key still shows its
			// name.
			title.setText(settings.getProperty("BBS_TITLE", this.board.getName()));
		} else {
			title.setText(this.board.getName());
		}
		gd = new GridData(GridData.FILL_HORIZONTAL);
		title.setLayoutData(gd);

		// アイコン変更メッセージ
		final Link ib = new Link(cmp, SWT.NONE);
		ib.setText("<a href=\"change\" title=\"掲示板のアイコンを変更します。\">変更</a>  "
				+ "<a href=\"reset\" title=\"掲示板のアイコンをデフォルトに戻します。\">リセット</a>");
		ib.setFont(GUI.deriveFontSize(ib, 0.8f));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		ib.setLayoutData(gd);
		ib.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// e.text is the href of the clicked anchor, so the two anchors are told apart by
				// "change" and "reset".
				if( "change".equals(e.text) ) {
					BoardPropertyDialog.this.setBoardIcon();
				} else if( "reset".equals(e.text) ) {
					BoardPropertyDialog.this.resetBoardIcon();
				}
			}
		});

		// ディレクトリ情報
		final Group group = new Group(cmp, SWT.SHADOW_ETCHED_IN);
		group.setText("ディレクトリ");
		group.setLayout(new GridLayout(2, false));
		gd = new GridData(GridData.FILL_HORIZONTAL);
		// Spanning both columns puts the directory group below the icon as well as the text.
		gd.horizontalSpan = 2;
		group.setLayoutData(gd);

		// ドライブアイコン
		final Button drive = new Button(group, SWT.PUSH | SWT.FLAT);
		drive.setImage(Resource.loadImage(this.getDisplay(), "drive-harddisk.png"));
		gd = new GridData();
		// The drive button spans the directory path row and the size row.
		gd.verticalSpan = 2;
		drive.setLayoutData(gd);
		drive.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				BoardPropertyDialog.this.openDirectory();
			}
		});

		// ディレクトリ
		final CLabel dir = new CLabel(group, SWT.NONE);
		dir.setText(this.board.getDirectory().toString());
		dir.setToolTipText(this.board.getDirectory().toString());
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.widthHint = 250;
		dir.setLayoutData(gd);

		// ディレクトリサイズ
		this.dirSize = new CLabel(group, SWT.NONE);
		// Left empty until the background thread posts its first totals.
		this.dirSize.setText("");
		this.dirSize.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// ディレクトリサイズを更新
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				BoardPropertyDialog.this.updateDirectorySize();
			}
		});
		t.setDaemon(true);
		t.start();

	}

	/**
	 * 設定タブの内容を構築します。
	 *
	 * @param tab 設定
	 */
	private void initSetting(final TabFolder tab) {

		final Properties prop = this.board.getSettings();
		// Without settings no Settings tab is created, and the dialog has only the Basic tab.
		if ( prop == null ) return;

		final TabItem item = new TabItem(tab, SWT.NONE);

		// テーブルの生成
		final Table table = new Table(tab, SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 200;
		gd.heightHint = 100;
		table.setLayoutData(gd);
		item.setControl(table);
		item.setText("設定");
		item.setToolTipText("この掲示板のSETTING.TXTの内容");

		TableColumn col = new TableColumn(table, SWT.LEFT);
		col.setText("名前");
		col.setWidth(200);

		col = new TableColumn(table, SWT.LEFT);
		col.setText("値");
		col.setWidth(300);

		final List<String> keys = new ArrayList<String>();
		// Keys are copied to strings and sorted so that rows appear alphabetically, not in the
		// Properties hash order.
		for( final Object o : prop.keySet() ) {
			keys.add(o.toString());
		}
		Collections.sort(keys);
		for( int i = 0; i < keys.size(); i++ ) {
			final String k = keys.get(i);
			final String v = prop.getProperty(k);
			final TableItem ti = new TableItem(table, SWT.NONE);
			ti.setText(0, k);
			ti.setText(1, v);
		}

	}

	/**
	 * 掲示板ディレクトリを開きます。
	 */
	private void openDirectory() {
		// Program.launch hands the path to the platform's associated program, typically the file
		// manager.
		Program.launch(this.board.getDirectory().toString());
	}

	/**
	 * 掲示板ディレクトリのサイズを更新します。
	 */
	private void updateDirectorySize() {
		// Counts only regular files directly in the directory; subdirectories are skipped and not
		// descended into.
		final File dir = this.board.getDirectory();
		long size = 0;
		int count = 0;
		File[] file = dir.listFiles();
		// ディレクトリが存在しない場合は空として扱う
		if( file == null ) file = new File[0];
		for( int i = 0; i < file.length; i++ ) {
			if( !file[i].isFile() ) continue;
			count++;
			size += file[i].length();
			// Posts running totals every 100 files. For example, 250 files give updates at 100 and
			// 200, then the final 250 from the call after the loop.
			if( (count % 100) == 0 ) {
				this.updateDirectorySize(count, size);
			}
		}
		// The final post always happens, so the label is set even when no file was found.
		this.updateDirectorySize(count, size);
	}

	/**
	 * 掲示板ディレクトリのサイズを更新します。
	 *
	 * @param count 個数
	 * @param size サイズ
	 */
	private void updateDirectorySize(final int count, final long size) {
		// This is called from the background thread and SWT widgets may only be touched on the UI
		// thread, so the update is queued with asyncExec.
		this.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				final NumberFormat nf = NumberFormat.getNumberInstance();
				// The dialog may have been closed before the queued runnable runs.
				if( !BoardPropertyDialog.this.dirSize.isDisposed() ) {
					BoardPropertyDialog.this.dirSize.setText(nf.format(count) + "ファイル、" + nf.format(size) + "B");
					// Relayout so the CLabel resizes to fit the longer text.
					BoardPropertyDialog.this.dirSize.getParent().layout();
				}
			}
		});
	}

	/**
	 * 掲示板のアイコンを設定します。
	 */
	private void setBoardIcon() {
		final FileDialog dialog = new FileDialog(this.getShell());
		// One filter entry lists several extensions separated by semicolons; entries pair with the
		// filter names by index.
		dialog.setFilterExtensions(new String[] { "*.jpg;*.png;*.gif", "*.*" });
		dialog.setFilterNames(new String[]{ "画像ファイル", "全てのファイル" });
		dialog.setFilterPath(Config.getDefault().getExportDirectory().getAbsolutePath());
		final String filename = dialog.open();
		// A null filename means the user cancelled, and nothing changes.
		if( filename == null ) return;

		final File file = new File(filename);
		RollbackOutputStream out = null;
		try {
			// The chosen image is converted to bytes at 16 by 16 and written to the board's custom
			// icon file.
			final byte[] binary = AWT.getImage(file.toURI().toURL(), 16, 16);
			out = new RollbackOutputStream(this.board.getCustomIconFile());
			IO.copy(new ByteArrayInputStream(binary), out);
		} catch( final IOException ex ) {
			this.fatal(ex);
		} finally {
			// The stream is closed in finally whether the copy succeeded or failed.
			IO.close(out);
		}
		// The board then reloads its icon; when it reports an "icon" property change,
		// propertyChange updates the label.
		this.board.resetIcon();
	}

	/**
	 * 掲示板のアイコンをデフォルトに戻します。
	 */
	private void resetBoardIcon() {
		// Declining the confirmation leaves the custom icon file in place.
		if( !this.confirm("掲示板アイコンをデフォルトに戻しますか?", "アイコンのリセット") ) return;
		try {
			IO.delete(this.board.getCustomIconFile());
		} catch( final IOException ex ) {
			this.fatal(ex);
		}
		this.board.resetIcon();
	}

	/* (非 Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(final PropertyChangeEvent e) {
		// Only the "icon" property is handled; other changes to the board are ignored.
		if( e.getPropertyName().equals("icon") ) {
			this.icon.setImage(this.board.getIcon().getImage(16));
		}
	}

}
