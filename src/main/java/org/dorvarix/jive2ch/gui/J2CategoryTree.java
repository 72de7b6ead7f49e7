/*
 * Shows the application's categories as a two-level SWT tree and turns clicks, drags and drops on
 * it into application actions. Each top-level item holds a Category and each child holds a Board.
 * updateCategories rebuilds the tree from the category list, keeping open categories by name, then
 * starts a background worker whose batches of boards get their icons through setBoardIcon. One
 * property listener is attached to every board that gets a node, and it repaints the matching item
 * when the board reports an "icon" change. Open category names are saved as newline-separated text
 * under "category.expand" in destroy and restored in init.
 */
package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.func.FavouriteCategory;
import org.dorvarix.jive2ch.func.LocalBoard;
import org.dorvarix.jive2ch.gui.dialog.BoardPropertyDialog;
import org.dorvarix.jive2ch.worker.BoardIconUpdateWorker;
import org.dorvarix.jive2ch.worker.Launcher;
import org.dorvarix.jive2ch.worker.Worker;

class J2CategoryTree extends J2Component {

	/** ロガーインスタンス **/
	private static final Logger logger = Logger.getLogger(J2CategoryTree.class.getName());

	/** ツリーコンポーネント **/
	private final Tree categories = new Tree(this, SWT.SINGLE | SWT.BORDER);

	/** プロパティ変更リスナー **/
	private final PropertyChangeListener propChange;

	/**
	 * 板リストコンポーネントを生成します。
	 * 
	 * @param parent 親コンポーネント
	 */
	public J2CategoryTree(Composite parent) {
		super(parent, SWT.NONE);

		// 選択枝ツリーのサイズ設定
		this.categories.setSize(200, 480);
		this.categories.setLinesVisible(false);
		// FILL_BOTH lets the tree take all the space of the one-column grid layout that
		// J2Component installs.
		this.categories.setLayoutData(new GridData(GridData.FILL_BOTH));

		// ツリーの開閉アクション
		this.categories.addListener(SWT.Expand, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Both expand listeners cast the item's data to Category, which holds because only
				// top-level items have children and those always hold categories.
				if( event.item instanceof TreeItem ) {
					TreeItem i = (TreeItem)event.item;
					setIcon(i, ((Category)i.getData()).getExpandIcon());
				}
			}
		});
		this.categories.addListener(SWT.Collapse, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if( event.item instanceof TreeItem ) {
					TreeItem i = (TreeItem)event.item;
					setIcon(i, ((Category)i.getData()).getCollapseIcon());
				}
			}
		});

		// ポップアップメニューの表示
		this.categories.addMenuDetectListener(new MenuDetectListener() {
			@Override
			public void menuDetected(MenuDetectEvent e) {
				// The event gives display coordinates, so they are converted to tree coordinates
				// before hit-testing.
				Point p = categories.toControl(e.x, e.y);
				TreeItem item = categories.getItem(p);
				if( item != null && item.getData() instanceof Board ) {
					// Clearing doit replaces the tree's default menu with the board menu;
					// right-clicks on categories or empty space are left untouched.
					e.doit = false;
					popup(e.x, e.y);
				}
			}
		});

		// 選択枝ツリーのクリック・ダブルクリックアクション
		this.categories.addSelectionListener(new SelectionAdapter() {
			// Default selection (double-click or Enter) passes true, which is the only path that
			// toggles a category; on a board it opens the board like a click.
			public void widgetDefaultSelected(SelectionEvent e) {
				onAction((TreeItem)e.item, true);
			}
		});
		this.categories.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				if( GUI.isLeftDoubleClick(e) ) {
					// The default selection of the same double click already toggles a category,
					// so this one only opens a board.
					onAction(categories.getItem(new Point(e.x, e.y)), false);
				}
			}
			@Override
			public void mouseDown(MouseEvent e) {
				if( GUI.isLeftClick(e) ) {
					// A single left click opens a board at once; on a category it does nothing
					// because dblclick is false.
					onAction(categories.getItem(new Point(e.x, e.y)), false);
				}
			}
		});

		// プロパティ変更リスナー
		this.propChange = GUI.wrapSWTInvoke(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				// Only "icon" changes from boards matter; other property names from the same
				// boards are ignored.
				if( e.getSource() instanceof Board && e.getPropertyName().equals("icon") ){
					Board b = (Board)e.getSource();
					TreeItem i = itemOf(b);
					// A board whose node vanished in a rebuild yields null from itemOf, and the
					// change is dropped.
					if( i != null ) setIcon(i, b.getIcon().getImage());
				}
			}
		}, PropertyChangeListener.class );

		// カテゴリ一覧を表示
		this.updateCategories();

		// ドラッグ開始
		DragSource ds = new DragSource(this.categories, DND.DROP_COPY);
		// Dragging out offers the selected board's URI as a URL string, with copy as the only
		// operation.
		ds.setTransfer(new Transfer[]{URLTransfer.getInstance()});
		ds.addDragListener(new DragSourceAdapter(){
			@Override
			public void dragSetData(DragSourceEvent e) {
				TreeItem[] items = categories.getSelection();
				// Only a board can be dragged; a category selection cancels the drag.
				if( items == null || items.length == 0 || !(items[0].getData() instanceof Board) ) {
					e.doit = false;
					e.detail = DND.DROP_NONE;
					return;
				}

				e.data = ((Board)items[0].getData()).getURI().toString();
				e.detail = DND.DROP_COPY;

			}
		});

		// ドロップ受付
		DropTarget dt = new DropTarget(this.categories, DND.DROP_DEFAULT | DND.DROP_COPY);
		// Only file lists are accepted, and onDragOver narrows which items may receive them.
		dt.setTransfer(new Transfer[]{FileTransfer.getInstance()});
		dt.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragOver(DropTargetEvent event) {
				J2CategoryTree.this.onDragOver(event);
			}
			@Override
			public void drop(DropTargetEvent event) {
				J2CategoryTree.this.dropDone((TreeItem)event.item, (String[])event.data);
			}
		});

	}

	/**
	 * 選択されている板を取得します。
	 * @return 選択中の板を返します。板が選択されていない場合は null が返ります。
	 */
	public Board getSelectedBoard() {
		TreeItem[] i = this.categories.getSelection();
		// A selected item without a parent is a category, so null is returned; any child item
		// holds a Board.
		if( i == null || i.length == 0 || i[0].getParentItem() == null ) return null;
		return (Board)i[0].getData();
	}

	/**
	 * カテゴリツリーの選択枝が選択された時、またはダブルクリックされた時の動作です。
	 * 
	 * @param i 選択項目
	 * @param dblclick ダブルクリックの場合は true
	 */
	private void onAction(TreeItem i, boolean dblclick) {
		if( i == null ) return;

		if( i.getData() instanceof Board ) {
			this.getAppFrame().setBoard((Board)i.getData());
		} else if( i.getData() instanceof Category && dblclick ) {
			Category c = (Category)i.getData();
			// The icon follows the state just set: an expanded item gets the expand icon, a
			// collapsed one the collapse icon.
			i.setExpanded(!i.getExpanded());
			setIcon(i, i.getExpanded() ? c.getExpandIcon() : c.getCollapseIcon());
		}

	}


	/**
	 * カテゴリ一覧を表示します。
	 */
	public void updateCategories() {

		// 既存ノードを開いているカテゴリ名を取得
		Set<String> expand = this.getExpandedCategories();

		// ツリーを削除
		this.categories.removeAll();
		logger.finer("ツリービューからカテゴリ一覧を削除");

		// Open names were captured before removeAll wiped the items and their state; a rebuilt
		// category reopens when an open item had the same name.
		for( Category c: this.app.getCategoryList() ) {
			TreeItem root = new TreeItem(this.categories, SWT.NONE);
			root.setText(c.getName());
			root.setData(c);
			for( Board b: c.getBoards() ) {
				this.createBoardNode(root, b);
			}
			if( expand.contains(c.getName()) ) {
				root.setExpanded(true);
				setIcon(root, c.getExpandIcon());
			} else {
				root.setExpanded(false);
				setIcon(root, c.getCollapseIcon());
			}
		}
		logger.finer("ツリービューにカテゴリ一覧を再構成");

		// Board nodes start with the default icon; the worker's batches replace it through
		// setBoardIcon, which skips boards with no node.
		BoardIconUpdateWorker worker = new BoardIconUpdateWorker(app.getCategoryList(), false);
		worker.addListener(GUI.wrapSWTInvoke(new Worker.Adapter<Board,Object>(){
			public void processing(java.util.List<Board> value) {
				setBoardIcon(value);
			};
		}, Worker.Listener.class));
		Launcher.start(worker);

	}

	/**
	 * お気に入り一覧を更新します。
	 * 
	 * @param board アイテム
	 */
	public void updateFavourite(LocalBoard board) {

		// Only the first top-level item holding a FavouriteCategory is rebuilt; without one the
		// call only logs a warning.
		TreeItem cat = null;
		for( TreeItem i: this.categories.getItems() ) {
			if( i.getData() instanceof FavouriteCategory ) {
				cat = i;
				break;
			}
		}
		if( cat == null ) {
			logger.warning("お気に入りカテゴリが存在しません");
			return;
		}
		cat.removeAll();
		for( Board b: this.app.favourite.getBoards() ) {
			TreeItem item = this.createBoardNode(cat, b);
			// Selection matches by identity, so null or a board outside the favourites selects
			// nothing.
			if( b == board ) this.categories.setSelection(item);
		}
	}

	/**
	 * 板リストに 1 項目追加します。
	 * 
	 * @param parent 親アイテム
	 * @param board 板
	 * @return アイテムが返ります。
	 */
	private TreeItem createBoardNode(TreeItem parent, Board board) {
		TreeItem item = new TreeItem(parent, SWT.NONE);
		item.setText(board.getName());
		item.setData(board);
		setIcon(item, GUI.ICON_DEFAULT_BOARD);
		// Removing before adding keeps one registration of the listener per board even when
		// rebuilds create a node for the same board again.
		board.removePropertyChangeListener(this.propChange);
		board.addPropertyChangeListener(this.propChange);
		return item;
	}

	/**
	 * 指定された板のアイコンをツリーに設定します。
	 */
	private void setBoardIcon(List<Board> boards) {

		for( Board b: boards ) {
			TreeItem item = this.itemOf(b);
			if( item != null ) {
				setIcon(item, b.getIcon().getImage());
			}
		}
	}

	/**
	 * 最適な大きさに変更してアイコンを設定します。
	 * 
	 * @param item 対象のツリーアイテム
	 * @param img 設定したいアイコン
	 */
	private void setIcon(TreeItem item, Image img) {
		// A null image leaves the current icon; any other image is scaled to the item's font.
		if( img != null ) item.setImage(GUI.getFontScaledImage(img, item.getFont()));
	}

	/**
	 * 指定した板から対応するツリーアイテムを取得します。
	 * 
	 * @param board 板
	 * @return ツリーアイテムが返ります。
	 */
	private TreeItem itemOf(Board board) {

		// Linear scan of both levels matched by identity; the first match wins and null means the
		// board has no node.
		for( TreeItem cat: this.categories.getItems() ) {
			assert( cat.getData() instanceof Category );
			for( TreeItem b: cat.getItems() ) {
				assert( b.getData() instanceof Board );
				if( b.getData() == board ) return b;
			}
		}
		return null;

	}

	@Override
	public void init() {

		Set<String> expand = new HashSet<String>();
		// Stored text holds one category name per line; StringTokenizer skips empty tokens, so
		// "A\nB\n" gives {A, B} and an empty value opens nothing.
		StringTokenizer tk = new StringTokenizer(this.app.scrap.getString("category.expand", ""), "\n");
		while( tk.hasMoreTokens() ) {
			String name = tk.nextToken();
			expand.add(name);
		}

		for( TreeItem i: this.categories.getItems() ) {
			if( i.getData() instanceof Category ) {
				Category c = (Category)i.getData();
				if( expand.contains(c.getName()) ) {
					i.setExpanded(true);
					// setExpanded raises no Expand event, so the icon follows by hand.
					setIcon(i, c.getExpandIcon());
				} else {
					// Collapsed items keep the collapse icon that updateCategories already set.
					i.setExpanded(false);
				}
			}
		}

		super.init();

	}

	@Override
	public void destroy() {

		// Each name is followed by a newline so init's tokenizer reads it back; HashSet order
		// makes the saved order arbitrary.
		StringBuilder buffer = new StringBuilder();
		for( String name : this.getExpandedCategories() ) {
			buffer.append(name).append('\n');
		}
		this.app.scrap.setString("category.expand", buffer.toString());

		super.destroy();

	}

	private Set<String> getExpandedCategories() {

		// 開いているノードを検索
		Set<String> expand = new HashSet<String>();
		TreeItem[] t = this.categories.getItems();
		for( int i = 0; t != null && i < t.length; i++ ) {
			// Item text is the category name set in updateCategories, so categories sharing a name
			// count once.
			if( t[i].getExpanded() ) expand.add(t[i].getText());
		}
		logger.finest("現在開いているカテゴリ: "+expand);

		return expand;

	}

	/**
	 * ポップアップメニューを表示します。
	 * 
	 * @param x 表示位置の X 座標
	 * @param y 表示位置の Y 座標
	 */
	private void popup(int x, int y) {

		Point p = this.categories.toControl(x, y);
		TreeItem item = this.categories.getItem(p);
		if( item == null ) return;

		if( item.getData() instanceof Board ) {
			// The board is captured when the menu opens, so both actions work on the item under
			// the cursor at that moment.
			final Board board = (Board)item.getData();
			Menu menu = new Menu(this.categories.getShell(), SWT.POP_UP);
			MenuItem mi = null;

			mi = new MenuItem(menu, SWT.PUSH);
			mi.setText("お気に入りバーに追加(&F)");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					getAppFrame().addFavourite(board);
				};
			});
			mi = new MenuItem(menu, SWT.PUSH);
			mi.setText("プロパティ(&P)");
			mi.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					showBoardProperty(board);
				};
			});

			menu.setLocation(x, y);
			// The menu is released once it has closed and its choice has been handled.
			menu.addListener(SWT.Hide, e -> e.display.asyncExec(menu::dispose));
			menu.setVisible(true);
			return;
		}

	}

	/**
	 * 板のプロパティダイアログを表示します。
	 * 
	 * @param board 板
	 */
	private void showBoardProperty(Board board) {

		BoardPropertyDialog dialog = new BoardPropertyDialog(this, board);
		dialog.open(true);

	}

	/**
	 * ドラッグ&ドロップ中の振る舞いです。
	 * 
	 * @param e イベント
	 */
	private void onDragOver(DropTargetEvent e) {

		TreeItem item = (TreeItem)e.item;
		// Only a LocalBoard node inside the favourites category may receive files; categories,
		// other boards and empty space refuse.
		if( item== null || !(item.getData() instanceof LocalBoard) ){
			e.detail = DND.DROP_NONE;
			return;
		}
		LocalBoard board = (LocalBoard)item.getData();
		if( !(board.getCategory() instanceof FavouriteCategory) ) {
			e.detail = DND.DROP_NONE;
			return;
		}

		String[] files = (String[])e.data;
		// Null data passes; once names are known, every one must end with ".dat", so {"a.dat",
		// "b.txt"} is refused.
		for( int i=0; files!=null && i<files.length; i++) {
			if( !files[i].endsWith(".dat") ) {
				e.detail = DND.DROP_NONE;
				return;
			}
		}
		e.detail = DND.DROP_COPY;

	}

	/**
	 * ドラッグ&ドロップによる変更が完了した時の振る舞いです。
	 * @param item 対象の項目
	 * @param fileNames ドロップされたファイル名
	 */
	private void dropDone(TreeItem item, String[] fileNames) {
		logger.finest("dropDone("+item+","+Arrays.toString(fileNames)+")");

		// The target rules of onDragOver are checked again before any file is read.
		if( !(item.getData() instanceof LocalBoard) || !(((Board)item.getData()).getCategory() instanceof FavouriteCategory) ) return;
		LocalBoard board = (LocalBoard)item.getData();

		try {
			for( String fileName: fileNames ) {
				File file = new File(fileName);
				// Files are resolved one by one: a file that is not a thread gets a message and
				// the loop goes on, but an IOException ends the loop and skips the remaining
				// files.
				org.dorvarix.jive2ch.Thread thread = this.app.getThreadByLocalFile(file);
				if( thread != null ) {
					board.addThread(thread);
					logger.info("ドロップされたスレッドを登録しました: "+fileName);
				} else {
					messageBox("ドロップされたファイルはスレッドではありません: "+file.getName());
				}
			}
		} catch(IOException ex) {
			fatal(ex);
		}

	}

}
