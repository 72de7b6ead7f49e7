/*
 * Shows a board's threads in a sortable table, one row per thread, and keeps the rows in step with
 * background board updates and with per-thread change events. setBoard and reload build a local or
 * remote update worker; takeOver starts it and cancels any earlier one. The worker's listener then
 * passes thread lists to entireUpdate, which rebuilds the whole table, or to overrideUpdate, which
 * only refreshes rows already shown. Every row is drawn by init(TableItem, Thread), which also
 * subscribes this list to the thread's change events. The chosen sort column and direction are
 * stored in the application's scrap data by destroy and read back by init.
 */
package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Icon;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.func.LocalBoard;
import org.dorvarix.jive2ch.util.MetaInfoEvent;
import org.dorvarix.jive2ch.util.MetaInfoListener;
import org.dorvarix.jive2ch.util.Performance;
import org.dorvarix.jive2ch.util.ThreadFilter;
import org.dorvarix.jive2ch.util.ThreadSorter;
import org.dorvarix.jive2ch.worker.BoardUpdateWorker;
import org.dorvarix.jive2ch.worker.Launcher;
import org.dorvarix.jive2ch.worker.LocalBoardUpdateWorker;
import org.dorvarix.jive2ch.worker.RemoteBoardUpdateWorker;
import org.dorvarix.jive2ch.worker.Worker;

/**
 * スレ一覧表示を行うコンポーネントです。
 */
class ThreadList extends J2Component implements MetaInfoListener, PropertyChangeListener {

	private static final Logger logger = Logger.getLogger(ThreadList.class.getName());

	private Board board = null;
	private Table threads = null;
	/**
	 * Comparator used by entireUpdate; it starts as column 1 ascending, the same state the
	 * constructor sets through setSortColumn(1, true).
	 */
	private Comparator<Thread> sorter = ThreadSorter.SORTER[1];
	/**
	 * Threads this filter accepts are placed above all others by entireUpdate; setFilter re-sorts
	 * only when a different instance is given.
	 */
	private ThreadFilter filter = ThreadFilter.DENY_ALL;
	/**
	 * One wrapper per listener type is kept for the life of the list, so the remove call in init
	 * finds the same instance that an earlier init added.
	 */
	private final MetaInfoListener metaInfoListener = GUI.wrapSWTInvoke(this, MetaInfoListener.class);
	private final PropertyChangeListener propertyChangeListener = GUI.wrapSWTInvoke(this, PropertyChangeListener.class);

	/**
	 * The board update that is running now, or null when idle; takeOver sets it, and the worker
	 * listeners clear it on done or error.
	 */
	private BoardUpdateWorker worker = null;

	/**
	 * コンストラクタです。
	 * @param parent 親コンポーネント
	 */
	public ThreadList(Composite parent) {
		super(parent, SWT.NONE);

		// One header-click handler is shared by all columns; sort(TableColumn) works out the
		// clicked column's index from the table.
		SelectionListener sorter = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				sort((TableColumn)e.getSource());
			}
		};

		// レイアウト
		this.threads = new Table(this, SWT.FULL_SELECTION | SWT.MULTI | SWT.BORDER);
		this.threads.setHeaderVisible(true);
		this.threads.setLayoutData(new GridData(GridData.FILL_BOTH));

		// カラムの定義
		TableColumn tc = null;
		// Column order fixes the indexes 0 to 9 that init writes cell text into and that
		// setSortColumn uses to pick a comparator from ThreadSorter.SORTER.
		tc = new TableColumn(this.threads, SWT.CENTER);
		tc.setText("");
		tc.setWidth(20);
		tc.setResizable(false);
		tc.addSelectionListener(sorter);

		tc = new TableColumn(this.threads, SWT.RIGHT);
		tc.setText("番号");
		tc.setWidth(40);
		tc.addSelectionListener(sorter);

		tc = new TableColumn(this.threads, SWT.LEFT);
		tc.setText("タイトル");
		tc.setWidth(350);
		tc.addSelectionListener(sorter);

		tc = new TableColumn(this.threads, SWT.RIGHT);
		tc.setText("レス");
		tc.setWidth(40);
		tc.addSelectionListener(sorter);
		
		tc = new TableColumn(this.threads, SWT.RIGHT);
		tc.setText("既得レス");
		tc.setWidth(40);
		tc.addSelectionListener(sorter);
		
		tc = new TableColumn(this.threads, SWT.RIGHT);
		tc.setText("勢い");
		tc.setWidth(60);
		tc.addSelectionListener(sorter);

		tc = new TableColumn(this.threads, SWT.LEFT);
		tc.setText("最終読み込み");
		tc.setWidth(110);
		tc.addSelectionListener(sorter);

		tc = new TableColumn(this.threads, SWT.LEFT);
		tc.setText("最終書き込み");
		tc.setWidth(110);
		tc.addSelectionListener(sorter);

		tc = new TableColumn(this.threads, SWT.LEFT);
		tc.setText("スレ立ち");
		tc.setWidth(110);
		tc.addSelectionListener(sorter);

		tc = new TableColumn(this.threads, SWT.LEFT);
		tc.setText("URL");
		tc.setWidth(200);
		tc.addSelectionListener(sorter);

		this.threads.addSelectionListener(new SelectionAdapter(){
			// Default selection (double-click or Enter) opens the row's thread in the application
			// frame.
			public void widgetDefaultSelected(SelectionEvent e) {
				TableItem i = (TableItem) e.item;
				getAppFrame().setThread((Thread)i.getData());
			}
		});
		this.threads.addMouseListener(new MouseAdapter(){
			public void mouseDown(MouseEvent e) {
				// A single left click on a row also opens its thread; a click below the last row
				// finds no item and does nothing.
				if(GUI.isLeftClick(e)){
					TableItem i = threads.getItem(new Point(e.x, e.y));
					if(i != null){
						getAppFrame().setThread((Thread)i.getData());						
					}					
				}
			}
		});
		this.threads.addKeyListener(new KeyAdapter(){
			public void keyPressed(KeyEvent e) {
				if(GUI.isKeyStroke(e, Platform.META, 'A')){
					threads.selectAll();
				}
			}
		});
		
		// Starts sorted by the number column, ascending; init may replace this with the stored
		// sort.
		setSortColumn(1, true);

		// ポップアップメニュー
		this.makePopup();

		// ドラッグ
		DragSource ds = new DragSource(threads, DND.DROP_COPY);
		ds.setTransfer(new Transfer[]{ FileTransfer.getInstance() });
		ds.addDragListener(new DragSourceAdapter(){
			// Drag data is the absolute path of each selected thread's entity file, offered as a
			// file copy; with no selection the drag is refused with DROP_NONE.
			public void dragSetData(DragSourceEvent event) {
				logger.finest("dragSetData(" + event + ")");
				TableItem[] item = threads.getSelection();
				if(item == null || item.length == 0){
					event.detail = DND.DROP_NONE;
					return;
				}
				String[] data = new String[item.length];
				for(int i=0; i<item.length; i++) {
					Thread thread = (Thread)item[i].getData();
					data[i] = thread.getEntityFile().getAbsolutePath();
				}
				logger.finer("ファイル転送: " + Arrays.toString(data));
				event.data = data;
				event.detail = DND.DROP_COPY;
			}
		});
		
	}

	// ---------------------------------------------------------------------------
	//	板メソッド
	// ---------------------------------------------------------------------------

	public void setBoard(Board board) {
		// Choosing the board already shown runs reload(false, true) instead, so only the remote
		// side is fetched and the table is not cleared.
		if(this.board == board){
			this.reload(false, true);
			return;
		}
		this.board = board;

		// Window title is the board's BBS_TITLE setting or, if that is missing, the board name,
		// followed by " - Jive2ch"; with a null board it is just "Jive2ch".
		String title = "Jive2ch";
		if(board != null){
			title = board.getSettings().getProperty("BBS_TITLE");
			if(title == null){
				title = board.getName();
			}
			title = title + " - " + "Jive2ch";
		}
		this.getAppFrame().setTitle(title);
		// clearAll empties the cells but keeps the rows, so the first row may still exist and is
		// scrolled into view before the new contents arrive.
		this.threads.clearAll();
		if(this.threads.getItemCount() > 0){
			TableItem i = this.threads.getItem(0);
			this.threads.showItem(i);
		}
		// Index -1 matches no row, so this call only clears the selection.
		this.select(-1);
		this.reload(true, true);
	}

	
	/**
	 * Always returns true; with no board it logs the fact and starts nothing.
	 */
	public boolean reload(boolean local, boolean remote) {
		if(this.board == null){
			logger.finer("reload(): 掲示板が選択されていません");
			return true;
		}
		
		BoardUpdateWorker worker = null;
		Worker.Listener<Thread,Icon> listener = null;
		
		// ワーカの生成
		if(this.board instanceof LocalBoard){
			// A local board's worker gets the negated local flag; a local reload rebuilds the
			// whole table, and any other reload only refreshes rows already shown.
			worker = new LocalBoardUpdateWorker((LocalBoard)this.board, !local);
			if(local){
				listener = new EntireUpdateListener();
			} else {
				listener = new OverrideUpdateListener();
			}
		} else {
			List<Thread> existing = getThreadList();
			// A remote reload with an empty table is forced to read local data too, so a first
			// load has something to show before remote results arrive.
			local = (local || existing.size() == 0);
			worker = new RemoteBoardUpdateWorker(this.board, existing, local, remote);
			listener = new EntireUpdateListener();
		}
		// The application receives the worker's property changes, and the chosen listener receives
		// its thread lists.
		worker.addPropertyChangeListener(GUI.wrapSWTInvoke(app, PropertyChangeListener.class));
		worker.addListener(GUI.wrapSWTInvoke(listener, Worker.Listener.class));

		// ワーカ開始
		takeOver(worker);
		return true;
	}
	
	/**
	 * Returns false and starts nothing when the new worker is sameAs the running one; otherwise
	 * the running worker is cancelled before the new one is stored and launched.
	 */
	private synchronized boolean takeOver(BoardUpdateWorker newWorker) {
		assert GUI.isEventDispatchThread();

		BoardUpdateWorker oldWorker = this.worker;
		if(newWorker.sameAs(oldWorker)){
			logger.finer("同一の掲示板更新処理が既に実行中です: " + newWorker);
			return false;
		}
		if(oldWorker != null){
			oldWorker.cancel();
		}
		this.worker = newWorker;
		Launcher.start(newWorker);
		logger.finer("掲示板更新処理を起動しました: " + newWorker);
		return true;
	}
	
	/**
	 * Returns the threads in current row order; rows and thread objects are matched through each
	 * item's data.
	 */
	private List<Thread> getThreadList() {
		List<Thread> t = new ArrayList<Thread>();
		for(TableItem i : this.threads.getItems()){
			t.add((Thread)i.getData());
		}
		return t;
	}
	
	/**
	 * Only the first selected row counts, which is what the popup menu actions use.
	 */
	private Thread getSelectedThread() {
		TableItem[] i = this.threads.getSelection();
		if(i == null || i.length == 0){
			return null;
		}
		return (Thread)i[0].getData();
	}
	
	public void sort() {
		updateSequence();
	}
	
	public void setFilter(ThreadFilter filter) {
		if(this.filter != filter){
			this.filter = filter;			
			updateSequence();
		}
	}
	
	/**
	 * Re-runs entireUpdate on the threads already in the table, applying the current comparator
	 * and filter without fetching anything.
	 */
	private void updateSequence() {
		logger.finer("updateSequence()");
		List<Thread> list = new ArrayList<Thread>();
		for(TableItem item : this.threads.getItems()){
			list.add((Thread)item.getData());
		}
		entireUpdate(list);
	}
	
	// ---------------------------------------------------------------------------
	//	操作メソッド
	// ---------------------------------------------------------------------------

	@Override
	public void init() {
		super.init();
		Scrap scrap = this.app.scrap.subscrap("list.thread");
		// The stored value has the form "index,direction"; for "3,DOWN" the two patterns give idx
		// "3" and dir "DOWN", so column 3 is sorted descending. Any direction other than "down"
		// (in any case) means ascending.
		String sort = scrap.getString("sort", "1,UP");
		String idx = sort.replaceAll("(\\d+),.*", "$1");
		String dir = sort.replaceAll(".*,(.*)", "$1");
		// A non-numeric or out-of-range index throws here; the warning is logged and the
		// constructor's default sort stays.
		try {
			this.setSortColumn(Integer.parseInt(idx), !dir.equalsIgnoreCase("down"));
		} catch (RuntimeException ex) {
			logger.warning("スクラップデータが破損しています: " + sort);
		}
	}

	@Override
	public void destroy() {
		Scrap scrap = this.app.scrap.subscrap("list.thread");
		// Saved in the same "index,direction" form that init parses, e.g. "5,UP" for the energy
		// column ascending.
		String sort = this.threads.indexOf(this.threads.getSortColumn()) + "," + (this.threads.getSortDirection() == SWT.UP ? "UP" : "DOWN");
		scrap.setString("sort", sort);
		super.destroy();
	}

	// ---------------------------------------------------------------------------
	//	内部メソッド
	// ---------------------------------------------------------------------------

	private void init(TableItem item, Thread t) {
		// Builds one row: colour, font, icon and the ten cell texts in column order, then
		// subscribes this list to the thread's events.
		NumberFormat ef = new DecimalFormat("0.0");
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
		Display display = item.getDisplay();
		Color color = display.getSystemColor(SWT.COLOR_BLACK);
		Font font = null;
		Image icon = null;

		// New threads are red; otherwise the creation time decides the colour: a future time is
		// grey, and an age of up to 86,400,000 ms (one day) is dark blue.
		if(t.isNew()){
			color = display.getSystemColor(SWT.COLOR_RED);
		} else if(t.getCreated() != null){
			long age = System.currentTimeMillis() - t.getCreated().getTime();
			if(age < 0){
				color = display.getSystemColor(SWT.COLOR_GRAY);
			} else if(age <= 1000 * 60 * 60 * 24){
				color = new Color(display, 0x00, 0x3c, 0x80);
			}
		}
		// Read-state styling comes after the age colour and can override it: archived threads are
		// dark grey italic, threads with more responses than acquired ones are bold with the
		// updated icon, and the rest get the plain read icon.
		if(t.isKidoku()){
			if(t.isArchived()){
				color = display.getSystemColor(SWT.COLOR_DARK_GRAY);
				font = GUI.deriveStyle(threads, SWT.ITALIC);
				icon = GUI.ICON_KIDOKU_THREAD;
			} else if(t.getResponseCount() > t.getAcquiredCount()) {
				font = GUI.deriveStyle(threads, SWT.BOLD);
				icon = GUI.ICON_KIDOKU_UPDATED_THREAD;
			} else {
				icon = GUI.ICON_KIDOKU_THREAD;
			}
		}
		item.setForeground(color);
		// Font changes apply only to the title, response count and acquired count columns; a null
		// font gives those cells the table default.
		item.setFont(2, font);
		item.setFont(3, font);
		item.setFont(4, font);
		item.setImage(icon);

		// A NaN energy is shown as "-", otherwise with one decimal, e.g. 12.345 becomes "12.3";
		// missing dates are shown as dashed placeholders.
		String energy = "-";
		double e = t.getEnergy();
		if(!Double.isNaN(e)){
			energy = ef.format(e);
		}
		String recent = "--/--/-- --:--";
		Date date = t.getRecentAccess();
		if(date != null){
			recent = df.format(date);
		}
		String contribute = "--/--/-- --:--";
		date = t.getContributeDate();
		if(date != null){
			contribute = df.format(date);
		}
		String create = "--/--/-- --:--";
		date = t.getCreated();
		if(date != null){
			create = df.format(date);
		}

		item.setData(t);
		item.setText(0, "");
		item.setText(1, String.valueOf(t.getNumber()));
		item.setText(2, t.getTitle());
		item.setText(3, String.valueOf(t.getResponseCount()));
		item.setText(4, String.valueOf(t.getAcquiredCount()));
		item.setText(5, energy);
		item.setText(6, recent);
		item.setText(7, contribute);
		item.setText(8, create);
		item.setText(9, t.getBrowserURI().toString());
		// Removing before adding means re-drawing the same thread many times leaves one
		// subscription, not one per call.
		t.removeMetaInfoListener(this.metaInfoListener);
		t.addMetaInfoListener(this.metaInfoListener);
		t.removePropertyChangeListener(this.propertyChangeListener);
		t.addPropertyChangeListener(this.propertyChangeListener);
	}
	
	/**
	 * Finds the row by sameAs, not by identity, so an updated copy of a thread re-draws its
	 * existing row; if no row matches, only a warning is logged.
	 */
	private void itemUpdate(Thread t){
		TableItem[] item = this.threads.getItems();
		for(int i=0; i<item.length; i++){
			assert item[i].getData() instanceof Thread;
			if(t.sameAs((Thread)item[i].getData())){
				init(item[i], t);
				return;
			}
		}
		logger.warning("存在しないスレッドの更新要求が出されました: " + t.getTitle());
	}
	
	private void entireUpdate(List<Thread> list) {
		logger.finer("entierUpdate()");
		Performance pfm = Performance.start();

		// Splits the list in place: threads the filter accepts go to primary, and i is decremented
		// so the element shifted into slot i is not skipped. Each part is sorted on its own and
		// primary is put first, e.g. a, b, c with only b accepted gives b, a, c.
		List<Thread> primary = new ArrayList<Thread>();
		for(int i=0; i<list.size(); i++){
			if(filter.accept(list.get(i))){
				primary.add(list.get(i));
				list.remove(i);
				i--;
			}
		}
		Collections.sort(primary, this.sorter);
		Collections.sort(list, this.sorter);
		list.addAll(0, primary);
		pfm.mark("スレッドのソート完了");
		
		// The selected threads are remembered before the rows are rewritten, so the selection can
		// follow them to their new positions.
		List<Thread> selected = new ArrayList<Thread>();
		TableItem[] selectedItem = this.threads.getSelection();
		if(selectedItem != null && selectedItem.length > 0){
			for(TableItem i : selectedItem){
				selected.add((Thread) i.getData());
			}
		}
		List<Integer> nextSelected = new ArrayList<Integer>();

		TableItem[] item = this.threads.getItems();
		for(int i=0; i<list.size(); i++){
			Thread t = list.get(i);
			TableItem it = null;

			// Existing rows are reused in order and extra threads get new rows through bind, which
			// avoids re-creating the whole table on each update.
			if(i < item.length){
				it = item[i];
				it.setData(t);
				init(it, t);
			} else {
				it = bind(t);
			}

			// Odd rows whose background still matches row 0 are shaded by scaling red and green by
			// 0.96 and keeping blue, e.g. white 255,255,255 becomes 244,244,255.
			if(i % 2 == 1){
				Color c = it.getBackground();
				if(GUI.equals(c, this.threads.getItem(0).getBackground())){
					int r = (int)(c.getRed() * 0.96);
					int g = (int)(c.getGreen() * 0.96);
					int b = (int)(c.getBlue() * 1.00);
					c = new Color(c.getDevice(), r, g, b);
					it.setBackground(c);
				}
			}
			for(Thread sel : selected){
				// A thread stays selected only if both its board and the thread itself match a
				// previously selected one.
				if(t.getBoard().sameAs(sel.getBoard()) && t.sameAs(sel)){
					nextSelected.add(i);
				}
			}
		}
		
		int count = this.threads.getItemCount();
		// Rows left over from a longer earlier list are removed from index list.size() to the end.
		if(count > list.size()){
			this.threads.remove(list.size(), count-1);
		}

		int[] array = new int[nextSelected.size()];
		for(int i=0; i<nextSelected.size(); i++){
			array[i] = nextSelected.get(i);
		}
		// An empty array here clears the selection.
		this.select(array);

		pfm.mark("スレッド表示完了: " + list.size() + "スレッド");
	}

	/**
	 * Only refreshes rows already in the table: each row takes the sameAs thread from the list,
	 * which keeps the row's old number. Threads in the list with no row are not added, and rows
	 * with no match keep their old data.
	 */
	private void overrideUpdate(List<Thread> list) {
		logger.finer("overrideUpdate()");
		Performance pfm = Performance.start();

		for(int j=0; j<this.threads.getItemCount(); j++){
			TableItem item = this.threads.getItem(j);
			Thread t1 = (Thread)item.getData();
			for(int i=0; i<list.size(); i++){
				Thread t2 = list.get(i);
				if(t1.sameAs(t2)){
					t2.setNumber(t1.getNumber());
					item.setData(t2);
					init(item, t2);
					break;
				}
			}
		}
		pfm.mark("スレッド表示完了: " + list.size() + "スレッド");
	}
	
	private TableItem bind(Thread t) {
		TableItem item = new TableItem(this.threads, SWT.NONE);
		init(item, t);
		return item;
	}

	// ---------------------------------------------------------------------------
	//	メッセージメソッド
	// ---------------------------------------------------------------------------

	public void metaInfoCommitted(MetaInfoEvent e) {
		Thread t = (Thread)e.getModifiedObject();
		this.itemUpdate(t);
		this.sort();
	}

	public void propertyChange(PropertyChangeEvent e) {
		String n = e.getPropertyName();
		if(n.equals("kidoku")){
			Thread t = (Thread)e.getSource();
			// A read-state change on a thread that the local board no longer holds rebuilds the
			// table from the board's current threads; otherwise only that row is re-drawn and the
			// order is refreshed.
			if(this.board instanceof LocalBoard && !((LocalBoard)board).contains(t)){
				this.entireUpdate(((LocalBoard)this.board).getThreads());
			} else {
				this.itemUpdate(t);
				this.updateSequence();
			}
		} else if(n.equals("archived")){
			Thread t = (Thread)e.getSource();
			this.itemUpdate(t);
			this.updateSequence();
		} else {
			// Other property names do not affect the row, so they are only logged at FINEST level.
			if(logger.isLoggable(Level.FINEST)) logger.finest("プロパティ " + n + " の変更でスレッド項目は更新されません");
		}
	}

	// ---------------------------------------------------------------------------
	//	ソート・表示メソッド
	// ---------------------------------------------------------------------------

	private void setSortColumn(int column, boolean asc){
		// The same index selects both the comparator and the header column, so it must be valid
		// for ThreadSorter.SORTER and for the table; descending order wraps the comparator in
		// Collections.reverseOrder.
		this.sorter = ThreadSorter.SORTER[column];
		if(!asc){
			this.sorter = Collections.reverseOrder(this.sorter);
		}

		TableColumn c = this.threads.getColumn(column);
		this.threads.setSortColumn(c);
		this.threads.setSortDirection(asc ? SWT.UP : SWT.DOWN);
	}

	private void sort(TableColumn column){
		Table table = column.getParent();
		int index = table.indexOf(column);
		int dir = table.getSortDirection();
		// Clicking a new column sorts it ascending; clicking the current column flips its
		// direction, e.g. UP becomes DOWN. The table is then rebuilt with the new comparator.
		if(table.getSortColumn() != column){
			dir = SWT.UP;
		} else if(dir == SWT.UP){
			dir = SWT.DOWN;
		} else {
			dir = SWT.UP;
		}
		this.setSortColumn(index, dir == SWT.UP);
		
		List<Thread> t = getThreadList();
		this.entireUpdate(t);
	}

	/**
	 * Clears the selection first so only the given indexes remain selected.
	 */
	private void select(int... index) {
		this.threads.deselectAll();
		this.threads.select(index);
	}

	private void makePopup(){
		Menu popup = new Menu(this.threads);
		MenuItem item = null;

		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このスレッドを新しいタブで開く(&O)");
		// A tab is opened before the thread is set on the frame.
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Thread thread = getSelectedThread();
				if(thread != null){
					getAppFrame().openNewTab();
					getAppFrame().setThread(thread);
				}
			}
		});

		item = new MenuItem(popup, SWT.PUSH);
		item.setText("URLをコピー(&C)");
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Thread thread = getSelectedThread();
				if(thread != null){
					String text = thread.getBrowserURI().toString();
					GUI.copyToClipboard(text);
				}
			}
		});
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("タイトルをコピー(&S)");
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Thread thread = getSelectedThread();
				if(thread != null){
					String text = thread.getTitle();
					GUI.copyToClipboard(text);
				}
			}
		});
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("タイトルとURLをコピー(&T)");
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Thread thread = getSelectedThread();
				if(thread != null){
					String uri = thread.getBrowserURI().toString();
					String title = thread.getTitle();
					GUI.copyToClipboard(title + "\n" + uri);
				}
			}
		});

		item = new MenuItem(popup, SWT.PUSH);
		item.setText("ブラウザで開く(&B)...");
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				Thread thread = getSelectedThread();
				if(thread != null){
					getAppFrame().showBrowser(thread.getBrowserURI().toString());
				}
			}
		});
		
		// 以下の項目には動作が割り当てられていない
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("メモを入力(&M)...");

		item = new MenuItem(popup, SWT.PUSH);
		item.setText("スレッドあぼ〜ん(&E)");

		item = new MenuItem(popup, SWT.PUSH);
		item.setText("関連ページを開く(&R)");
		new MenuItem(popup, SWT.SEPARATOR | SWT.HORIZONTAL);

		item = new MenuItem(popup, SWT.PUSH);
		item.setText("定期更新チェック対象に追加(&A)");
		new MenuItem(popup, SWT.SEPARATOR | SWT.HORIZONTAL);

		item = new MenuItem(popup, SWT.PUSH);
		item.setText("ログを削除(&D)");
		item.setImage(GUI.ICON_TRASH);
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// The selection is cleared before the thread's local cache is deleted.
				Thread thread = getSelectedThread();
				if(thread != null){
					select(-1);
					thread.deleteLocalCache();
				}
			}
		});

		this.threads.setMenu(popup);
	}

	// ---------------------------------------------------------------------------
	//	内部クラス
	// ---------------------------------------------------------------------------

	private class EntireUpdateListener extends J2WorkerListener<Thread,Icon> {
		/**
		 * Captured when the listener is built, i.e. when reload runs, so the earlier selection can
		 * be restored once the update finishes.
		 */
		private final Thread selected;
		public EntireUpdateListener(){
			selected = getSelectedThread();
		}
		@Override
		public void processing(List<Thread> value) {
			// Each batch the worker reports replaces the whole table contents.
			entireUpdate(value);
		}
		@Override
		public void done(Icon icon) {
			if(selected != null){
				// The earlier selection is found again by file name, then selected and scrolled
				// into view; if no row matches, nothing is selected.
				for(int i=0; i<threads.getItemCount(); i++){
					TableItem it = threads.getItem(i);
					if(((Thread)it.getData()).getFileName().equals(selected.getFileName())){
						threads.select(i);
						threads.showSelection();
						break;
					}
				}
			}
			worker = null;
		}
		@Override
		public void error(Throwable ex) {
			worker = null;
			super.error(ex);
		}
	}
	
	private class OverrideUpdateListener extends J2WorkerListener<Thread,Icon> {
		public OverrideUpdateListener(){ }
		@Override
		public void processing(List<Thread> value) {
			// Refreshing rows can change sort keys such as counts or read state, so the table is
			// re-sorted after each batch.
			overrideUpdate(value);
			sort();
		}
		@Override
		public void done(Icon icon) {
			worker = null;
		}
		@Override
		public void error(Throwable ex) {
			worker = null;
			super.error(ex);
		}
	}

}
