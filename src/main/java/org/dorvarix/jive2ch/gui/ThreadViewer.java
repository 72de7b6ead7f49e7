/*
 * Shows one thread in an SWT composite, with a toolbar on top, a ThreadBrowser below it and a
 * PopupManager over the browser. show(URI) either resolves the address through a Service and the
 * app's boards into a thread, or loads it as a plain page. For a thread it calls setThread and
 * then reload, which cancels any running fetch and either redraws the loaded responses or starts a
 * ResponseUpdateWorker. The worker field marks the one fetch whose Listener events are still
 * applied, so the events of a cancelled or replaced worker are dropped. Toolbar buttons and a
 * shared five-second timer drive reload, setPointer and cancelUpdate.
 */
package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.Resource;
import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.client.AboneException;
import org.dorvarix.jive2ch.client.InvalidDatException;
import org.dorvarix.jive2ch.func.LocalBoard;
import org.dorvarix.jive2ch.func.Service;
import org.dorvarix.jive2ch.gui.dialog.MessageDialog;
import org.dorvarix.jive2ch.gui.popup.PopupManager;
import org.dorvarix.jive2ch.util.Performance;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.jive2ch.worker.Launcher;
import org.dorvarix.jive2ch.worker.ResponseUpdateWorker;
import org.dorvarix.jive2ch.worker.Worker;

/**
 * スレッドの表示を行うコンポーネントです。
 * <p>
 * このコンポーネントは、対象またはページURLの変更、スレッドを継続取得や最新の状態への変更、
 * 表示の切替などのツールバーを表示し、表示領域のHTML表示コンポーネント、
 * およびその内部のポップアップの管理を行います。
 */
public class ThreadViewer extends J2Component {

	/**
	 * このクラス定義に対するロガーです。
	 */
	private static final Logger logger = Logger.getLogger(ThreadViewer.class.getName());

	/**
	 * レス取得スレッドを一定間隔でリロードするためのタイマーです。
	 */
	private static final Timer AUTORELOAD_TIMER =
			new Timer("AutoReload Timer", true);

	/**
	 * ビュー名です。
	 */
	private String name = null;

	/**
	 * スレッドのタイトルです。
	 */
	private String title = "";

	/**
	 * 表示対象のレスを示すポインタです。
	 */
	private Pointer pointer = Pointer.compile("1,50L");

	/**
	 * 親コンポーネントです。
	 */
	private final J2MultiPane parent;

	/**
	 * スレッドの表示領域です。
	 */
	private final ThreadBrowser browser;

	/**
	 * ツールバーです。
	 */
	public final Toolbar toolbar;

	/**
	 * レス取得中の場合に設定されるワーカースレッドです。
	 */
	private ResponseUpdateWorker worker = null;

	/**
	 * 表示領域内のポップアップを管理します。
	 */
	private final PopupManager popupManager;

	/* ----------------------------------------------------------------------- *
	 * コンストラクタ
	 * ----------------------------------------------------------------------- */
	/**
	 * 指定された親コンポーネントに対するスレッド表示レイヤーコンポーネントを構築します。
	 * @param pane 親コンポーネント
	 * @param parent レイヤーの親
	 */
	public ThreadViewer(final J2MultiPane pane, Composite parent) {
		super(parent, SWT.NONE);
		// The multi-pane is kept apart from the SWT parent composite; the Toolbar forwards its
		// toggle buttons to it, and getMultiPane returns it.
		this.parent = pane;

		// The toolbar is built before the browser, so the grid lays it out above the display area.
		setLayout(newGridLayout(1, 2, 2, false));
		this.toolbar = new Toolbar();

		// スレッドの表示領域です。
		this.browser = new ThreadBrowser(this, SWT.BORDER);
		this.browser.setExternalURLEnabled(false);
		this.browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		// The popup manager is bound to the browser before the base HTML is shown, and it is
		// closed again on every setThread, reload and destroy.
		this.popupManager = new PopupManager(this, browser);
		this.browser.showBaseHTML();

		// AUTORELOAD_TIMER is static and shared by every viewer, so the task must be cancelled
		// here or it would keep posting reloads for a disposed widget.
		this.addDisposeListener(new DisposeListener() {
			@Override public void widgetDisposed(DisposeEvent e) {
				toolbar.setAutoReload(false);
			}
		});

		// Title changes reported by the browser go through setTitle, so listeners on this viewer
		// receive them as their own "title" event.
		this.browser.addPropertyChangeListener(new PropertyChangeListener() {
			@Override public void propertyChange(PropertyChangeEvent evt) {
				if ( evt.getPropertyName().equals("title") ) {
					setTitle((String)evt.getNewValue());
				}
			}
		});

	}

	/* ----------------------------------------------------------------------- *
	 * コンポーネント表示関連です。
	 * ----------------------------------------------------------------------- */
	/**
	 * ビュー名を返します。
	 * @return ビュー名
	 */
	public String getViewName(){
		return this.name;
	}

	/**
	 * ビュー名を変更します。
	 * @param name ビュー名
	 */
	public void setViewName(String name){
		this.name = name;
	}

	/**
	 * スレッドのタイトルを返します。
	 * @return スレッドのタイトル
	 */
	public String getTitle(){
		return this.title;
	}

	/**
	 * スレッドのタイトルを変更します。
	 * @param title スレッドのタイトル
	 */
	public void setTitle(String title){
		Object oldValue = this.title;
		Object newValue = title;
		this.title = title;
		// Listeners receive the previous and the new title as the old and new values.
		firePropertyChange("title", oldValue, newValue);
	}

	/**
	 * 現在進行中の読み込み処理等の停止を試みます。
	 */
	public void stop(){
		// Only turns off auto-reload; a fetch that is already running keeps going until
		// cancelUpdate or the stop button ends it.
		this.toolbar.setAutoReload(false);
	}

	/**
	 * このコンポーネントを閉じる場合に呼び出してください。
	 */
	@Override
	public void destroy() {
		// Popups are closed before the component itself is torn down.
		this.popupManager.closeAll();
		super.destroy();
	}

	/**
	 * このコンポーネントが保持している親マルチペインオブジェクトを返します。
	 * @return マルチペイン
	 */
	public J2MultiPane getMultiPane(){
		return this.parent;
	}

	/* ----------------------------------------------------------------------- *
	 * コンポーネント表示関連です。
	 * ----------------------------------------------------------------------- */
	/**
	 * 現在このコンポーネントで表示されているスレッドを返します。
	 * @return スレッド
	 */
	public org.dorvarix.jive2ch.Thread getThread(){
		return this.browser.getThread();
	}

	/**
	 * スレッドを変更します。
	 * @param thread スレッド
	 * @throws IOException IOエラーが発生した場合
	 */
	public void setThread(org.dorvarix.jive2ch.Thread thread) throws IOException{
		// The old value has to be read before browser.setThread, because getThread reads it from
		// the browser.
		Object oldValue = getThread();
		Object newValue = thread;
		// Open popups refer to the responses of the previous thread, so they are closed first.
		this.popupManager.closeAll();
		this.browser.setThread(thread);
		// The Toolbar listens for this "thread" event to enable or disable its reload, favourite
		// and delete-log buttons.
		this.firePropertyChange("thread", oldValue, newValue);
	}

	/**
	 * 表示対象をポインターで変更します。
	 * @param ptr ポインター
	 */
	public void setPointer(Pointer ptr){
		this.pointer = ptr;
		// A new pointer only redraws the responses already loaded; nothing is fetched.
		reload(RefreshMode.REDRAW_ONLY);
	}

	/**
	 * 現在表示しているページのアドレスを返します。
	 * @return ページアドレス
	 */
	public String getPageURL(){
		org.dorvarix.jive2ch.Thread thread = getThread();
		// With no thread, the address is whatever page the embedded browser has loaded.
		if ( thread == null ) return this.browser.getBrowser().getUrl();
		return thread.getBrowserURI().toString();
	}

	/**
	 * NGワードなどの除外対象設定が変更された際に呼び出されるメソッドです。
	 */
	public void resetNGWord(){
		org.dorvarix.jive2ch.Thread thread = this.browser.getThread();
		// Only the NG flags are updated, the thread's own あぼ〜ん kept. The page is not redrawn
		// here.
		if ( thread != null ) {
			// The thread's local NG pointer is tested together with the global configuration for
			// each response.
			Pointer local = thread.getLocalNG();
			int total = thread.getResponseCount();
			for ( Response res : thread.getResponse() ) {
				// A response is NG when either test matches; the total response count is passed so
				// that the pointer can be checked against the whole thread. Example: 300 responses
				// gives contains(300, n) for each n.
				res.setNG(Config.getDefault().isNG(res) || local.contains(total, res.getNumber()));
			}
		}
	}

	/**
	 * 指定されたモードに従ってコンテンツを再表示します。
	 * @param mode リローディングモード
	 */
	public void reload(RefreshMode mode) {
		logger.finest("reload(" + mode + ")");

		// Must run first: if a worker is running, cancelUpdate clears the worker field and calls
		// reload(REDRAW_ONLY) itself, so that nested call finds no worker and this call then
		// carries on with the requested mode.
		cancelUpdate();

		this.popupManager.closeAll();
		org.dorvarix.jive2ch.Thread thread = this.browser.getThread();
		try {

			// With no thread selected, the page is emptied and no worker is started.
			if ( thread == null ){
				logger.finer("スレッドが選択されていません");
				this.browser.clearPage();
				return;
			}
			// Archived threads are never fetched from the server; every mode but a redraw is reduced
			// to a reload from the local cache.
			if ( thread.isArchived() && mode != RefreshMode.REDRAW_ONLY ) {
				mode = RefreshMode.LOCAL_RELOAD;
			}

			// The flags become the worker's local and remote arguments: LOCAL_RELOAD gives (true,
			// false), FORCE gives (false, true), and RESUME always gives remote true, with local
			// chosen by its branch below.
			boolean local = false;
			boolean remote = false;
			switch ( mode ) {

			// A redraw rebuilds the base HTML from responses already in memory, limited by the
			// pointer, and then scrolls to the last one shown. Example: if pickup returns
			// responses 251 to 300, the view jumps to 300. No worker is started, so the stop
			// button stays as it was.
			case REDRAW_ONLY:
				this.browser.showBaseHTML();
				List<Response> list = thread.getResponse();
				list = this.pointer.pickup(list);
				this.browser.addResponse(list);
				if ( list.size() > 0 ) {
					jump(list.get(list.size() - 1).getNumber());
				}
				logger.finer(mode + ": ページのHTMLを再描写しました");
				return;

			case LOCAL_RELOAD:
				this.browser.clearPage();
				// The thread's loaded responses are dropped, so the worker reads everything back
				// from the local cache.
				thread.uncharge();
				local = true;
				remote = false;
				logger.finer(mode + ": 全レスをクリアしました");
				break;

			case RESUME:
				if ( ! thread.isKidoku() ) {
					// スレッドが未読の場合はゼロから取得する
					this.browser.clearPage();
					// An unread thread is fetched from zero. Switching to FORCE makes the resume
					// flag false, but unlike the FORCE case the local cache is kept here.
					mode = RefreshMode.FORCE;
					local = false;
				}
				else if ( this.browser.getResponseCount() != 0
						&& thread.isCharged() ) {
					// スレッドが既読でレスが表示されている場合は
					// newマークのクリアのみを行う
					this.browser.clearNewMark();
					logger.finer(mode + ": 全Newマークをクリアしました");
					// The responses already shown stay; the worker only adds what it fetches from
					// the server.
					local = false;
				}
				else {
					this.browser.clearPage();
					thread.uncharge();
					// A read thread that shows nothing, or whose responses are not loaded, is
					// redrawn from the cache and then checked against the server.
					local = true;
				}
				remote = true;
				break;

			case FORCE:
				this.browser.clearPage();
				thread.deleteLocalCache();
				local = false;
				remote = true;
				break;

			}

			// --- ページ取得
			boolean resume = (mode == RefreshMode.RESUME);
			this.worker = new ResponseUpdateWorker(thread, resume, this.pointer, local, remote);
			// The worker's property events go to the application through GUI.wrapSWTInvoke.
			this.worker.addPropertyChangeListener(GUI.wrapSWTInvoke(this.app, PropertyChangeListener.class));
			// The Listener is bound to this worker instance, which lets its callbacks tell a stale
			// worker from the current one.
			this.worker.addListener(GUI.wrapSWTInvoke(new Listener(this.worker), Worker.Listener.class));
			Launcher.start(worker);
			// The stop button is disabled again by the Listener's done or error, and by
			// cancelUpdate.
			this.toolbar.stop.setEnabled(true);

		}
		catch ( IOException ex ) {
			// IOExceptions from uncharge, deleteLocalCache or the worker setup are all handed to
			// fatal.
			fatal(ex);
		}

	}

	/**
	 * 指定された URI の内容を表示します。スレッド URI が指定された場合
	 * スレッドを、通常のページの場合は通常の HTML ページとして表示する
	 * @param uri URI
	 * @throws IOException IOエラーが発生した場合
	 */
	public void show(URI uri) throws IOException {
		logger.finest("show(" + uri + ")");

		// Returns null both for an address that no Service claims and for one whose board is not
		// registered in the app.
		org.dorvarix.jive2ch.Thread thread = this.getThread(uri);
		if ( thread != null ) {
			logger.finer("スレッドを表示しています: " + uri + " -> " + thread);
			// Title changes of the thread itself, such as a real title replacing the placeholder,
			// are forwarded to setTitle.
			thread.addPropertyChangeListener(GUI.wrapSWTInvoke(new PropertyChangeListener(){
				@Override public void propertyChange(PropertyChangeEvent evt) {
					if ( evt.getPropertyName().equals("title") ){
						ThreadViewer.this.setTitle((String)evt.getNewValue());
					}
				}
			}, PropertyChangeListener.class));
			this.browser.setExternalURLEnabled(false);
			this.setThread(thread);
			// getThread(uri) has already stored the pointer taken from the address, so RESUME
			// fetches and shows with that range.
			this.reload(RefreshMode.RESUME);
		}
		else {
			logger.finer("一般ページを表示しています: " + uri);
			// Clearing the thread fires a "thread" event with null, which disables the thread-only
			// toolbar buttons before the page loads.
			this.setThread(null);
			this.browser.setExternalURL(uri.toString());
		}
	}

	/**
	 * 指定された URI がスレッドを指している場合は対応する
	 * スレッドを、そうでない場合 <code>null</code> を返します。
	 * @param uri URI
	 * @return 対応するスレッド
	 * @throws IOException IOエラーが発生した場合
	 */
	private org.dorvarix.jive2ch.Thread getThread(URI uri) throws IOException {
		// The Service is chosen from the address; no matching service means the address is not a
		// thread.
		Service svc = Service.getService(uri);
		if ( svc == null ) {
			return null;
		}

		// The range is read from the address as given, before it becomes the data URI.
		Pointer pointer = svc.getResponsePointer(uri);
		// The board URI and the file name are both derived from the data URI, not from the address
		// as typed.
		uri = svc.getDataURI(uri);
		URI boardUri = svc.getBoardURI(uri);
		String fileName = svc.getFileName(uri);
		if ( pointer == null ){
			// Without a range in the address, the same default as the field's initial value is
			// used.
			pointer = Pointer.compile("1,50L");
		}
		// Searches every category's boards for the first whose URI equals the derived board URI.
		for ( Category cat : app.getCategoryList() ) {
			for ( Board b : cat.getBoards() ) {
				if ( b.getURI().equals(boardUri) ){
					// The thread is created with the placeholder title "NONAME".
					org.dorvarix.jive2ch.Thread thread = svc.createThread(b, fileName, "NONAME", 1);
					// Only a file name that the service's file name parser takes gives a creation date.
					if ( thread.getCreated() == null ) return null;
					// Only kept here; show redraws with it once the new thread is set.
					this.pointer = pointer;
					return thread;
				}
			}
		}
		return null;
	}

	/**
	 * ワーカースレッドによるレス取得処理を中断します。
	 */
	private void cancelUpdate() {
		assert GUI.isEventDispatchThread();
		// The field is read once into a local, because the reload below and the Listener both
		// change this.worker.
		ResponseUpdateWorker worker = this.worker;
		if ( worker != null ) {
			// If the wait below is interrupted, the worker field and the stop button are left as
			// they were.
			worker.cancel();
			try {
				// Blocks the UI thread until the cancelled worker has ended. An interrupt simply
				// ends the wait.
				worker.getResult();
				// A cancelled download is rolled back out of the cache, so the thread and the page
				// are read from it again; the listener drops the worker's events still queued.
				this.worker = null;
				this.toolbar.stop.setEnabled(false);
				worker.getThread().charge();
				reload(RefreshMode.REDRAW_ONLY);
			}
			catch ( InterruptedException ex ) {
				// ignore
			}
			catch ( IOException ex ) {
				fatal(ex);
			}
		}
	}

	/**
	 * 指定された番号のレス位置までスクロールします。
	 * @param num 番号
	 */
	public void jump(int num){
		assert num >= 1;
		// Scrolls by setting the page's location hash to "num" followed by the number, so it
		// depends on the page having anchors named that way. Example: jump(120) sets the hash to
		// "num120".
		this.browser.execute("document.location.hash=\"num" + num + "\";");
	}

	/**
	 * ツールバーのお気に入りのポップを初期化します。
	 * @param menu ポップアップ
	 * @param thread 対象スレッド
	 */
	private void initFavouriteMenu(Menu menu, final org.dorvarix.jive2ch.Thread thread){

		// お気に入りボードごとに登録状態を示すチェック項目を作る
		for ( final Board b : this.app.favourite.getBoards() ) {
			// Every favourite board is used as a LocalBoard.
			final LocalBoard board = (LocalBoard)b;
			// The registration state is captured when the menu is built, and the menu is rebuilt
			// on each click of the favourite button, so a check item always toggles from the state
			// shown when it was opened.
			final boolean contains = board.contains(thread);

			MenuItem mi = new MenuItem(menu, SWT.CHECK);
			mi.setText(board.getName());
			mi.setSelection(contains);
			mi.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					if ( contains ) {
						board.removeThread(thread);
					}
					else {
						board.addThread(thread);
					}
				}
			});
		}
		// The separator is added only when at least one favourite board produced an item.
		if ( menu.getItemCount() > 0 ) {
			new MenuItem(menu, SWT.SEPARATOR);
		}

		// お気に入りクリエイターを開くボタン
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("お気に入りグループの作成");
		item.addSelectionListener(new SelectionAdapter(){
			@Override public void widgetSelected(SelectionEvent e) {
				// The last item opens the favourite-group creator on the application frame.
				getAppFrame().createFavourite();
			}
		});
	}

	/* ----------------------------------------------------------------------- *
	 * スレッド再表示モード用列挙型です。
	 * ----------------------------------------------------------------------- */
	/**
	 * スレッドの再表示モード用列挙です。スレッドの再表示時に使用し、
	 * どの程度の確認やキャッシュのクリアを行うかを表します。
	 */
	public enum RefreshMode {

		/** このモードでの再表示はHTMLの再表示のみを行います。 */
		REDRAW_ONLY,

		/** このモードでは表示している全てのレスをクリアし、ローカルキャッシュから再表示します。 */
		LOCAL_RELOAD,

		/** このモードでは未読状態によってキャッシュからの再表示か、未読レスのみの再取得を行います。 */
		RESUME,

		/** このモードでは表示している全てのレスをクリアし、ローカルキャッシュを削除してからサーバーから再取得します。 */
		FORCE,
	};

	/* ----------------------------------------------------------------------- *
	 * レス取得コントロールおよび表示用ツールバーです。
	 * ----------------------------------------------------------------------- */
	/**
	 * スレッド取得関連のツールバーです。
	 */
	public class Toolbar extends Composite {

		/** 中断ボタンです。 */
		private ToolItem stop = null;

		/** タイマータスクです。  */
		private AutoReload autoReloadTask = null;

		/** 自動リロードボタンです。  */
		private ToolItem autoReloadItem;

		/** 自動スクロールボタンです。 */
		private ToolItem autoScrollItem = null;

		/** 書き込み表示ボタンです。 */
		private ToolItem openEditing = null;

		/** ロールオーバーポップアップボタンです。 */
		private ToolItem rolloverPopup = null;

		/** あぼ〜んボタンです。 */
		private ToolItem ngWord = null;

		/** サムネイル表示ボタンです。 */
		private ToolItem thumb = null;

		/** プラグイン拡張ボタンです。 */
		private ToolItem pluginExpand = null;

		/**
		 * スレッド取得関連のツールバーを構築します。
		 */
		private Toolbar(){
			// The toolbar row belongs to the outer ThreadViewer, so it takes the first cell of the
			// viewer's grid.
			super(ThreadViewer.this, SWT.NONE);
			final Display display = this.getDisplay();

			// Two columns: the main toolbar fills the width, and a second toolbar holding the
			// plugin-expand button sits at the right.
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			this.setLayout(layout);
			this.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// ツールバー
			final ToolBar toolbar = new ToolBar(this, SWT.FLAT);
			toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

			// The drop-down menu for the reload button offers a local redraw and a reload that
			// discards the log.
			final Menu reloadPopup = new Menu(getShell(), SWT.POP_UP);
			MenuItem forceReload = new MenuItem(reloadPopup, SWT.PUSH);
			forceReload.setText("再表示");
			forceReload.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					reload(RefreshMode.LOCAL_RELOAD);
				}
			});
			MenuItem delLogReload = new MenuItem(reloadPopup, SWT.PUSH);
			delLogReload.setText("ログを破棄してリロード");
			delLogReload.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					reload(RefreshMode.FORCE);
				}
			});

			Image image = Resource.loadImage(display, "Page_refresh.png");
			final ToolItem reload = new ToolItem(toolbar, SWT.DROP_DOWN);
			reload.setImage(image);
			reload.setToolTipText("リロード");
			reload.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					// A click on the arrow opens the popup just below the button, converted to
					// display coordinates; a click on the button body resumes the fetch.
					if ( e.detail == SWT.ARROW ) {
						Rectangle bounds = reload.getBounds();
						Point point = toolbar.toDisplay(bounds.x, bounds.y + bounds.height);
						reloadPopup.setLocation(point);
						reloadPopup.setVisible(true);
					}
					else {
						reload(RefreshMode.RESUME);
					}
				}
			});

			// The stop button stays disabled until reload starts a worker.
			this.stop = new ToolItem(toolbar, SWT.PUSH);
			this.stop.setImage(Resource.loadImage(display, "Cancel.png"));
			this.stop.setToolTipText("処理中のリロードを中断します");
			this.stop.setEnabled(false);
			this.stop.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					cancelUpdate();
				}
			});

			new ToolItem(toolbar, SWT.SEPARATOR);

			this.autoReloadItem = new ToolItem(toolbar, SWT.CHECK);
			this.autoReloadItem.setImage(Resource.loadImage(display, "script_save.png"));
			this.autoReloadItem.setToolTipText("一定時間おきにリロードを行います");
			this.autoReloadItem.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					// The check state of the item decides whether a timer task is started or the
					// current one is cancelled.
					setAutoReload(autoReloadItem.getSelection());
				}
			});

			this.autoScrollItem = new ToolItem(toolbar, SWT.CHECK);
			this.autoScrollItem.setImage(Resource.loadImage(display, "Application_put.png"));
			this.autoScrollItem.setToolTipText("リロード時に新着レスへジャンプします");
			this.autoScrollItem.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					parent.setAutoScroll(autoScrollItem.getSelection());
				}
			});

			ToolItem filter = new ToolItem(toolbar, SWT.PUSH);
			filter.setImage(Resource.loadImage(display, "Cog_edit.png"));
			filter.setToolTipText("レスフィルタ");

			new ToolItem(toolbar, SWT.SEPARATOR);

			final Menu showAllPopup = new Menu(getShell(), SWT.POP_UP);
			// ptr and txt are parallel arrays: each label at index i selects the pointer at the
			// same index, and a null at the same index in both marks a separator. Example: i = 1
			// gives the item "最新50", which compiles "1,50L".
			String[] ptr = new String[]{
					"1,1L", "1,50L", "1,100L", "1,250L", "1,500L", "1,1000L",
					null,
					"1-5", "1-20", "1-50", "1-100", "1-500", "1-1000"};
			String[] txt = new String[]{
					"最新1", "最新50", "最新100", "最新250", "最新500", "最新1000",
					null,
					"5まで", "20まで", "50まで", "100まで", "500まで", "1000まで"};
			for ( int i = 0; i < ptr.length; i ++ ) {
				if ( ptr[i] == null ) {
					new MenuItem(showAllPopup, SWT.SEPARATOR);
				}
				else {
					MenuItem mi = new MenuItem(showAllPopup, SWT.PUSH);
					mi.setText(txt[i]);
					// The index is copied into a final local so the listener can read its pointer
					// string later.
					final int j = i;
					mi.addSelectionListener(new SelectionAdapter(){
						@Override public void widgetSelected(SelectionEvent e) {
							setPointer(Pointer.compile(ptr[j]));
						}
					});
				}
			}

			final ToolItem showAll = new ToolItem(toolbar, SWT.DROP_DOWN);
			showAll.setImage(Resource.loadImage(display, "Page_green.png"));
			showAll.setToolTipText("全て表示");
			showAll.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					if ( e.detail == SWT.ARROW ) {
						Rectangle bounds = showAll.getBounds();
						Point point = toolbar.toDisplay(bounds.x, bounds.y + bounds.height);
						showAllPopup.setLocation(point);
						showAllPopup.setVisible(true);
					}
					else {
						// A plain click on the button sets the pointer "1-" and redraws through
						// setPointer.
						setPointer(Pointer.compile("1-"));
					}
				}
			});

			final ToolItem favourite = new ToolItem(toolbar, SWT.DROP_DOWN);
			favourite.setImage(Resource.loadImage(display, "Star.png"));
			favourite.setToolTipText("このスレをお気に入りに登録します");
			favourite.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					// Without a thread there is nothing to register, so no menu is shown.
					if ( getThread() == null ) return;
					Menu menu = new Menu(getShell(), SWT.POP_UP);
					initFavouriteMenu(menu, getThread());
					Rectangle bounds = favourite.getBounds();
					Point point = toolbar.toDisplay(bounds.x, bounds.y + bounds.height);
					menu.setLocation(point);
					menu.setVisible(true);
				}
			});
			// Stays disabled until a "thread" event carries a non-null thread.
			favourite.setEnabled(false);

			ToolItem deleteLog = new ToolItem(toolbar, SWT.PUSH);
			deleteLog.setImage(GUI.ICON_TRASH);
			deleteLog.setToolTipText("このスレのログを削除します");
			deleteLog.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					if ( browser.getThread() != null ){
						// Only the local cache is deleted; the page is left as it is until the
						// next reload.
						browser.getThread().deleteLocalCache();
					}
				}
			});
			deleteLog.setEnabled(false);

			new ToolItem(toolbar, SWT.SEPARATOR);

			ToolItem newTab = new ToolItem(toolbar, SWT.PUSH);
			newTab.setImage(Resource.loadImage(display, "Tab_add.png"));
			newTab.setToolTipText("新しいタブを開きます");
			newTab.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					parent.openTab();
				}
			});

			this.openEditing = new ToolItem(toolbar, SWT.CHECK);
			this.openEditing.setImage(Resource.loadImage(display, "mail-message-new.png"));
			this.openEditing.setToolTipText("書き込みを表示します");
			this.openEditing.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					parent.setOpenEditing(openEditing.getSelection());
				}
			});

			new ToolItem(toolbar, SWT.SEPARATOR);

			this.ngWord = new ToolItem(toolbar, SWT.CHECK);
			this.ngWord.setImage(Resource.loadImage(display, "face-smile.png"));
			this.ngWord.setToolTipText("NGワードを含むスレをあぼ〜んします");
			this.ngWord.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					parent.setNGWord(ngWord.getSelection());
				}
			});

			this.rolloverPopup = new ToolItem(toolbar, SWT.CHECK);
			this.rolloverPopup.setImage(Resource.loadImage(display, "comment_add.png"));
			// The tooltip names the platform's label for the META key, the key that still opens
			// popups when rollover is turned off.
			this.rolloverPopup.setToolTipText("ロールオーバーポップアップを有効にします。無効にした場合は " +
					Platform.getPlatform().getKeyStrokeLabel(Platform.META) + " キーを押した場合のみポップアップします。");
			this.rolloverPopup.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					parent.setRolloverPopup(rolloverPopup.getSelection());
				}
			});

			this.thumb = new ToolItem(toolbar, SWT.CHECK);
			this.thumb.setImage(Resource.loadImage(display, "image.gif"));
			this.thumb.setToolTipText("レスに含まれている画像URLをサムネール表示します");
			this.thumb.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					parent.setThumbnailEnabled(thumb.getSelection());
				}
			});

			// The second toolbar takes the right-hand grid cell at its natural size.
			final ToolBar right = new ToolBar(this, SWT.NONE);
			right.setLayoutData(new GridData());

			this.pluginExpand = new ToolItem(right, SWT.CHECK);
			this.pluginExpand.setImage(GUI.ICON_PLUGIN_EXPAND);
			this.pluginExpand.addSelectionListener(new SelectionAdapter(){
				@Override public void widgetSelected(SelectionEvent e) {
					parent.setPluginExpand(pluginExpand.getSelection());
				}
			});

			// Reload starts disabled and is enabled only by the "thread" event below.
			reload.setEnabled(false);
			// SWT's Composite has no addPropertyChangeListener, so this registers on the outer
			// ThreadViewer and receives the events fired by setThread.
			addPropertyChangeListener(new PropertyChangeListener(){
				@Override public void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName().equals("thread")) {
						org.dorvarix.jive2ch.Thread thread =
								(org.dorvarix.jive2ch.Thread)e.getNewValue();
						reload.setEnabled(thread != null);
						favourite.setEnabled(thread != null);
						// The favourite check state is refreshed from app.favourite for every new
						// thread, null included.
						favourite.setSelection(app.favourite.isFavourite(thread));
						deleteLog.setEnabled(thread != null);
					}
				}
			});

		}

	    /**
	     * 自動リロードの有効設定を行います。
	     * @param autoReload true ならば有効
	     */
	    public void setAutoReload(boolean autoReload) {
	        logger.finer("setAutoReload(" + autoReload + ")");
	        // A cancelled TimerTask cannot be scheduled again, so the old task is cancelled and a
	        // new one is created on each enable.
	        if ( this.autoReloadTask != null ) {
	            this.autoReloadTask.cancel();
	        }
	        if ( autoReload ) {
	            this.autoReloadTask = new AutoReload();
	            // A zero delay gives the first reload at once, then one every 5000 ms.
	            AUTORELOAD_TIMER.scheduleAtFixedRate(this.autoReloadTask, 0, 5000);
	        }
	        // This method is also called from the dispose listener, when the item may already be
	        // disposed.
	        if ( ! this.autoReloadItem.isDisposed() ) {
	            this.autoReloadItem.setSelection(autoReload);
	        }
	    }

		/**
		 * 自動スクロールボタンの選択状態を設定します。
		 * @param selected 選択状態
		 */
		public void setAutoScrollButtonSelected(boolean selected){
			this.autoScrollItem.setSelection(selected);
		}

		/**
		 * 書き込みパネル表示状態を設定します。
		 * @param selected 選択状態
		 */
		public void setOpenEditingButtonSelected(boolean selected){
			this.openEditing.setSelection(selected);
		}

		/**
		 * ロールオーバーポップアップ状態を設定します。
		 * @param selected 選択状態
		 */
		public void setRolloverPopupButtonSelected(boolean selected){
			this.rolloverPopup.setSelection(selected);
			// The popup manager is updated along with the button, so the rollover setting takes
			// effect in the display area.
			popupManager.setRolloverPopup(selected);
		}

		/**
		 * NGワードボタンの選択状態を設定します。
		 * @param selected 選択状態
		 */
		public void setNGWordButtonSelected(boolean selected){
			this.ngWord.setSelection(selected);
			// The loaded responses are redrawn so the NG setting shows on the page.
			reload(RefreshMode.REDRAW_ONLY);
		}

		/**
		 * サムネイル表示ボタンの選択状態を設定します。
		 * @param selected 選択状態
		 */
		public void setThumbnailButtonSelected(boolean selected){
			this.thumb.setSelection(selected);
			// The loaded responses are redrawn so the thumbnail setting shows on the page.
			reload(RefreshMode.REDRAW_ONLY);
		}

		/**
		 * プラグイン拡張ボタンの選択状態を設定します。
		 * @param selected 選択状態
		 */
		public void setPluginExpandButtonSelected(boolean selected){
			this.pluginExpand.setSelection(selected);
		}

	}

	/* ----------------------------------------------------------------------- *
	 * レス取得イベントの処理を行うスレッドリスナです。
	 * ----------------------------------------------------------------------- */
	/**
	 * レス取得ワーカーからの通知を受けて表示を更新するリスナです。
	 */
	private class Listener extends J2WorkerListener<String,Integer> {

		/**
		 * 処理パフォーマンスインスタンスです。
		 */
		private final Performance pfm = Performance.start();

		/**
		 * リスナが関連づけられたワーカーです。
		 */
		private final ResponseUpdateWorker updateWorker;

		/**
		 * 指定されたワーカーを対象とするリスナを構築します。
		 * @param worker ワーカー
		 */
		public Listener(ResponseUpdateWorker worker) {
			this.updateWorker = worker;
		}

		/**
		 * 指定された HTML を表示します。
		 * @param value HTML
		 */
		@Override public void processing(List<String> value) {
			// A worker that was cancelled or replaced no longer equals the worker field, so its
			// queued events are ignored.
			if ( worker != this.updateWorker ) return;
			logger.finer("レスを表示しています...");
			// Each chunk is a pair: the HTML, and a number given as text that is parsed to an int
			// for addResponseHTML.
			ThreadViewer.this.browser.addResponseHTML(value.get(0), Integer.parseInt(value.get(1)));
		}

		/**
		 * 処理が完了した場合に呼び出されます。
		 */
		@Override public void done(Integer jump) {
			if ( worker != this.updateWorker ) return;
			toolbar.stop.setEnabled(false);
			// Clearing the field ends the fetch, so a later cancelUpdate has nothing to wait for.
			worker = null;

			// 自動スクロール
			if ( toolbar.autoScrollItem.getSelection() ) {
				assert jump >= 0 : jump;
				jump(jump);
			}

			// スレッドに既読マークをつける
			// The fetched thread is marked, though the page may show another one by now.
			this.updateWorker.getThread().setNew(false);

			pfm.mark("レス表示処理の完了");
		}

		/**
		 * 処理がエラーとなった場合に呼び出されます。
		 */
		@Override public void error(final Throwable ex) {
			// Stale workers are ignored here too; the current one is cleared before any dialog
			// opens.
			if ( worker != this.updateWorker ) return;
			toolbar.stop.setEnabled(false);
			worker = null;
			pfm.mark("レス表示処理の完了");

			// DAT 落ちの場合の処理
			if ( ex instanceof InvalidDatException ){
				org.dorvarix.jive2ch.Thread thread = this.updateWorker.getThread();

				MessageDialog dialog = new MessageDialog(ThreadViewer.this);
				dialog.setTitle("スレを取得できませんでした");
				dialog.setMessage("「" + thread.getTitle() + "」はDAT落ちしたっぽいです");
				dialog.setDescription(((InvalidDatException)ex).getDescription());
				dialog.setDescriptionVisible(true);
				dialog.open();
				return;
			}

			// あぼ〜んが発生してしまった場合の処理
			if ( ex instanceof AboneException ) {
				handleAbone();
				return;
			}

			// All other errors go to the base listener's handling.
			super.error(ex);
			return;
		}

		/**
		 * スレッドに存在したあぼ〜ん状態に対するハンドリングを行います。
		 */
		private void handleAbone(){
			// Nothing happens unless the user confirms the refetch.
			if ( ! J2Component.confirm("スレッドにあぼ〜んが発生したかDAT落ちしてしまったようです。\n再取得してみますか?", "再取得の確認")) {
				return;
			}

			try {
				org.dorvarix.jive2ch.Thread thread = this.updateWorker.getThread();
				thread.setArchived(true);
				// The thread is marked archived first, so any later reload of it stays local. The
				// page is cleared, and the same worker instance is then started again with its
				// original listeners to show the whole thread anew.
				ThreadViewer.this.browser.clearPage();
				// Setting the field back to this worker makes this listener current again, so the
				// events of the restarted run are applied.
				worker = this.updateWorker;
				Launcher.start(this.updateWorker);
			}
			catch ( IOException ex ){
				J2Component.fatal(ex);
			}

		}

	}

	/* ----------------------------------------------------------------------- *
	 * 自動リロード用のスレッドです。
	 * ----------------------------------------------------------------------- */
	/**
	 * 自動リロード用のタスクです。
	 */
	private class AutoReload extends TimerTask {

	    /**
	     * スレッドを再取得します。
	     */
	    @Override
	    public void run() {
	        // The timer thread must not touch widgets, and cancelUpdate asserts the event thread,
	        // so the RESUME reload is posted to the display with asyncExec.
	        getDisplay().asyncExec(new Runnable() {
	            @Override
	            public void run() {
	            	reload(RefreshMode.RESUME);
	            }
	        });
	    }

	}

}
