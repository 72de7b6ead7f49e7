/*
 * Represents one board of a category: it holds the board's service, name, URI and local directory,
 * and derives file paths from them (subject list, settings, custom icon, and a per-server favicon
 * found through the repository). Construction creates the directory, points the metadata file at a
 * hidden sibling of it, and resolves the icon. Server settings are read lazily from SETTING.TXT in
 * SJIS and cached until setSettings replaces them. The last posting date and the minimum posting
 * interval are kept through the inherited metadata accessors.
 */
package org.dorvarix.jive2ch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.func.Service;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.util.IO;

/**
 * 掲示板は一つの掲示板オブジェクトを表すデータクラスです。これは特定のカテゴリに属します。
 * 
 *
 */
public class Board extends J2Bean {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** ログ出力担当 */
	private static final Logger logger = Logger.getLogger(Board.class.getName());

	/** 既定のアイコン */
	public static final Icon DEFAULT_ICON = new Icon(new File("defaulticon.$$$"), GUI.ICON_DEFAULT_BOARD);
	
	/** 既定のアイコン */
	private static Map<String,Icon> DEFAULT_ICONS = new HashMap<String,Icon>();
	
	/** 掲示板サービス */
	private final Service service;
	
	/** カテゴリ */
	private final Category category;
	
 	/** 掲示板の名称 */
	private final String name;
 	
 	/** 掲示板のURI */
 	private final URI uri;
 	
 	/** 掲示板ディレクトリ */
 	private final File dir;
 	
 	/** カスタムアイコン */
 	private Icon icon = null;
 	
 	/** サーバ設定 */
 	private Properties settings = null;
 	
	/**
	 * 掲示板のデータオブジェクトを新規構築します。
	 */
	public Board(Service service, Category category, String name, URI uri) {
		// The directory is derived from the URI through the application's repository, so the
		// category must already belong to an application when this runs.
		this(service, category, name, uri, category.getJive2ch().repository.getBoardDirectory(uri));
	}
	
	/**
	 * 指定された位置に格納されたスレッドを示す掲示板を構築します。
	 * @param name
	 * @param dir
	 */
	protected Board(Service service, Category category, String name, File dir) {
		// The board URI here is the directory's own file URI, so sameAs compares boards built this
		// way by path.
		this(service, category, name, dir.toURI(), dir);
	}
	
	/**
	 * 掲示板のデータオブジェクトを新規構築します。
	 */
	private Board(Service service, Category category, String name, URI uri, File dir) {
		this.service  = service;
		this.category = category;
		this.name     = name;
		this.uri      = uri;
		this.dir      = dir;

		try {
			// A failure to create the directory is only logged; construction continues, and later
			// reads under it may fail.
			IO.mkdir(dir);
		} catch ( IOException ex ) {
			logger.log(Level.WARNING, "掲示板ディレクトリの作成に失敗しました: " + dir, ex);
		}
		
		// Metadata sits beside the board directory rather than inside it; for example, directory
		// ".../news" gives the metadata file ".../.news".
		this.setMetaFile(new File(dir.getParentFile(), "." + dir.getName()));
		
		// This runs last because the icon lookup needs dir, category and uri to be set already.
		this.resetIcon();
	}

	/**
	 * 掲示板サービスを返します。
	 * @return 掲示板サービス
	 */
	public Service getService() {
		return this.service;
	}
	
	/**
	 * カテゴリを返します。
	 * @return カテゴリ
	 */
	public Category getCategory() {
		return this.category;
	}
	
	/**
	 * 掲示板の名称を返します。この値は実際に表示される時に使用される名称であり
	 * ローカルで区別する時も使用されます。
	 * @return 掲示板の名称
	 */
	public String getName() {
		return name;
	}

	/**
	 * 掲示板を一意に示すURIを返します。UIでこの値を表示する場合もあります。
	 * @return 掲示板を一意に示すURI
	 */
	public URI getURI() {
		return uri;
	}

	/**
	 * 掲示板のアイコンを返します。
	 * @return 掲示板のアイコン
	 */
	public Icon getIcon() {
		return icon;
	}
	
	/**
	 * 掲示板のアイコンを設定します。
	 * @param icon 設定するアイコン
	 */
	public void setIcon(Icon icon) {
		// A null argument becomes DEFAULT_ICON, so once construction has finished, getIcon does
		// not return null.
		if ( icon == null ) {
			icon = DEFAULT_ICON;
		}
		Icon oldValue = this.icon;
		Icon newValue = icon;
		this.icon = icon;
		// The old value is captured before the assignment; on the first call, from the
		// constructor, it is null.
		this.firePropertyChange("icon", oldValue, newValue);
	}
	
	/**
	 * 掲示板のアイコンを再設定します。
	 */
	public void resetIcon() {
		// Lookup order: the board's own icon.png, then the server's favicon.ico, then
		// DEFAULT_ICON.
		File icon = this.getCustomIconFile();
		if ( icon.isFile() ) {
			this.setIcon(new Icon(icon));
			return;
		}

		icon = this.getDefaultIconFile();
		if ( icon.isFile() ) {
			// Favicons are cached in the static map by path string, so boards on the same server
			// share one Icon instead of each loading the file; once added, an entry is reused for
			// later calls.
			Icon i = DEFAULT_ICONS.get(icon.toString());
			if ( i == null ) {
				i = new Icon(icon);
				DEFAULT_ICONS.put(icon.toString(), i);
			}
			this.setIcon(i); 
			return;
		}
		
		this.setIcon(null);
	}
	
	/**
	 * この掲示板のレスファイルが格納されているディレクトリを返します。
	 * @return レスファイルが格納されているディレクトリ
	 */
	public File getDirectory() {
		return this.dir;
	}
	
	/**
	 * この掲示板に対するカスタムアイコンファイルを返します。
	 * @return カスタムアイコンファイル
	 */
	public File getCustomIconFile() {
		return new File( dir,  "icon.png" );
	}
	
	/**
	 * この掲示板に対する既定のアイコンファイルを返します。
	 * @return アイコンファイル
	 */
	public File getDefaultIconFile() {
		URI uri = this.getURI();
		// The favicon belongs to the server, found from the board URI through the repository
		// rather than from the board directory.
		File dir = this.getCategory().getJive2ch().repository.getServerDirectory(uri);
		return new File(dir, "favicon.ico");
	}
	
	/**
	 * 設定ファイルを返します。
	 * @return 設定ファイル
	 */
	public File getSettingFile() {
		return new File(this.getDirectory(), "SETTING.TXT");
	}
	
	/**
	 * 指定された文字列からスレッドを解析してスレッドオブジェクトを返します。
	 * @param line 解析対象の文字列
	 * @return スレッドデータを示すオブジェクト
	 * @throws IOException 解析エラーが発生した場合
	 */
	public Thread parse(String line) throws IOException {
		// Parsing is delegated to the board's service, so the accepted line format depends on
		// which service created the board.
		return this.getService().parseSubject(this, line);
	}

	/**
	 * この掲示板が指定された掲示板と同一であるか比較します。
	 * @param other 対象の掲示板
	 * @return 同一である場合に真
	 */
	public boolean sameAs(Board other) {
		// Identity is URI equality only; name and category are ignored, so the same board listed
		// under two categories compares equal.
		return this.getURI().equals(other.getURI());
	}
	
	/**
	 * サーバ設定を設定します。
	 * @param settings サーバ設定
	 */
	public void setSettings(Properties settings) {
		Object oldValue = this.settings;
		Object newValue = settings;
		this.settings = settings;
		this.firePropertyChange("settings", oldValue, newValue);
	}
	
	/**
	 * この掲示板のサーバ設定を返します。
	 * @return サーバ設定
	 */
	public Properties getSettings() {
		
		// The file is read only while nothing is cached; calling setSettings(null) makes the next
		// call read it again.
		if ( this.settings == null ) {
			File file = getSettingFile();
			Properties prop = new Properties();
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(file), IO.SJIS));
				for ( ; ; ) {
					String line = in.readLine();
					if ( line == null ) break;
					// Each line is split at its first '=' and both sides are trimmed, so "A = x=y"
					// gives key "A" and value "x=y"; lines without '=' are skipped, and a later
					// duplicate key overwrites an earlier one.
					int sep = line.indexOf('=');
					if ( sep >= 0 ) {
						String name = line.substring(0, sep).trim();
						String value = line.substring(sep+1).trim();
						prop.setProperty(name, value);
					}
				}
			} catch ( IOException ex ) {
				// A missing or unreadable file is logged only at fine level; whatever was read,
				// possibly nothing, is still cached below.
				logger.fine("ローカルの掲示板設定を読み込めませんでした: " + file + ": " + ex);
			} finally {
				IO.close(in);
			}
			this.settings = prop;
		}
		
		return this.settings;
		
	}
	
	/**
	 * この掲示板のスレッド一覧ファイルを返します。
	 * @return スレッド一覧ファイル
	 */
	public File getSubjectFile() {
		return new File(this.getDirectory(), "subject.txt");
	}
	
	/**
	 * この掲示板に対して最後に投稿した日時を返します。
	 * @return 最後に投稿した日時
	 */
	public Date getContributeDate() {
		// Returns null when no posting has been recorded.
		return this.getMetaInfo("contribute.date", null);
	}
	
	/**
	 * この掲示板に対して最後に投稿した日時を設定します。
	 * @param date 投稿日時
	 */
	public void setContributeDate(Date date) {
		this.setMetaInfo("contribute.date", date);
	}
	
	/**
	 * この掲示板に対して前回投稿してから送信することができる最短間隔を返します。
	 * 単位はミリ秒です。
	 * @return ミリ秒単位の投稿間隔
	 */
	public long getContributeInterval() {
		// Defaults to 0 ms when no interval has been stored.
		return this.getMetaInfo("contribute.interval", 0L);
	}
	
	/**
	 * この掲示板に対して前回投稿してから送信することができる最短間隔を設定します。
	 * 単位はミリ秒です。
	 * @param interval ミリ秒単位の投稿間隔
	 */
	public void setContributeInterval(long interval) {
		this.setMetaInfo("contribute.interval", interval);
	}

}
