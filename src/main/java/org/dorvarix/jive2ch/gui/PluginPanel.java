/*
 * Hosts one tab per plugin in a CTabFolder and lets the user add, remove and reorder plugins
 * through a context menu, a file dialog and drag and drop. The PluginManager, built on the
 * application's plugin directory, fills the tabs in init() and is told which tab is selected. Each
 * tab's data holds its PluginStub, which the menu, uninstall and drag handlers read back. One DnD
 * listener serves as both drag source and drop target on the folder, and its item field links the
 * two sides: a drop from outside installs the files, a tab dropped back on the panel is reordered,
 * and a tab drag that completes elsewhere uninstalls the plugin. init() must run after
 * construction, and destroy() disposes the manager.
 */
package org.dorvarix.jive2ch.gui;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.gui.dialog.MessageDialog;
import org.dorvarix.jive2ch.plugin.PluginException;
import org.dorvarix.jive2ch.plugin.PluginManager;
import org.dorvarix.jive2ch.plugin.PluginStub;

/**
 * プラグインのマネージメントを行うためのコンポーネントです。
 */
public class PluginPanel extends J2Component {
	
	/** logger */
	private static final Logger logger = Logger.getLogger(PluginPanel.class.getName());
	
	/** プラグインマネージャ */
	private final PluginManager manager;
	
	/** display item */
	private final CTabFolder tab;
	
	/** drag and drop */
	private final DnD dnd = new DnD();

	/**
	 * インスタンスを生成します。
	 * 
	 * @param parent 親のコンポーネント
	 */
	public PluginPanel(Composite parent) {
		// The manager is only constructed here; tabs are not created until init() calls
		// manager.create.
		super(parent, SWT.NONE);
		
		File dir = app.repository.getPluginDirectory();
		this.manager = new PluginManager(getAppFrame(), dir);
		
		this.tab = new CTabFolder(this, SWT.NONE);
		this.tab.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The folder itself accepts file drops, so archives dropped anywhere on the tabs go
		// through DnD.drop.
		this.setDropTarget(tab);
		this.tab.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e) {
				// Only right clicks open the menu; the tab under the pointer is selected first so
				// the menu acts on the tab the user sees.
				if ( ! GUI.isRightClick(e) ) return;
				CTabItem i = tab.getItem(new Point(e.x, e.y));
				if ( i != null ) tab.setSelection(i);
				// The menu is still shown when no tab is under the pointer; with a null item it
				// offers only the install entry.
				showContextMenu(tab.toDisplay(e.x, e.y), i);
			}});
		
		// Dragging a tab exports its plugin archive as a file, and the same DnD object decides
		// what happens when the drag ends.
		DragSource ds = new DragSource(tab, DND.DROP_COPY);
		ds.setTransfer(new Transfer[]{ FileTransfer.getInstance() });
		ds.addDragListener(dnd);
		
		this.tab.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				CTabItem item = (CTabItem)e.item;
				// Keeps the manager's notion of the selected tab in step with user clicks.
				manager.setSelectedTabItem(item);
			}});
		return;
	}
	
	@Override
	public void init() {
		super.init();
		
		// Must run after the folder exists; any plugins that fail to start are collected by the
		// manager rather than thrown here.
		this.manager.create(this.tab);
		
		List<Throwable> ex = this.manager.getSetupExceptions();
		if ( ex.size() > 0 ) {
			
			// All stack traces are written one after another into a single text, shown as the
			// dialog's expandable description.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			for ( Throwable e : ex ) {
				e.printStackTrace(pw);
			}
			pw.flush();

			// plugin start error message
			MessageDialog dialog = new MessageDialog(this);
			dialog.setTitle("プラグイン起動エラー");
			dialog.setMessage("プラグインの起動時に " + ex.size() + " 個のエラーが発生しました");
			dialog.setDescription(sw.toString());
			dialog.setDescriptionVisible(true);
			dialog.open();
		}
	}
	
	@Override
	public void destroy() {
		// The manager is released before the component, while the tab folder it populated still
		// exists.
		this.manager.dispose();
		super.destroy();
		return;
	}
	
	public void setExpand(boolean expand) {
		// When collapsed the manager is given null, so no plugin tab counts as selected; expanding
		// restores the folder's current selection.
		if ( expand ) {
			this.manager.setSelectedTabItem(tab.getSelection());
		} else {
			this.manager.setSelectedTabItem(null);
		}
		return;
	}
	
	/**
	 * 指定されたコンポーネントにファイルのドロップ受信ハンドラを設定します。
	 * 
	 * @param control ドロップを受け付けるコンポーネント
	 */
	public void setDropTarget(Control control) {
		// DROP_DEFAULT is accepted as well as DROP_COPY so a plain drag with no modifier key is
		// not refused.
		DropTarget dt = new DropTarget(control, DND.DROP_COPY | DND.DROP_DEFAULT);
		dt.setTransfer(new Transfer[]{ FileTransfer.getInstance() });
		dt.addDropListener(dnd);
		return;
	}
	
	/**
	 * コンテキストメニューを表示します。
	 * 
	 * @param p 表示位置
	 * @param item 現在選択されている項目
	 */
	private void showContextMenu(Point p, CTabItem item) {
	
		// Each tab item's data is expected to be its PluginStub; with no item there is no stub and
		// no uninstall entry.
		PluginStub stub = item != null ? (PluginStub)item.getData() : null;
		
		Menu menu = new Menu(tab);
		
		MenuItem inst = new MenuItem(menu, SWT.PUSH);
		inst.setText("プラグインを追加");
		inst.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				install();
			}});
		
		if ( stub != null ) {
			MenuItem uninst = new MenuItem(menu, SWT.PUSH);
			uninst.setText("\"" + stub.getTitle() + "\" を削除");
			uninst.setImage(GUI.ICON_TRASH);
			uninst.addSelectionListener(new SelectionAdapter(){
				public void widgetSelected(SelectionEvent e) {
					uninstall(stub);
				}});
		}
		
		menu.setLocation(p.x, p.y);
		// The menu is released once it has closed and its choice has been handled.
		menu.addListener(SWT.Hide, e -> e.display.asyncExec(menu::dispose));
		menu.setVisible(true);
		return;
	}
	
	/**
	 * ファイル選択ダイアログを表示してプラグインをインストールします。
	 */
	public void install() {
		FileDialog dialog = new FileDialog(this.getShell(), SWT.OPEN | SWT.MULTI);
		dialog.setFilterExtensions(new String[]{ "*.j2p", "*" });
		dialog.setFilterNames(new String[]{ "Jive2chプラグイン (*.j2p)", "全てのファイル" });
		// The dialog opens in the configured export directory.
		dialog.setFilterPath(Config.getDefault().getExportDirectory().getAbsolutePath());
		dialog.open();
		// getFileNames returns bare names relative to the filter path, and an empty array when the
		// dialog is cancelled.
		String[] files = dialog.getFileNames();
		if ( files == null || files.length == 0 ) return;
		// Each name is joined to the chosen directory, e.g. directory /home/u/plugins and name
		// a.j2p become /home/u/plugins/a.j2p.
		for ( int i=0; i<files.length; i++ ) files[i] = dialog.getFilterPath() + File.separator + files[i];
		this.install(files);
		return;
	}
	
	/**
	 * 指定されたファイルからプラグインをインストールします。
	 * 
	 * @param files インストールするファイル
	 */
	public void install(String[] files) {
		
		// Validation, confirmation and installation happen in three passes; rejected files are
		// listed in sw and shown as details in the message or confirmation dialog.
		logger.finest("install(" + Arrays.toString(files) + ")");
		
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		
		List<File> avail = new ArrayList<File>();
		for ( int i=0; i<files.length; i++ ) {
			File file = new File(files[i]);
			if ( manager.isPluginArchive(file, true) ) {
				avail.add(file);
			} else {
				pw.println(file.getName() + " は有効なプラグインアーカイブではありません");
			}
		}
		
		// プラグインアーカイブが含まれていなかった場合
		if ( avail.size() == 0 ) {
			// Nothing is installed when every file was rejected or the array was empty.
			messageBox(
					"インストール可能なプラグインアーカイブが含まれていませんでした",
					"プラグインのインストール",
					sw.toString());
			return;
		}
		
		// インストールするかどうか確認
		if ( ! confirm(avail.size() + "個のプラグインをインストールしますか?", "プラグインのインストール", sw.toString()) ) {
			logger.finer("プラグインのインストールはキャンセルされました");
			return;
		}
		
		// インストールの実行
		for ( File file : avail ) {
			try {
				// Files are installed one at a time; a failure is reported through fatal and the
				// loop goes on with the remaining files.
				manager.install(tab, file);
				pw.println(file.getName() + " をインストールしました");
			} catch ( PluginException ex ) {
				pw.println(file.getName() + " のインストールに失敗しました");
				this.fatal(ex);
			}
		}
		
		return;
	}
	
	/**
	 * 現在選択されているプラグインをアンインストールします。
	 */
	public void uninstall() {
		CTabItem item = tab.getSelection();
		// With no tab selected there is nothing to remove and no dialog is shown.
		if ( item == null ) return;

		PluginStub stub = (PluginStub)item.getData();
		this.uninstall(stub);
		return;
	}
	
	/**
	 * 指定されたプラグインをアンインストールします。
	 * 
	 * @param stub アンインストールするプラグインスタブ
	 */
	public void uninstall(PluginStub stub) {
		
		// Every uninstall, including one started by a drag, asks the user for confirmation before
		// the manager removes the plugin.
		logger.finest("uninstall(" + stub + ")");
		
		if ( ! confirm("プラグイン \"" + stub.getTitle() + "\" をアンインストールしますか?",
				"プラグインのアンインストール") ) {
			logger.finer("プラグインのアンインストールはキャンセルされました");
			return;
		}
		
		try {
			manager.uninstall(stub);
		} catch ( IOException ex ) {
			// An I/O failure during removal is reported through fatal instead of being propagated.
			fatal(ex);
		}
		return;
	}
	
	/**
	 * タブ項目を移動します。
	 * 
	 * @param item タブ項目
	 * @param ref 直後に移動する項目 <code>null</code> を指定時は末尾に追加
	 * @return 新規に作成されたタブ項目
	 */
	private CTabItem move(CTabItem item, CTabItem ref) {
		
		// Tabs cannot be reordered in place, so the moved item and every tab from ref onward are
		// rebuilt at the end. Example with A,B,C,D: moving B onto D rebuilds B then D, giving
		// A,C,B,D; with ref null only B is rebuilt, giving A,C,D,B; dropping B on itself gives
		// A,B,C,D unchanged.
		int current = tab.indexOf(item);
		List<CTabItem> list = new ArrayList<CTabItem>();
		list.add(item);
		// ref 以降の項目も作り直して末尾へ並べ直す
		if ( ref != null ) {
			for ( int i=tab.indexOf(ref); i<tab.getItemCount(); i++ ) {
				// The dragged item is skipped here because it is already first in the list.
				if ( i != current ) list.add(tab.getItem(i));
			}
		}
		
		CTabItem selection = null;
		for ( CTabItem i : list ) {
			CTabItem newTab = new CTabItem(tab,SWT.NONE);
			newTab.setText(i.getText());
			newTab.setImage(i.getImage());
			newTab.setToolTipText(i.getToolTipText());
			// The new item takes over the stub through the manager.
			manager.setCTabItem(newTab, (PluginStub)i.getData());
			// The control is unlinked from the old item before the old item is disposed.
			i.setControl(null);
			i.dispose();
			// The first rebuilt tab is the moved item, so that is what the caller selects.
			if ( selection == null ) selection = newTab;
		}
		return selection;
	}
	
	/**
	 * ドラッグアンドドロップのリスナです。
	 */
	private class DnD extends DropTargetAdapter implements DragSourceListener {
		
		/**
		 * Tab being dragged out of this panel; non-null between dragStart and the end of the drag,
		 * and it tells drop whether the data came from this panel or from outside.
		 */
		private CTabItem item = null;

		@Override
		public void dragStart(DragSourceEvent e) {
			logger.finest("dragStart(" + e + ")");
			item = tab.getItem(new Point(e.x, e.y));
			if ( item == null ) {
				// Pressing outside any tab starts no drag.
				e.doit = false;
				e.detail = DND.DROP_NONE;
				return;
			}
			e.detail = DND.DROP_COPY;
			e.image = item.getImage();
			return;
		}
		@Override
		public void dragSetData(DragSourceEvent e) {
			logger.finest("dragSetData(" + e + ")");
			if ( item != null ) {
				PluginStub stub = (PluginStub)item.getData();
				// The dragged tab is offered as its archive file path, in the String array form
				// FileTransfer uses.
				e.data = new String[]{ stub.getArchive().getAbsolutePath() };
			}
			return;
		}
		@Override
		public void dragFinished(DragSourceEvent e) {
			logger.finest("dragFinished(" + e + ")");
			// A drag that leaves the panel and completes uninstalls the dragged plugin. Drops back
			// onto this tab clear item in drop() first, so they return here; a cancelled drag
			// clears it, so a later drop from outside installs.
			if ( item == null || ! e.doit ) {
				item = null;
				return;
			}
			PluginStub stub = (PluginStub)item.getData();
			uninstall(stub);
			item = null;
			return;
		}
		@Override
		public void dragEnter(DropTargetEvent e) {
			logger.finest("dragEnter(" + e + ")");
			// Any accepted drag is handled as a copy, whatever operation the source proposed.
			e.detail = DND.DROP_COPY;
			return;
		}
		@Override
		public void dragLeave(DropTargetEvent e) {
			logger.finest("dragLeave(" + e + ")");
			return;
		}
		@Override
		public void dragOver(DropTargetEvent e) {
			// This local item shadows the field; it is the tab under the pointer, and the mark is
			// drawn before it.
			CTabItem item = tab.getItem(tab.toControl(e.x, e.y));
			if ( item == null ) return;
			tab.setInsertMark(item, false);
			return;
		}
		@Override
		public void drop(DropTargetEvent e) {
			logger.finest("drop(" + e + ")");
			// For outside drops e.data holds the dropped file paths as a String array.
			if ( this.item == null ) {			// 外部からのドロップ
				install((String[])e.data);
				return;
				
			} else {							// 内部からのドロップ
				// ref is null when the pointer is past the last tab, which moves the item to the
				// end.
				CTabItem ref = tab.getItem(tab.toControl(e.x, e.y));
				CTabItem newTab = move(item, ref);
				tab.setSelection(newTab);
				manager.setSelectedTabItem(newTab);
				this.item = null;
				return;
			}
		}
		
	}

}
