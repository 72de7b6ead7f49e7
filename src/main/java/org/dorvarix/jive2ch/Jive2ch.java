package org.dorvarix.jive2ch;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.eclipse.swt.widgets.Display;
import org.dorvarix.jive2ch.func.FavouriteCategory;
import org.dorvarix.jive2ch.func.LocalBoard;
import org.dorvarix.jive2ch.func.SkinManager;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.dorvarix.jive2ch.gui.Scrap;
import org.dorvarix.jive2ch.util.AADB;
import org.dorvarix.jive2ch.util.J2Formatter;
import org.dorvarix.jive2ch.worker.Launcher;

/**
 * Jive2ch アプリケーションの起動クラスです。
 */
public class Jive2ch implements PropertyChangeListener {

	/** 標準ログ出力 */
	private static final Logger logger = Logger.getLogger(Jive2ch.class.getName());

	/** アプリケーション名 */
	public static final String APP_NAME = "Jive2ch";

	/** アプリケーションバージョン */
	public static final String APP_VER;

	/** アプリケーションサブバージョン */
	public static final String APP_SUBVER;

	/** アプリケーションビルド */
	public static final String APP_BUILD;

	// このクラスのバージョン情報を解析。
	static {
		ResourceBundle res = ResourceBundle.getBundle("org.dorvarix.jive2ch.version");
		APP_VER    = res.getString("version");
		APP_SUBVER = res.getString("subversion");
		APP_BUILD  = res.getString("build");
	}

	/** デフォルトインスタンス */
	private static Jive2ch DEFAULT = null;

	// コンストラクタ //
	/**
	 * 指定されたリポジトリディレクトリに対してアプリケーションを構築します。
	 *
	 * @param dir リポジトリディレクトリ
	 * @throws IOException リポジトリの読み込みに失敗した場合
	 */
	public Jive2ch(File dir) throws IOException {
		// Only the first instance becomes the default. dispose clears it only when this instance
		// holds it.
		if(DEFAULT == null) DEFAULT = this;

		// リソースの構築
		this.repository = new Repository(dir);
		this.categories = repository.readCategories(this);

		// 各マネージャ構築
		this.skin  = repository.createSkinManager();
		this.aadb  = repository.createAADB();
		this.scrap = repository.createScrap();

		// カテゴリ構築
		this.appCategory  = new Category(this, "Jive2ch");
		this.appCategory.setCollapseIcon(GUI.ICON_APP16);
		this.appCategory.setExpandIcon(GUI.ICON_APP16);
		LocalBoard local = new LocalBoard(appCategory, "最近読み込んだスレッド", "recentread");
		local.setCascadeDelete(true);
		// These keys must match the lookups in getRecentReadBoard and getRecentWriteBoard.
		appCategory.addBoard("recentRead", local);
		local = new LocalBoard(appCategory, "最近書き込んだスレッド", "recentwrite");
		local.setCascadeDelete(true);
		appCategory.addBoard("recentWrite", local);
		this.favourite = new FavouriteCategory(this);

		// スキンの有効化
		SkinManager.setDefault(skin);
	}

	/**
	 * Jive2ch アプリケーションのデフォルトインスタンスを返します。このメソッドはサービスロケータとしての機能のみをサポートしており
	 * 複数の Jive2ch を起動しないアプリケーションの中だけで使用できます。
	 *
	 * @return デフォルトのインスタンス
	 */
	public static Jive2ch getDefault(){
		assert DEFAULT != null;
		return DEFAULT;
	}

	// ファサードメソッド //
	/**
	 * 指定されたファイルに対応する {@link Thread} のインスタンスを構築して返します。ファイルが
	 * このアプリケーションのいずれの板のディレクトリにも所属しない場合は null を返します。
	 *
	 * @param file ローカルファイル
	 * @return スレッド
	 * @throws IOException スレッドの構築に失敗した場合
	 * @throws NullPointerException file が null の場合
	 */
	public Thread getThreadByLocalFile(File file) throws IOException {

		// Canonical paths on both sides keep the prefix test below from being thrown off by "..",
		// "." or symbolic links.
		file = file.getCanonicalFile();

		// 各サービスのファイルエントリを順に検索
		for(Category cat : getCategoryList()){
			for(Board b : cat.getBoards()){
				File dir = b.getDirectory().getCanonicalFile();
				// The first board in getCategoryList order whose directory holds the file wins; the
				// separator keeps a directory from matching another whose name it begins.
				if(file.toString().startsWith(dir.toString() + File.separator)){
					Thread thread = b.getService().createThread(b, file.getName(), null, 0);
					thread.charge();
					return thread;
				}
			}
		}

		// スレッドに対応する板が存在しない場合は null を返す
		logger.fine("dat ファイルに対する掲示板が存在しません: "+file);
		return null;
	}

	/**
	 * スレッドまたは板の URI を解析して板を取得して返します。引数の URI に対応する板が存在しない場合は null を返します。
	 * このメソッドはカテゴリ順に板を検索しているため処理速度が低下する点に注意してください。
	 *
	 * @param uri URI
	 * @return 板
	 * @throws IOException {@link org.dorvarix.jive2ch.Board} の取得に失敗した場合
	 */
	public Board getBoardByURI(URI uri) throws IOException {
		for(Category cat : getCategoryList()){
			for(Board b : cat.getBoards()){
				URI rel = b.getURI().relativize(uri);
				// relativize returns uri unchanged, and so still absolute, when the board URI is
				// not a prefix of it. A relative result means uri lies under this board.
				if(!rel.isAbsolute()) return b;
			}
		}
		logger.fine("URI に対する掲示板が存在しません: "+uri);
		return null;
	}

	/**
	 * 最近読み込んだスレッドを含む擬似的なローカル板を返します。
	 *
	 * @return 最近読み込んだスレッドを含む擬似的なローカル板
	 */
	public LocalBoard getRecentReadBoard(){
		return appCategory.getBoard("recentRead");
	}

	/**
	 * 最近書き込んだスレッドを含む擬似的なローカル板を返します。
	 *
	 * @return 最近書き込んだスレッドを含む擬似的なローカル板
	 */
	public LocalBoard getRecentWriteBoard(){
		return appCategory.getBoard("recentWrite");
	}

	/**
	 * アプリケーションの終了に伴いすべてのリソースを解放します。このメソッドは構成情報と {@link Scrap} を保存し、
	 * {@link Repository} を終了します。
	 */
	public void dispose(){
		logger.finer("dispose()");

		// 設定情報の保存
		config.flush();

		// スクラップの保存
		scrap.flush();

		// リポジトリの終了
		repository.close();
		if(DEFAULT == this) DEFAULT = null;

		logger.fine("アプリケーションが終了しました");
	}

	// 表示設定 //
	/**
	 * このアプリケーションのフレームに表示されているカテゴリを一覧で返します。カテゴリは表示順に格納されています。
	 *
	 * @return カテゴリ
	 */
	public List<Category> getCategoryList(){
		List<Category> cat = new ArrayList<Category>();
		// The order is fixed: the application category, then favourites, then repository
		// categories. A new list is built on each call, so callers may change it freely.
		cat.add(appCategory);
		cat.add(favourite);
		cat.addAll(categories);
		return cat;
	}

	/**
	 * リポジトリ上に並んだカテゴリの順番を再読込します。単純に再読込をするだけで GUI への反映はされません。
	 *
	 * @throws IOException リポジトリの読み込みに失敗した場合
	 */
	public void reloadCategoryList() throws IOException {
		// Callers see the new order only through their next getCategoryList call.
		this.categories = repository.readCategories(this);
	}

	// 構成要素 //
	/** Jive2ch のアプリケーションリソース */
	public final Resource res = new Resource();

	/** 構成情報 */
	public final Config config = Config.getDefault();

	/** スクラップ定義 */
	public final Scrap scrap;

	/** リポジトリ */
	public final Repository repository;

	/** スキンマネージャー */
	public final SkinManager skin;

	/** AA 管理担当 */
	public final AADB aadb;

	/** リポジトリから読み込んだカテゴリ */
	private List<Category> categories;

	/** アプリケーション一般のイベントを通知するリスナー群 */
	private final PropertyChangeSupport propertyChange = new PropertyChangeSupport(this);

	/** アプリケーション自身の板を搭載するカテゴリです。 */
	public final Category appCategory;

	/**
	 * お気に入りスレッドを提供するカテゴリです。
	 */
	public final FavouriteCategory favourite;

	// PropertyChangeSupport //
	/**
	 * このアプリケーションの一般的なイベントを受け付けるリスナーを追加します。コンポーネントに直接関係するデリゲートは
	 * コンポーネントのリスナーを使用してください。
	 *
	 * @param l イベントリスナー
	 */
	public void addDispatchListener(PropertyChangeListener l){
		propertyChange.addPropertyChangeListener(l);
	}

	/**
	 * API で通知されたイベントをリスナーに配信します。
	 *
	 * @param e API イベント
	 * @see J2Bean#firePropertyChange(String, Object, Object)
	 */
	public void propertyChange(PropertyChangeEvent e){
		propertyChange.firePropertyChange(e);
	}

	// ライフサイクル管理 //
	/**
	 * GUI で起動します。
	 */
	public static void main(String[] args){

		// コマンドラインオプションの解析
		String repository = Platform.getPlatform().getDefaultRepository();
		Level level = Level.INFO;
		for(int i=0; i<args.length; i++){
			// A trailing --repository with no value falls through to the unknown-option branch and
			// exits.
			if(args[i].equals("--repository") && i + 1 < args.length){
				repository = args[++i];
			} else if(args[i].equals("--verbose")){
				level = Level.ALL;
			} else {
				System.err.println("ERROR: 不明なオプション: "+args[i]);
				System.exit(1);
			}
		}

		// ログのセットアップ
		Logger root = Logger.getLogger("");
		root.setLevel(level);
		// The existing root handlers are removed so each record prints once. The new handler's
		// level is set too, because ConsoleHandler would otherwise still filter below INFO.
		for(Handler h : root.getHandlers()) root.removeHandler(h);
		Handler h = new ConsoleHandler();
		h.setLevel(level);
		h.setFormatter(new J2Formatter());
		root.addHandler(h);

		// GUI システムに必要なリソースの読み込み
		Jive2ch app = null;
		try {
			Display.setAppName("Jive2ch");
			// The SWT display is created first. If this fails, SWT cannot show anything, so the
			// stack trace is shown with Swing instead. Catching Throwable also covers native
			// library load errors.
			Display.getDefault();
		} catch(Throwable ex){
			// ThreadDeath is rethrown so that stopping the thread still works.
			if(ex instanceof ThreadDeath) throw (ThreadDeath)ex;
			ex.printStackTrace();
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			JTextArea desc = new JTextArea();
			desc.setText(sw.toString());
			desc.setFont(desc.getFont().deriveFont(11f));
			desc.setEditable(false);
			desc.setTabSize(4);
			desc.setCaretPosition(0);
			JScrollPane scroll = new JScrollPane(desc);
			scroll.setPreferredSize(new Dimension(400, 150));
			systemFatal(scroll);
			// main returns without exiting; systemFatal exits once the dialog is dismissed.
			return;
		}

		// 起動処理の実行
		try {
			try {
				File dir = new File(repository).getCanonicalFile();
				app = new Jive2ch(dir);

				// GUI フレームの表示
				Jive2chFrame frame = new Jive2chFrame();
				Platform.getPlatform().setApplicationWindow(frame);
				frame.open();

			} catch(RepositoryLockException ex){
				J2Component.error("他の Jive2ch が実行中です", ex);
			} catch(Throwable ex){
				if(ex instanceof ThreadDeath) throw (ThreadDeath)ex;
				J2Component.fatal(ex);
			} finally {

				// アプリケーションに必要なリソースの終了処理
				if(app != null) app.dispose();
				Launcher.dispose();
			}

		// GUI エラーハンドリング
		} catch(Throwable ex){
			if(ex instanceof ThreadDeath) throw (ThreadDeath)ex;
			ex.printStackTrace();
			System.exit(1);
		}

		// 残存フレームの終了
		Frame[] frame = Frame.getFrames();
		for(int i=0; frame!=null && i<frame.length; i++){
			// Handed to the AWT thread without waiting: a frame that SWT disposes there itself (an
			// applet plug-in's) would drop a waiting request unrun.
			EventQueue.invokeLater(frame[i]::dispose);
		}
		logger.info("Jive2ch " + APP_VER + "." + APP_SUBVER + "_" + APP_BUILD + "を終了します");
		// The exit is explicit so the JVM ends even if non-daemon threads remain.
		System.exit(0);
	}

	/**
	 * 修復できないエラーでアプリケーションを終了します。
	 *
	 * @param msg エラーメッセージ
	 */
	private static void systemFatal(final Object msg){
		// The dialog runs on the Swing event thread, and the exit happens only after the user
		// closes it.
		SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				JOptionPane.showMessageDialog(null, msg, "Fatal Error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}
		});
	}

}
