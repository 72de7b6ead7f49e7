/*
 * Shows a wrapping row of flat buttons for favourite boards, led by the application category, the
 * favourites category and a separator, and keeps the boards' URLs one per line in the repository's
 * favourite file. The favourite list is the model: each change to it is followed by rebuild, which
 * disposes every child of the bar and recreates them in list order, except removal from the popup
 * menu, which disposes one button only. init loads the file once the component exists, and destroy
 * writes the Board buttons back in on-screen order. The shared DnD listener inserts boards for
 * URLs dropped from outside and reorders buttons dragged within the bar.
 */
package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.URLTransfer;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.J2Bean;
import org.dorvarix.jive2ch.util.IO;

/**
 * <p><span class="en">favourite toolbar</span><span class=
 * "ja">お気に入りバー</span></p>
 * 
 */
public class FavouriteBar extends J2Component {

	/**
	 * <span class="en">Logger of this class.</span>
	 *
	 */
	private static final Logger logger = Logger.getLogger(FavouriteBar.class.getName());
	
	/**
	 * お気に入りに登録されている掲示板のリスト
	 */
	private final List<J2Bean> favourite = new ArrayList<J2Bean>();

	/**
	 * バー
	 */
	private final Composite toolbar;
	
	/**
	 * ドラッグアンドドロップ用リスナ
	 */
	private final DnD dnd = new DnD();
	
	/**
	 * <p>インスタンスを生成します。
	 * 
	 * @param cmp 親コンポジット
	 */
	public FavouriteBar(Composite cmp){
		super(cmp, SWT.NONE);
		
		// Buttons live in this inner composite, not in the component itself, so rebuild can
		// dispose all of its children at once.
		this.toolbar = new Composite(this, SWT.NONE);
		this.toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.toolbar.setFont(GUI.deriveFontSize(toolbar, 0.7f));
		
		final RowLayout layout = new RowLayout(SWT.HORIZONTAL);
		layout.fill = false;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.spacing = 3;
		// This later assignment is the one that holds; with wrap set, buttons that do not fit flow
		// onto further rows.
		layout.fill = true;
		layout.wrap = true;
		this.toolbar.setLayout(layout);
		
		// お気に入りの最初にアプリカテゴリとお気に入りカテゴリを入れる
		this.favourite.add(app.appCategory);
		this.favourite.add(app.favourite);
		// The null entry becomes the separator in rebuild, and add appends after it, so the three
		// system entries stay ahead of every loaded board.
		this.favourite.add(null);
		
		rebuild();
		
		// The bar itself accepts drops, so a URL let go in the space after the last button is
		// taken too; drop then appends it.
		final DropTarget dt = new DropTarget(toolbar, DND.DROP_LINK | DND.DROP_COPY);
		dt.setTransfer(new Transfer[]{URLTransfer.getInstance()});
		dt.addDropListener(dnd);
		
		this.toolbar.addMouseListener(new MouseAdapter(){
			@Override
			public void mouseDown(MouseEvent e){
				// Hit-tests in the bar's coordinates, so only a right-click over a button, not
				// over a separator or gap, opens the menu.
				final Button item = getButton(e.x, e.y);
				if(GUI.isRightClick(e) && item != null){
					showPopupMenu(item, toolbar.toDisplay(e.x, e.y));
				}
			};
		});
			
	}
	
	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.gui.J2Component#init()
	 */
	@Override
	public void init() {
		super.init();
		
		// お気に入りを読み込む
		final File file = app.repository.favouriteFile;
		BufferedReader in = null;
		// A missing file, as before the first save, is ignored and leaves only the system entries;
		// any other read error goes to fatal.
		try {
			in = new BufferedReader(new FileReader(file));
			for(;;){
				final String line = in.readLine();
				if(line == null){ break; }
				if(line.trim().length() == 0){ continue; }
				// Each non-blank line is a URL; one that resolves to no object is logged in insert
				// and skipped.
				add(line);
			}
			
		} catch(final FileNotFoundException ex){
			// 無視
			
		} catch(final IOException ex){
			fatal(ex);
			
		} finally {
			IO.close(in);
		}
		
		// Rebuilt once after all lines are read rather than once per line.
		rebuild();
		
	}
	
	/**
	 * URLからJ2Beanを取得し、お気に入りの末尾に追加します。
	 * @param uri URL
	 */
	private void add(String uri){
		insert(uri, null);
	}
	
	/**
	 * URLからJ2Beanを取得し、指定されたJ2Beanの前に挿入します。
	 * @param uri URL
	 * @param ref 挿入位置
	 */
	private void insert(String uri, J2Bean ref){
		final J2Bean obj = getJ2Bean(uri);
		if(obj == null){
			logger.warning("URLに対するオブジェクトが見付かりません: "
					+ uri);
		} else if(ref == null){
			this.favourite.add(obj);
		} else {
			// A ref that is not in the list gives -1, so the object is appended instead.
			final int i = this.favourite.indexOf(ref);
			if(i >= 0){
				this.favourite.add(i, obj);
			} else {
				this.favourite.add(obj);
			}
		}
	}
	
	/**
	 * URLからJ2Beanを取得します。
	 * @param uri URL
	 * @return 見付からない場合は null
	 */
	private J2Bean getJ2Bean(String uri){
		J2Bean board = null;
		try {
			// A malformed URI, or any exception from the lookup, is handed to fatal and returns
			// null, which insert then logs.
			final URI u = new URI(uri);
			board = app.getBoardByURI(u);
			if(board == null){ return null; }
	
		} catch(final Exception ex){
			fatal(ex);
			return null;
		}
		return board;
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.gui.J2Component#destroy()
	 */
	@Override
	public void destroy(){
		
		// お気に入りを保存
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(
					this.app.repository.favouriteFile));
			// Saves in button order, which matches list order after a rebuild or a popup removal;
			// system buttons and buttons holding anything other than a Board are skipped, giving
			// the same format init reads.
			for(final Control c : this.toolbar.getChildren()){
				if(c instanceof Button && !isSystemButton((Button)c)){
					if(!(c.getData() instanceof Board)){ continue; }
					final Board board = (Board)c.getData();
					out.println(board.getURI());
				}
				
			}
			
		} catch(final IOException ex){
			fatal(ex);

		} finally {
			IO.close(out);
		}
		
		super.destroy();
		
	}

	/**
	 * <span class="ja">掲示板をお気に入りに追加します。</span>
	 *
	 * @param board
	 */
	public void addBoard(Board board) {
		// Nothing checks for duplicates, so the same board may be added more than once.
		this.favourite.add(board);
		rebuild();
	}
	
	/**
	 * <p>コンポーネントをリビルドします。</p>
	 * 
	 */
	private void rebuild(){
		// Disposing a board button also unregisters its property listener through the dispose
		// listener added in create(Board).
		for(final Control c : this.toolbar.getChildren()){
			c.dispose();
		}
		for(final J2Bean obj : this.favourite){
			if(obj == null){
				final RowData rd = new RowData();
				// Only a minimum; the layout's fill setting stretches the separator to the row
				// height.
				rd.height = 1;
				final Label sep = new Label(this.toolbar, SWT.VERTICAL | SWT.SEPARATOR);
				sep.setLayoutData(rd);
			} else if(obj instanceof Category){
				create((Category)obj);
			} else if(obj instanceof Board){
				create((Board)obj);
			} else {
				// Other kinds of J2Bean are not drawn; with assertions off they are skipped.
				assert false : obj;
			}
		}
		// Lays out all descendants again, since the buttons were all replaced.
		layout(true, true);
	}
	
	/**
	 * <span class="ja">カテゴリのボタンを作成します。</span>
	 *
	 * @param cat
	 */
	private Button create(Category cat) {
		final Image image;
		// Identity checks give the two system categories fixed icons; any other category uses its
		// collapse icon.
		if(cat == this.app.appCategory){
			image = GUI.ICON_APP16;
		} else if(cat == this.app.favourite){
			image = GUI.ICON_FAVOURITE;
		} else {
			image = cat.getCollapseIcon();
		}
		final Button item = create(cat.getName(), image);
		item.setData(cat);
		item.addSelectionListener(this.listener);
		return item;
	}

	/**
	 * <p>ボタンを作成します。
	 *
	 * @param board
	 */
	private Button create(Board board) {
		final Button item = create(board.getName(), board.getIcon().getImage());
		// The tooltip shows the same URL that destroy saves for this board.
		item.setToolTipText(board.getURI().toString());
		item.setData(board);
		item.addSelectionListener(this.listener);
		// ボタンアイコンの変化を検知して画像を差し替える
		// The listener leaves the board with its button, which a rebuild disposes.
		final PropertyChangeListener change = new PropertyChangeListener(){
			@Override
			public void propertyChange(PropertyChangeEvent e){
				// Other property changes are ignored; on a match the text and a 16-pixel icon are
				// refreshed from the board.
				if(e.getPropertyName().equals("icon")
						|| e.getPropertyName().equals("name")){
					final Board board = (Board)e.getSource();
					item.setText(board.getName());
					item.setImage(board.getIcon().getImage(16));
				}
			}
		};
		board.addPropertyChangeListener(change);
		item.addDisposeListener(e -> board.removePropertyChangeListener(change));
		return item;
	}

	/**
	 * <p>ボタンを作成し、ドラッグアンドドロップを登録します。
	 *
	 * @param name
	 * @param image
	 * @return
	 */
	private Button create(String name, Image image){
		final Button item = new Button(this.toolbar, SWT.FLAT);
		item.setText(name);
		item.setFont(GUI.deriveFontSize(item, 0.8f));
		if(image != null){ item.setImage(GUI.getFontScaledImage(image, item.getFont())); }
		item.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e){
				if(GUI.isRightClick(e)){
					showPopupMenu(item, item.toDisplay(e.x, e.y));
				}
			}
		});
		
		// ドラッグアンドドロップを登録
		final DragSource ds = new DragSource(item, DND.DROP_COPY | DND.DROP_DEFAULT);
		ds.setTransfer(new Transfer[]{URLTransfer.getInstance()});
		ds.addDragListener(dnd);
		final DropTarget dt = new DropTarget(item, DND.DROP_LINK | DND.DROP_COPY);
		dt.setTransfer(new Transfer[]{URLTransfer.getInstance()});
		dt.addDropListener(dnd);
		
		return item;
	}

	/**
	 * <p>掲示板を開くか、カテゴリの掲示板メニューを表示します。
	 *
	 * @param item
	 */
	private void action(Widget item) {
		// Also reached from category menu items, which hold a Board and share the same listener,
		// so choosing one opens that board.
		if(item.getData() instanceof Board){
			final Board board = (Board)item.getData();
			getAppFrame().setBoard(board);
		} else if(item.getData() instanceof Category && item instanceof Control){
			final Menu menu = new Menu(this.toolbar);
			for(final Board b : ((Category)item.getData()).getBoards()){
				final MenuItem mi = new MenuItem(menu, SWT.PUSH);
				mi.setText(b.getName());
				mi.setData(b);
				mi.setImage(b.getIcon().getImage(16));
				mi.addSelectionListener(this.listener);
			}
			final Control ctrl = (Control)item;
			final int x = ctrl.getBounds().x;
			// Places the menu at the button's lower-left corner, converted from bar to display
			// coordinates.
			final int y = ctrl.getBounds().y + ctrl.getBounds().height;
			menu.setLocation(this.toolbar.toDisplay(x, y));
			// The menu is released once it has closed and its choice has been handled.
			menu.addListener(SWT.Hide, e -> e.display.asyncExec(menu::dispose));
			menu.setVisible(true);
		}
	}
	
	/**
	 * <p>ポップアップメニューを表示します。
	 *
	 * @param p
	 */
	private void showPopupMenu(final Button item, Point p) {
		final Menu menu = new Menu(this.toolbar);
		
		final MenuItem mi = new MenuItem(menu, SWT.PUSH);
		mi.setText("お気に入りから削除");
		mi.setImage(GUI.ICON_TRASH);
		mi.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Removes the first equal entry and disposes only this button without a rebuild;
				// destroy later saves from the buttons that remain.
				favourite.remove(item.getData());
				item.dispose();
				layout(true, true);
			}
		});
		// System buttons still get the menu, but the entry is disabled.
		mi.setEnabled(!isSystemButton(item));
		
		menu.setLocation(p);
		menu.setVisible(true);
	}

	/**
	 * システムのボタンであるかを調べます。
	 * @param item ボタン
	 * @return システムのボタンである場合は true
	 */
	private boolean isSystemButton(Button item){
		return item.getData() == this.app.appCategory ||
			item.getData() == this.app.favourite;
	}
	
	/**
	 * <p>指定された座標にあるボタンを取得します。
	 *
	 * @param x
	 * @param y
	 * @return 見付からない場合は null
	 */
	private Button getButton(int x, int y){
		// Returns the first Button whose bounds, in bar coordinates, contain the point; labels are
		// skipped.
		for(final Control c : this.toolbar.getChildren()){
			final Rectangle b = c.getBounds();
			if(c instanceof Button && b.contains(x, y)){
				return (Button)c;
			}
		}
		return null;
	}
	
	/**
	 * <p>J2Beanを指定位置の前に移動します。
	 *
	 * @param obj 挿入するJ2Bean
	 * @param ref 挿入位置
	 */
	private void move(J2Bean obj, J2Bean ref){
		assert obj != null;
		// Example: list [app, fav, null, A, B, C] and move(C, A) removes C, finds A at index 3 and
		// yields [app, fav, null, C, A, B].
		if(obj == ref){ return; }
		this.favourite.remove(obj);
		if(ref == null){
			this.favourite.add(obj);
		} else {
			final int i = this.favourite.indexOf(ref);
			if(i >= 0){
				this.favourite.add(i, obj);
			} else {
				this.favourite.add(obj);
			}
		}
		rebuild();
	}
	
	/**
	 * ボタンを選択したときに呼び出されるリスナです。
	 */
	private final SelectionListener listener = new SelectionAdapter(){
		// Instance fields are initialised before the constructor body runs, so rebuild in the
		// constructor already sees this listener.
		@Override
		public void widgetSelected(SelectionEvent e){
			action(e.widget);
		}
	};

	/**
	 * ドラッグアンドドロップのリスナ・クラスです。
	 */
	private class DnD extends DropTargetAdapter implements DragSourceListener {

		/**
		 * 移動中のデータ
		 */
		private Button item = null;
		
		
		/* (非 Javadoc)
		 * @see org.eclipse.swt.dnd.DragSourceListener#dragStart(org.eclipse.swt.dnd.DragSourceEvent)
		 */
		@Override
		public void dragStart(DragSourceEvent event) {
			logger.finest("dragStart(" + event + ")");
			// A non-null item marks a drag started from this bar, which drop treats as a reorder.
			this.item = (Button)((DragSource)event.widget).getControl();
			if(this.item != null
					&& this.item.getData() != app.appCategory
					&& this.item.getData() != app.favourite){
				// Copy is offered with the button's own image as drag feedback.
				event.detail = DND.DROP_COPY;
				event.image = this.item.getImage();
			} else {
				event.doit = false;
				event.detail = DND.DROP_NONE;
				// No dragFinished follows a refused start, so the button is cleared here.
				this.item = null;
			}
		}
		
		/* (非 Javadoc)
		 * @see org.eclipse.swt.dnd.DragSourceListener#dragSetData(org.eclipse.swt.dnd.DragSourceEvent)
		 */
		@Override
		public void dragSetData(DragSourceEvent event) {
			logger.finest("dragSetData(" + event + ")");
			if(this.item != null && this.item.getData() instanceof Board){
				final String uri = ((Board)this.item.getData()).getURI().toString();
				// Only Board buttons supply a URL; a category button supplies no data.
				event.data = uri;
			}
		}
		
		/* (非 Javadoc)
		 * @see org.eclipse.swt.dnd.DragSourceListener#dragFinished(org.eclipse.swt.dnd.DragSourceEvent)
		 */
		@Override
		public void dragFinished(DragSourceEvent event) {
			logger.finest("dragFinished(" + event + ")");
			// The button may already have been disposed by the rebuild that move triggers.
			if(this.item != null && !this.item.isDisposed()){
				this.item.setEnabled(true);
			}
			getShell().setFocus();
			this.item = null;
		}
		
		/* (非 Javadoc)
		 * @see org.eclipse.swt.dnd.DropTargetAdapter#dragEnter(org.eclipse.swt.dnd.DropTargetEvent)
		 */
		@Override
		public void dragEnter(DropTargetEvent e) {
			logger.finest("dragEnter(" + e + ")");
			// Every drag entering is set to copy, whatever its source, so URLs from outside can be
			// dropped.
			e.detail = DND.DROP_COPY;
		}
		
		/* (非 Javadoc)
		 * @see org.eclipse.swt.dnd.DropTargetAdapter#drop(org.eclipse.swt.dnd.DropTargetEvent)
		 */
		@Override
		public void drop(DropTargetEvent e) {
			logger.finest("drop(" + e + ")");
			
			// 挿入ポイントを決める
			Button ref = null;
			// The drop event's place is on the display; the buttons' bounds are in the bar.
			final int x = toolbar.toControl(e.x, e.y).x;
			for(final Control c : toolbar.getChildren()){
				final Rectangle b = c.getBounds();
				// The first button whose midpoint lies right of the drop becomes the insertion
				// point: with buttons at x=0 width 40 and x=43 width 60, a drop at x=50 misses 20
				// but is below 73, so it lands before the second button.
				if(c instanceof Button && x < b.x + b.width / 2){
					ref = (Button)c;
					break;
				}
			}
			
			// ドロップ
			if(this.item == null && e.data != null){
				if(ref == null){
					add((String)e.data);
				} else {
					insert((String)e.data, (J2Bean)ref.getData());
				}
				rebuild();
				
			} else if(this.item != null){
				final J2Bean obj = (J2Bean)this.item.getData();
			
				// 再配置
				final J2Bean r = (ref != null) ? (J2Bean)ref.getData() : null;
				final Display display = getDisplay();
				// Deferring move runs the rebuild, which disposes every button including the one
				// being dragged, only after this drop handler has returned.
				display.asyncExec(new Runnable(){
					@Override
					public void run() {
						move(obj, r);
					}
				});
				
			}
		}

	}
	
}
