/*
 * Builds the main window and carries out the actions that menus and toolbars call on it. The
 * window holds a toolbar, a favourite bar, a category tree, a thread list, a content pane and a
 * status line. A board choice goes through setBoard to the thread list and then to the listeners.
 * Changes from the content pane come back through propertyChange, which updates the status text,
 * fires the current-thread event and updates the toolbar URL. The constructor claims the GUI
 * event-dispatch flag and registers this frame as the system component, and open() releases both
 * and disposes the display. The draft being written is saved in exit() and loaded again during
 * construction.
 */
package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.Kakiko;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.event.Jive2chListener;
import org.dorvarix.jive2ch.event.Jive2chSupport;
import org.dorvarix.jive2ch.func.FavouriteCategory;
import org.dorvarix.jive2ch.func.LocalBoard;
import org.dorvarix.jive2ch.func.SkinManager;
import org.dorvarix.jive2ch.gui.dialog.AAPrefDialog;
import org.dorvarix.jive2ch.gui.dialog.AboutDialog;
import org.dorvarix.jive2ch.gui.dialog.BBSMenuUpdateDialog;
import org.dorvarix.jive2ch.gui.dialog.FavouriteDialog;
import org.dorvarix.jive2ch.gui.dialog.NextThreadSearchDialog;
import org.dorvarix.jive2ch.gui.dialog.TextEditDialog;
import org.dorvarix.jive2ch.gui.pref.PrefDialog;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.jive2ch.util.RollbackOutputStream;
import org.dorvarix.jive2ch.util.ThreadFilter;
import org.dorvarix.jive2ch.worker.BoardIconUpdateWorker;
import org.dorvarix.jive2ch.worker.Launcher;
import org.dorvarix.jive2ch.worker.Worker;

/**
 * Jive2ch の GUI を表す SWT フレームです。
 *
 */
public class Jive2chFrame extends J2Frame {
	private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger(Jive2chFrame.class.getName());
	
	private ToolPanel			toolbar			= null;
	private FavouriteBar		favourite		= null;
	private J2CategoryTree		categories		= null;
	private ThreadList			threads			= null;
	private J2MultiPane			content			= null;
	private Label				status			= null;
	/**
	 * The outer sash holds the category tree beside threadContentSash, and threadContentSash
	 * splits the thread list from the content pane; setThreadMaximized depends on this nesting.
	 */
	private SashForm			boardThreadSash	= null;
	private SashForm			threadContentSash	= null;

	/**
	 * Sends board and thread selection events to registered Jive2chListener instances; setBoard
	 * and propertyChange fire through it, and addJive2chListener and removeJive2chListener manage
	 * its subscribers.
	 */
	private Jive2chSupport		listener		= new Jive2chSupport(this);
	
	/**
	 * コンストラクタです。
	 * ウィンドウを構築し、一時保存された書き込み内容を読み込みます。
	 */
	public Jive2chFrame() {
		// With assertions enabled, this fails if another frame still holds the dispatch flag,
		// because open() of that frame has not yet cleared it in its finally block.
		assert( !GUI.isEventDispatchThread() );
		GUI.setEventDispatchThread(true);
		GUI.setSystemComponent(this);
		this.initialize();
		// Application-wide dispatch events use the same handler as the content pane, so a "status"
		// property from either source updates the status line.
		app.addDispatchListener(new PropertyChangeListener(){
			public void propertyChange(final PropertyChangeEvent evt) {
				Jive2chFrame.this.propertyChange(evt);
			}
		});
		
		File bbsmenu = app.repository.getBBSMenuFile();
		if( !bbsmenu.isFile() ) {
			// BBS メニューが存在しないならば強制更新
			GUI.schedule(new GUI.SWTTimerTask(){
				@Override
				public void asyncExec() {
					updateBBSMenu("BBSメニューの更新を行ってください");
				}}, 1L);
		}
		
		// 一時保存した書き込み内容の読み込み
		this.loadContribute();
	}

	/**
	 * このウィンドウにボードを設定します。
	 * @param board 設定するボード。もしくは null
	 */
	public void setBoard(Board board){
		// The thread list is switched before listeners are told of the selection, so a listener
		// that reads the list sees the new board; null is passed on unchanged to both.
		threads.setBoard(board);
		listener.fireBoardSelected(board);
	}

	/**
	 * このウィンドウにスレッドを設定します。
	 * @param thread 設定するスレッド。もしくは null
	 */
	public void setThread(org.dorvarix.jive2ch.Thread thread){
		try {
			// An I/O failure while showing the thread is reported as fatal instead of being thrown
			// to the caller.
			content.show(thread);
		} catch( IOException ex ) {
			fatal(ex);
		}
		// The content announces the thread it shows (threadSelected) as its current tab changes.
	}
	
	/**
	 * 現在のスレッド一覧にフィルタを適用します。
	 * @param filter 適用するフィルタ。 null を指定すると解除する。
	 */
	public void setThreadFilter(ThreadFilter filter) {
		this.threads.setFilter(filter);
	}
	
	/**
	 * ステータスラインに指定した文字列を表示します。
	 * @param status ステータスライン
	 */
	public void setStatus(String status){
		// SWT widgets may only be touched from the UI thread; when assertions are enabled, callers
		// on any other thread trip this check.
		assert( GUI.isEventDispatchThread() );
		this.status.setText(status);
	}

	/**
	 * 新しい画面領域にタブを開きます。
	 */
	public void openNewTab() {
		content.openTab();
	}
	
	/**
	 * BBS メニューの更新を行います。
	 * @param msg 詳細メッセージ
	 */
	public void updateBBSMenu(String msg) {
		// ダイアログを表示して BBS メニュー情報を取得する
		String url = app.res.getString("url.menu");
		File local = app.repository.getBBSMenuFile();
		BBSMenuUpdateDialog dialog = new BBSMenuUpdateDialog(this, url, local, msg);
		dialog.open();
		List<Category> categories = dialog.getCategoryList();
		// A null list from the dialog ends the update here, so the current categories and board
		// icons are left as they were.
		if( categories == null ) {
			return;
		}
		
		// BBS メニューの内容をリロードする
		try {
			// The category list is reloaded before the tree is redrawn, so the tree shows the new
			// data; if the reload fails, the method returns before the tree and the icons are
			// touched.
			app.reloadCategoryList();
		} catch( IOException ex ) {
			fatal(ex);
			return;
		}
		this.categories.updateCategories();
		
		// アイコンの更新を行う
		BoardIconUpdateWorker worker = new BoardIconUpdateWorker(app.getCategoryList(), true);
		// The adapter is wrapped by GUI.wrapSWTInvoke against the Worker.Listener interface before
		// it is registered, and each batch of boards reported as progress has its icon reset.
		worker.addListener(GUI.wrapSWTInvoke(new Worker.Adapter<Board, Object>(){
			@Override
			public void processing(List<Board> value) {
				for( Board b : value ) {
					b.resetIcon();
				}}}, Worker.Listener.class));
		Launcher.start(worker);
	}
	
	/**
	 * 書き込み中の内容を一時保存します。
	 */
	public void saveContribute(){
		// Takes the current draft from the content pane's contribute area and writes it with
		// XMLEncoder to the same file that loadContribute reads back.
		Kakiko kakiko = content.contribute.getKakiko();
		OutputStream out = null;
		try {
			// The file is written through RollbackOutputStream; the finally block passes out to
			// IO.close on the success path and on the failure path.
			out = new RollbackOutputStream(app.repository.kakikomiKariHozon);
			XMLEncoder encoder = new XMLEncoder(out);
			encoder.writeObject(kakiko);
			// XMLEncoder.close writes the closing XML and closes out, so on success the finally
			// block receives a stream that is already closed.
			encoder.close();
		} catch( IOException ex ) {
			fatal(ex);
		} finally {
			IO.close(out);
		}
	}
	
	/**
	 * 一時保存した書き込み内容を読み込みます。
	 */
	public void loadContribute() {
		InputStream in = null;
		// A missing draft file is the normal state when nothing was saved, so only a
		// FileNotFoundException is silently ignored; every other failure is fatal.
		try {
			in = new FileInputStream(app.repository.kakikomiKariHozon);
			XMLDecoder decoder = new XMLDecoder(in);
			// The file must hold the Kakiko that saveContribute wrote; any other type fails the
			// cast and reaches the generic catch, which reports it as fatal.
			Kakiko kakiko = (Kakiko)decoder.readObject();
			content.contribute.setKakiko(kakiko);
		} catch( FileNotFoundException ex ) {
			// 正常
		} catch( Exception ex ) {
			fatal(ex);
		} finally {
			IO.close(in);
		}
	}
	
	/**
	 * 書き込みログの内容を開きます。
	 */
	public void openContributeLog() {
		// 書き込みログのファイルを読み込んでダイアログで表示
		File file = app.repository.kakikomiFile;
		TextEditDialog dialog = new TextEditDialog(this);
		dialog.setTitle("書き込みログ");
		try {
			// open is called after load inside the same try, so if loading fails, the error is
			// reported as fatal and the dialog never opens.
			dialog.load(file);
			dialog.open();
		} catch( IOException ex ) {
			fatal(ex);
		}
	}

	/**
	 * 選択中のスレッドをファイル保存します。
	 * @param dat <code>true</code> ならば DAT ファイル形式、 <code>false</code> ならば HTML 形式でファイル保存する
	 */
	public void saveCurrentThread(boolean dat) {
		// アクティブなタブを取得
		org.dorvarix.jive2ch.Thread thread = content.getSelectedThread();
		if( thread == null ){
			logger.finer("スレッドが選択されていません");
			return;
		}
		
		// ファイルダイアログを表示
		FileDialog dialog = new FileDialog(this.getShell(), SWT.SAVE);
		File dir = app.config.getExportDirectory();
		dialog.setFilterPath(dir.getAbsolutePath());
		// A DAT export suggests the name of the thread's own entity file; an HTML export suggests
		// the title plus ".html", so a title "Foo" becomes "Foo.html".
		if( dat ){
			dialog.setFileName(thread.getEntityFile().getName());
			dialog.setFilterExtensions(new String[]{"*.dat"});
		} else {
			dialog.setFileName(thread.getTitle()+".html");
			dialog.setFilterExtensions(new String[]{"*.html;*.htm"});
		}
		// With overwrite set to true, SWT asks the user before an existing file is replaced, so
		// the writes below do not check for one again.
		dialog.setOverwrite(true);
		String file = dialog.open();
		// A null result means the dialog was cancelled; nothing is written and the export
		// directory stays unchanged.
		if( file == null ){
			return;
		}
		
		// エクスポートパスを保存
		app.config.setExportDirectory(new File(file).getParentFile());
		
		Writer out = null;
		try {
			if( dat ){
				// A DAT export copies the stored entity file to the chosen path and never opens
				// out, so the finally block closes null.
				IO.copy(thread.getEntityFile(), new File(file));
			} else {
				// An HTML export renders the whole thread (Pointer.ALL) with the default skin;
				// FileWriter encodes the text in the platform default charset.
				Map<String, String> param = new HashMap<String, String>();
				param.put("export", "export");
				SkinManager sm = SkinManager.getDefault();
				out = new FileWriter(file);
				sm.convert(out, thread, param, Pointer.ALL);
				logger.fine("HTMLファイルをエクスポートしました: "+file);
			}
		} catch( IOException ex ){
			fatal(ex);
		} finally {
			IO.close(out);
		}			
	}
	
	/**
	 * オフラインモードかどうかを返します。
	 * @return オフラインモードの場合は <code>true</code>
	 */
	public boolean isOffline() {
		return app.config.isOfflineMode();
	}
	
	/**
	 * オフラインモードの設定を行います。
	 * @param offline オフラインモードの場合は <code>true</code>
	 */
	public void setOffline(boolean offline) {
		// The stored setting and the toolbar are both updated, so the toolbar shows the mode now
		// in force.
		app.config.setOfflineMode(offline);
		this.toolbar.setOffline(offline);
	}
	
	/**
	 * スレッド一覧を再読み込みします。
	 */
	public void refreshThreads() {
		threads.reload(false, true);
	}
	
	/**
	 * スレッド表示内容を最新に更新します。
	 * @param force 全再読み込みを行う場合は <code>true</code>
	 */
	public void refreshThreadContent(boolean force){
		if( !force ){
			// This refreshes the content pane as a whole; the private refresh below instead
			// reloads every open viewer with the given mode.
			content.refresh(ThreadViewer.RefreshMode.RESUME);
		} else {
			content.refresh(ThreadViewer.RefreshMode.FORCE);
		}
	}
	
	/**
	 * ブラウザを表示します。
	 */
	public void showBrowser(){
		String url = this.toolbar.getURL();
		// An address bar that is blank or holds only spaces opens "about:blank" instead of passing
		// an empty string on.
		if( url.trim().length() == 0 ){
			url = "about:blank";
		}
		this.showBrowser(url);
	}
	
	/**
	 * ブラウザを表示します。
	 * @param url 表示する URL
	 */
	public void showBrowser(String url){
		// Platform によるブラウザ起動
		if( Platform.getPlatform().openURL(url) ){
			// If the platform helper handles the URL, nothing else runs. Otherwise the method
			// tries, in order, the SWT program for html, java.awt.Desktop by reflection and
			// rundll32 on Windows, and finally shows an error message.
			return;
		}
		
		// SWT によるブラウザ起動
		Program program = Program.findProgram("html");
		// Program.findProgram returns the program registered for the "html" extension, or null
		// when there is none.
		if( program != null ){
			program.execute(url);
			logger.finer("URLを起動しました: "+url+" ("+program.getName()+")");
			return;
		}
		
		// java.awt.Desktop によるブラウザ起動
		try {
			// Reflection avoids any compile-time reference to java.awt.Desktop. A missing class,
			// an unsupported action or a bad URI from URI.create is caught below, and the next
			// strategy is tried.
			Class<?> clazz = Class.forName("java.awt.Desktop");
			Object desktop = clazz.getMethod("getDesktop").invoke(null);
			Method method = clazz.getMethod("browse", new Class<?>[]{URI.class});
			method.invoke(desktop, URI.create(url));
			return;
		} catch( Exception ex ){
			// 通常利用上は無視するようにする
			logger.fine("JSE 6 Desktop は使用できません: "+ex);
		}
		
		// OS 依存のブラウザ起動
		if( Platform.getPlatform().getOS() == Platform.OS.WINDOWS ){
			try {
				// Passes the URL to url.dll's FileProtocolHandler through rundll32; only a failure
				// to start the process is reported, and the method returns in both cases.
				Runtime.getRuntime().exec(new String[] {
						"rundll32.exe",
						"url.dll,FileProtocolHandler",
						url});
			} catch( IOException ex ){
				fatal(ex);
			}
			return;
		}
		
		// Reached only on systems other than Windows, after every earlier strategy has declined or
		// failed.
		this.error("ブラウザを起動できませんでした");
	}

	/**
	 * クリップボード内の URL を開きます。
	 */
	public void openClipboardURL(){
		// A Clipboard holds a native resource, so it is disposed in the finally block even when
		// the cast fails.
		Clipboard clipboard = new Clipboard(this.getShell().getDisplay());
		try {
			// getContents returns null when the clipboard holds no text, and that value is passed
			// to show as the URL.
			String str = (String)clipboard.getContents(TextTransfer.getInstance());
			this.show(str, null);
		} catch( ClassCastException ex ){
			fatal(ex);
		} finally {
			clipboard.dispose();
		}
	}
	
	/**
	 * 指定したターゲットに新しい URL を開きます。
	 * @param url 表示するURL
	 * @param target 表示先のターゲット
	 */
	public void show(String url, String target){
		logger.finest("show("+url+","+target+")");
		try {
			content.show(new URI(url), target);
		} catch( URISyntaxException ex ) {
			error("URLが不正です\n"+url);
		} catch( Exception ex ){
			fatal(ex);
		}
	}
	
	/**
	 * 現在選択中の文字列を ID またはレス番号とみなしてポップアップ表示します。
	 */
	public void popupSelectedResNumber(){
		logger.warning("まだ実装されていません");
	}
	
	/**
	 * スキンを設定します。
	 * @param name スキンの名前
	 */
	public void setSkin(String name){
		app.config.setSkinName(name);
		// The page itself, with the skin's head, is built anew as for a font size change.
		refresh(ThreadViewer.RefreshMode.REDRAW_ONLY);
	}

	/**
	 * スレッドビューアーの文字サイズを変更します。
	 * @param size 文字サイズ
	 */
	public void setThreadFontSize(GUI.FontSize size){
		// The size is stored before the redraw, so the new setting is in place when every open
		// viewer is rebuilt with REDRAW_ONLY.
		app.config.setThreadFontSize(size);
		refresh(ThreadViewer.RefreshMode.REDRAW_ONLY);
	}

	/**
	 * ウィンドウの文字サイズを変更します。
	 * @param size 文字サイズ
	 */
	public void setWindowFontSize(GUI.FontSize size){
		app.config.setWindowFontSize(size);
		// Applied to the whole shell; initialize calls this with the saved size, so startup and
		// later changes take the same path.
		GUI.setFontSize(this.getShell(), size);
	}

	/**
	 * スレッドビューアーを最大化します。
	 * @param maximized スレッドビューアーを最大化する場合は <code>true</code>。
	 */
	public void setThreadMaximized(boolean maximized){
		logger.finest("setThreadMaximized("+maximized+")");
		// Maximizing works in two levels: the outer sash shows only the inner sash, and the inner
		// sash shows only the content pane, which hides the category tree and the thread list.
		// Passing null to both sashes brings all three back.
		if( maximized ){
			this.boardThreadSash.setMaximizedControl(threadContentSash);
			this.threadContentSash.setMaximizedControl(this.content);
		} else {
			this.boardThreadSash.setMaximizedControl(null);
			this.threadContentSash.setMaximizedControl(null);
		}
	}
	
	/**
	 * 表示しているスレッド内を検索します。
	 */
	public void searchThreadContent(){
		logger.warning("まだ実装されていません");
	}
	
	/**
	 * スレッド一覧内を検索します。
	 */
	public void searchThreads(){
		// Thread-list search uses the toolbar's search field, so this method only moves the focus
		// there.
		toolbar.focusSearch();
	}
	
	/**
	 * スレッドログ内を検索します。
	 */
	public void searchThreadLog(){
		logger.warning("まだ実装されていません");
	}
	
	/**
	 * 1 つ前後のスレッドを検索します。
	 */
	public void searchNextThread(){
		org.dorvarix.jive2ch.Thread thread = content.getSelectedThread();
		if( thread == null ){
			logger.fine("スレッドが選択されていません");
			return;
		}
		NextThreadSearchDialog dialog = new NextThreadSearchDialog(this, thread);
		dialog.open();
		org.dorvarix.jive2ch.Thread next = dialog.getSelectedNextThread();
		// If the dialog picks no thread, the current view stays as it is; otherwise the chosen
		// thread opens through setThread, and the content pane then announces the selection.
		if( next != null ){
			this.setThread(next);
		}
	}
	
	/**
	 * スレッド一覧をソートします。
	 */
	public void sortThreadList(){
		threads.sort();
	}
	
	/**
	 * お気に入りの新規作成を行います。
	 */
	public void createFavourite(){
		FavouriteDialog dialog = new FavouriteDialog(this, app.favourite.getDirectory());
		dialog.open();
		String name = dialog.getNewName();
		if( name == null ){
			return;
		}
		
		// お気に入り掲示板の作成
		LocalBoard board = app.favourite.createGroup(name);
		// The tree is updated with the new group before setBoard selects it and fires
		// boardSelected.
		this.categories.updateFavourite(board);
		this.setBoard(board);
	}
	
	/**
	 * 現在選択されているお気に入り掲示板を削除します。
	 */
	public void removeFavourite(){
		Board b = this.categories.getSelectedBoard();
		// Only boards under a FavouriteCategory can be removed; with no selection or any other
		// board, nothing happens. The cast below expects such boards to be LocalBoard instances,
		// which is what createGroup returns.
		if( b == null || !(b.getCategory() instanceof FavouriteCategory) ){
			return;
		}
		FavouriteCategory category = (FavouriteCategory)b.getCategory();
		LocalBoard board = (LocalBoard)b;
		try {
			category.removeGroup(board);
			// The tree is refreshed only after removeGroup succeeds; an I/O failure skips the
			// refresh and is reported as fatal.
			this.categories.updateFavourite(null);
		} catch( IOException ex ){
			fatal(ex);
		}
	}
	
	/**
	 * お気に入りタブに指定した掲示板を追加します。
	 * @param board ブックマークする掲示板
	 */
	public void addFavourite(Board board){
		favourite.addBoard(board);
	}
	
	/**
	 * AA 変換設定を表示します。
	 */
	public void prefAA(){
		AAPrefDialog dialog = new AAPrefDialog(this, app.aadb);
		dialog.open();
	}
	
	/**
	 * 設定情報を表示します。
	 */
	public void showPreference(){
		PrefDialog dialog = new PrefDialog(this);
		dialog.open();
	}
	
	/**
	 * Jive2ch について の情報を表示します。
	 */
	public void showAbout(){
		J2Dialog dialog = new AboutDialog(this);
		dialog.open(false);
	}

	/**
	 * プロパティの変更を通知します。
	 * @param e イベント情報
	 */
	private void propertyChange(PropertyChangeEvent e) {
		// Events arrive from both the application dispatch listener and the content pane; status
		// updates are dropped once the label has been disposed.
		if( !status.isDisposed() && e.getPropertyName().equals("status")) {
			this.setStatus((String)e.getNewValue());
		}
		// Only the content pane's "currentThread" change fires threadSelected, and this is the
		// path by which setThread's selection reaches the listeners.
		if( e.getSource() instanceof J2MultiPane && e.getPropertyName().equals("currentThread") ){
			listener.fireThreadSelected((org.dorvarix.jive2ch.Thread)e.getNewValue());
		}
		if( e.getSource() instanceof J2MultiPane && e.getPropertyName().equals("showingURL") ){
			String url = (String)e.getNewValue();
			// A null URL clears the toolbar address field with an empty string instead of passing
			// null on.
			if( url != null ){
				this.toolbar.setURL(url);
			} else {
				this.toolbar.setURL("");
			}
		}
	}

	/**
	 * オブジェクトを表示します。
	 */
	@Override
	public final void open() {
		// The display is taken before super.open() because the finally block must dispose it after
		// the window has been closed.
		Display display = this.getDisplay();
		try {
			super.open();
		} catch( Throwable ex ) {
			// ThreadDeath is rethrown so that stopping the thread is not treated as a fatal error;
			// every other Throwable is reported through fatal.
			if( ex instanceof ThreadDeath ) {
				throw (ThreadDeath)ex;
			}
			fatal(ex);
		} finally {
			// Cleanup always runs. It closes the window, disposes the display and clears the
			// system component and the dispatch flag, which is the state the constructor's
			// assertion expects for the next frame.
			super.close();
			display.dispose();
			display = null;
			GUI.setSystemComponent(null);
			GUI.setEventDispatchThread(false);
		}
	}

    /**
     * アプリケーションを終了します。
     */
    public void exit() {
    	// 書き込み中の内容を一時保存
    	if( !this.isDisposed() ){
    		// Skipped when the frame is already disposed, because the draft is read from the
    		// widgets of the content pane.
    		this.saveContribute();
    	}

		this.close();
    }
    
    /**
     * jive2ch イベントリスナーを追加します。
     * @param l jive2ch イベントリスナー
     */
    public void addJive2chListener(Jive2chListener l){
    	listener.addJive2chListener(l);
    }
    
    /**
     * jive2ch イベントリスナーを削除します。
     * @param l jive2ch イベントリスナー
     */
    public void removeJive2chListener(Jive2chListener l){
    	listener.removeJive2chListener(l);
    }

    /**
	 * アプリケーションのウィンドウを初期化します。
	 */
	private void initialize() {
		// ウィンドウの設定を反映
		this.setIcon(GUI.ICON_APP);
		this.setTitle("Jive2ch");
		
		// メニューバーの構成
		new MenuBar(this.getShell(), this);

		// ツールバー
		toolbar = new ToolPanel(this);
		toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		// お気に入りタブ
		favourite = new FavouriteBar(this);
		favourite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// 掲示板一覧・スレッド一覧・コンテンツのレイアウト
		boardThreadSash = new SashForm(this, SWT.HORIZONTAL | SWT.SMOOTH);
		// In a HORIZONTAL SashForm the children sit side by side, so the category tree is on the
		// left; the VERTICAL inner sash puts the thread list above the content pane.
		boardThreadSash.setSashWidth(3);
		boardThreadSash.setLayoutData(new GridData(GridData.FILL_BOTH));
		
			// 掲示板一覧
			categories = new J2CategoryTree(boardThreadSash);
			categories.setLayoutData(new GridData(GridData.FILL_BOTH));
			
			// スレッド一覧・コンテンツのレイアウト
			threadContentSash = new SashForm(boardThreadSash, SWT.VERTICAL);
			threadContentSash.SASH_WIDTH = 5;
			threadContentSash.setLayoutData(new GridData(GridData.FILL_BOTH));
			
				// スレッド一覧
				threads = new ThreadList(threadContentSash);
				threads.setLayoutData(new GridData(GridData.FILL_BOTH));
				
				// コンテントビューアー
				content = new J2MultiPane(threadContentSash);
				content.setLayoutData(new GridData(GridData.FILL_BOTH));
				// The content pane reports "status", "currentThread" and "showingURL" changes to
				// the same handler that app dispatch events use.
				content.addPropertyChangeListener(new PropertyChangeListener(){
					public void propertyChange(PropertyChangeEvent e) {
						Jive2chFrame.this.propertyChange(e);
					} });

		// ステータスバーの設定
		Composite statusBar = new Composite(this, SWT.NONE);
		statusBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
			// ステータスバーのレイアウトの設定
			GridLayout l2 = new GridLayout(2, false);
			// With every margin and the vertical spacing at zero, the status bar sits flush with
			// its area, with 4 px between columns.
			l2.horizontalSpacing = 4;
			l2.verticalSpacing = 0;
			l2.marginRight = 0;
			l2.marginLeft = 0;
			l2.marginTop = 0;
			l2.marginBottom = 0;
			l2.marginWidth = 0;
			l2.marginHeight = 0;
			statusBar.setLayout(l2);
			
			// ステータスバーの設定
			this.status = new Label(statusBar, SWT.BORDER);
			status.setText("");
			status.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Called only after every widget exists, so the saved window font size is applied to the
		// finished shell.
		this.setWindowFontSize(app.config.getWindowFontSize());

		// ウィンドウの設定を反映
		this.getShell().setSize(800, 480);
		
		// セパレータの割合を設定
		boardThreadSash.setWeights(new int[]{160, 640});
		// Weights are proportions. 160:640 gives the category tree about one fifth of the width
		// (about 160 px of the initial 800), and 140:340 gives the thread list about 29% of the
		// inner height.
		threadContentSash.setWeights(new int[]{140, 340});

		// 終了処理: J2Window's own close would dispose the shell before exit() saves the draft, so
		// exit() alone closes the frame.
		this.setDefaultClose(false);
		this.getShell().addShellListener(new ShellAdapter(){
			public void shellClosed(ShellEvent e) {
				Jive2chFrame.this.exit();
			} } );

		// リサイズ調整
		new GUI.ResizeWeight(boardThreadSash, 0.0, 1.0);
		new GUI.ResizeWeight(threadContentSash, 0.3, 1.0);
	}

	/**
	 * 全てのタブのスレッド表示内容を更新します。
	 * @param mode 更新モード
	 */
	private void refresh(ThreadViewer.RefreshMode mode){
		// Every viewer is reloaded, not only the selected tab, so skin and font changes reach
		// every open tab.
		for( ThreadViewer viewer : content.getAllViewer() ) viewer.reload(mode);
	}
	
}
