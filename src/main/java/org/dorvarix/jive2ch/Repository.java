/*
 * Manages a data directory on disk. The constructor creates the directory with a default logging
 * file when it is absent, applies that logging setup, takes an exclusive lock on a lock file,
 * installs a cookie handler and starts a daemon timer that reloads logging whenever the file's
 * modification time changes. Every path is resolved against the directory through getFile, and the
 * create and get methods hand out streams, files and helper objects rooted there. close stops the
 * timer, releases the lock and deletes the lock file.
 */
package org.dorvarix.jive2ch;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.client.SessionManager;
import org.dorvarix.jive2ch.func.SkinManager;
import org.dorvarix.jive2ch.gui.Scrap;
import org.dorvarix.jive2ch.util.AADB;
import org.dorvarix.jive2ch.util.Debug;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.J2Formatter;
import org.dorvarix.jive2ch.util.RollbackOutputStream;

/**
 * スクラップやサービスなどのリポジトリを管理するクラスである。
 */
public class Repository {
	
	/**
	 * このクラスのロガーです。
	 */
	private static final Logger logger = Logger.getLogger(Repository.class.getName());

	/**
	 * ログ設定ファイル名
	 */
	private static final String LOGGING_FILE = "logging.properties";
	/**
	 * Held open with an exclusive lock for the life of the instance; close deletes it.
	 */
	private static final String	LOCK_FILE = ".lock";
	/**
	 * A nested path under the directory, which getFile accepts like a plain name.
	 */
	private static final String BBSMENU_FILE = "cache" + File.separator + "bbsmenu.html";

	private final File dir;
	private final FileChannel lock;
	/**
	 * The second argument makes this a daemon timer, so it does not keep the JVM running; it is
	 * cancelled in close and when the lock cannot be taken.
	 */
	private final Timer logSettingWatchdog = new Timer("LogSettingWatchdog", true);

	// filesys
	public final File localTemplateFile;
	public final File kakikomiFile;
	public final File kakikomiKariHozon;
	public final File ngWordFile;
	public final File favouriteFile;

	/**
	 * このリポジトリを扱う新しいインスタンスを生成します。
	 * 
	 * @param dir リポジトリのディレクトリ
	 * @throws IOException 
	 */
	public Repository(File dir) throws IOException {
		// Assigned first because init, setupLogging and getFile all resolve paths against it.
		this.dir = dir;

		// JIVEデータディレクトリの初期化チェック
		if(!dir.exists()) {
			// Only a missing directory is initialised. An existing directory without a logging
			// file keeps the JVM's default logging, since setupLogging ignores
			// FileNotFoundException.
			init();
		}

		// JIVEデータディレクトリが構築できたらログの出力先を再設定
		setupLogging();

		logger.info("Jive2ch " + Jive2ch.APP_VER + '.' + Jive2ch.APP_SUBVER + " (build " + Jive2ch.APP_BUILD + ") を起動しています...");
		logger.finer("システムプロパティ\n" + Debug.getDiagnostic());
		
		// .lockファイルのロック開始、ファイルと結び付いたチャンネルはフィールドに保持
		File lock = getFile(LOCK_FILE);
		// FileOutputStream creates or truncates the lock file; the channel is kept so the lock
		// lasts until close.
		this.lock = new FileOutputStream(lock).getChannel();
		// tryLock returns null when another program holds the lock, so startup stops here, with
		// the channel and the watchdog timer released.
		if(this.lock.tryLock() == null) {
			this.lock.close();
			logSettingWatchdog.cancel();
			throw new RepositoryLockException();
		}

		// クッキーマネージャの設定
		SessionManager manager = new SessionManager(getFile("cookie"));
		// CookieHandler.setDefault replaces the process-wide handler, so the later call at the end
		// of the constructor, backed by cookie.txt, is the one left in effect.
		CookieHandler.setDefault(manager);

		// ロギング設定の自動更新タイマー起動
		logSettingWatchdog.scheduleAtFixedRate(new TimerTask(){
			private final File file = getFile(LOGGING_FILE);
			// The baseline is taken right after setupLogging has already read the file, so only
			// later edits trigger a reload.
			private long lastModified = file.lastModified();
			@Override public void run() {
				// Polled every 3000 ms after a first delay of 3000 ms. lastModified reports 0 for
				// a missing file, so creating or deleting the file also counts as a change.
				if(lastModified != file.lastModified()){
					setupLogging();
					lastModified = file.lastModified();
					logger.finer("ログ出力設定を読み込みました: " + LOGGING_FILE);
				}
			}
		}, 3000, 3000);

		// ローカルテンプレート
		localTemplateFile = new File(dir, "tmp" + File.separator + "index.html");

		// filesys
		kakikomiFile = new File(dir, "kakiko.txt");
		kakikomiKariHozon = new File(dir, "kari.xml");
		ngWordFile = new File(dir, "ngword.xml");
		favouriteFile = new File(dir, "favourite.txt");
		
		// クッキーマネージャの設定
		File cookie = new File(dir, "cookie.txt");
		SessionManager sm = new SessionManager(cookie);
		CookieHandler.setDefault(sm);

	}

	/**
	 * このリポジトリをクローズします。
	 */
	public void close() {
		// The timer is cancelled first so it cannot reload logging after shutdown; closing the
		// channel releases the lock and its handle before the lock file is deleted.
		logSettingWatchdog.cancel();
		IO.close(lock);
		getFile(LOCK_FILE).delete();
	}

	/**
	 * リポジトリを初期化します。
	 * @throws IOException 
	 */
	private void init() throws IOException {
		logger.info("リポジトリを初期化しています...: " + dir);

		// ディレクトリ作成
		IO.mkdir(dir);

		// ログ設定
		String handler = ConsoleHandler.class.getName();
		// Default config: console output only, root level INFO, and a handler level of ALL so the
		// handler passes every record the loggers let through, formatted by J2Formatter.
		Properties logging = new Properties();
		logging.setProperty("handlers", handler);
		logging.setProperty(".level", "INFO");
		logging.setProperty(handler + ".level", "ALL");
		logging.setProperty(handler + ".formatter", J2Formatter.class.getName());

		// ログ設定の書き込み
		store(LOGGING_FILE, logging);
		// The file is written before the constructor calls setupLogging, so the first start reads
		// this file.
		logger.info("リポジトリの初期化が完了しました");
	}

	/**
	 * ログの設定を初期化します。
	 */
	private void setupLogging() {
		InputStream in = null;
		try {
			in = getInputStream(LOGGING_FILE);
			// readConfiguration resets the whole LogManager, so each reload replaces all levels
			// and handlers, including any set in code.
			LogManager.getLogManager().readConfiguration(in);
		} catch(FileNotFoundException ex) {
			// NOP
		} catch(IOException ex) {
			logger.log(Level.WARNING, "ログ設定ファイルの読み込みに失敗しました", ex);
		} finally {
			IO.close(in);
		}
	}

	/**
	 * リポジトリ上のプロパティファイルを書き込みます。
	 *
	 * @param fileName ファイル名
	 * @param prop プロパティデータ
	 * @throws IOException 
	 */
	public void store(String fileName, Properties prop) throws IOException {
		File file = getFile(fileName);
		OutputStream out = null;
		try {
			out = new RollbackOutputStream(file);
			// Properties.store writes a comment line and a timestamp line before the entries; the
			// stream is closed in finally even when store fails.
			prop.store(out, "");
		} finally {
			IO.close(out);
		}
		logger.fine("プロパティファイルを書き込みました: " + fileName);
	}

	/**
	 * リポジトリにあるスクラップのインスタンスを新しく作成します。
	 * 
	 * @return スクラップのインスタンス
	 * @throws IOException ファイルがアクセス可能でない場合
	 */
	public Scrap createScrap() throws IOException {
		return new Scrap(getFile("scrap.properties"));
	}

	/**
	 * リポジトリ上のファイルに対する入力元を取得します。
	 * 
	 * @param fileName ファイル名
	 * @return 入力ストリーム
	 */
	public BufferedInputStream getInputStream(String fileName) throws IOException {
		File file = getFile(fileName);
		// Unlike getOutputStream, this creates no parent directories. A missing file raises
		// FileNotFoundException, which setupLogging relies on to skip loading.
		return new BufferedInputStream(new FileInputStream(file));
	}

	/**
	 * リポジトリ上のファイルに対する出力先を取得します。
	 *
	 * 親ディレクトリが存在しない場合は作成します。
	 * 
	 * @param fileName ファイル名
	 * @return 出力ストリーム
	 */
	public BufferedOutputStream getOutputStream(String fileName) throws IOException {
		File file = getFile(fileName);
		// Parent directories are created so callers can pass nested names.
		if(!file.getParentFile().exists()){
			IO.mkdir(file.getParentFile());
		}
		return new BufferedOutputStream( new RollbackOutputStream( file ));
	}
	
	/**
	 *  キャッシュファイルから板一覧を読み込み Category のリストを返す。
	 *  キャッシュファイルが存在しない場合は空のリストを返す。
	 * @param app アプリケーション
	 * @return Categoryのリスト
	 */
	public List<Category> readCategories(Jive2ch app)throws IOException {
		InputStream in = null;
		try {
			in = new BufferedInputStream(new FileInputStream(getFile(BBSMENU_FILE)));
			// The cache is read as Shift_JIS, and the stream is closed in finally on both return
			// paths.
			return Category.parse(app, in, IO.SJIS.name());
		} catch(FileNotFoundException ex) {
			return Collections.emptyList();
		} finally {
			IO.close(in);
		}
	}
	
	 public File getBBSMenuFile() {
	  return getFile(BBSMENU_FILE);
	}
	
	/**
	 * スキンマネージャを新しく作成して返します。
	 * 
	 * @return スキンマネージャ
	 */
	public SkinManager createSkinManager() throws IOException {
		File dir = getFile("skins");
		return new SkinManager(dir);
	}

	/**
	 * プラグインフォルダを取得します。
	 * 
	 * @return プラグインフォルダ
	 */
	public File getPluginDirectory() {
		return getFile("plugins");
	}

	/**
	 * AAデータベースを新しく作成して返します。
	 * 
	 * @return データベース
	 * @throws IOException IO例外が発生した場合
	 */
	public AADB createAADB() throws IOException {
		File dir = getFile("aa");
		return new AADB(dir);
	}

	/**
	 * uriで指定された板のディレクトリを取得します。
	 * 
	 * @param uri 板のuri
	 * @return 板のディレクトリ
	 */
	public File getBoardDirectory(URI uri) {
		File server = getServerDirectory(uri);
		uri = uri.normalize();
		String path = uri.getPath();
		if(path == null) {
			path = "";
		} else {
			path = path.replace('/', File.separatorChar);
		}
		return new File(server, path + File.separator);
	}

	/**
	 * URIに対応するサーバのトップディレクトリを取得します。
	 * @param uri URI
	 * @return サーバのローカルディレクトリ
	 */
	public File getServerDirectory(URI uri) {
		uri = uri.normalize();
		String host = uri.getHost();
		// URIs without a host, such as file URIs, share the localhost directory.
		if(host == null){
			host = "localhost";
		}
		return getServerDirectory(host);
	}

	/**
	 * ホスト名に対応するサーバのトップディレクトリを取得します。
	 * @param host ホスト名
	 * @return サーバのローカルディレクトリ
	 */
	public File getServerDirectory(String host) {
		// Checked only when assertions are enabled.
		assert(host != null);
		return new File(dir, "cache" + File.separator + host + File.separator);
	}

	/**
	 * リポジトリ上のファイルを新しく作成して返します。
	 * 
	 * @param fileName ファイル名(パス含む)
	 * @return ファイル
	 */
	private File getFile(String fileName) {
		// Resolves against the repository directory; names may include subdirectories, as
		// BBSMENU_FILE shows.
		return new File(dir, fileName);
	}

}
