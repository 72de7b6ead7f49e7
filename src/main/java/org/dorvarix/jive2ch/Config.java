package org.dorvarix.jive2ch;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.gui.GUI.FontSize;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.util.NGWord;

/**
 * アプリケーションの設定値を保持します。
 * 
 *
 */
public class Config {

	/** ログ出力担当 */
	private static final Logger logger = Logger.getLogger(Config.class.getName());
	
	/** 設定オブジェクト */
	private static final Config CONFIG = new Config();
	
	/** 設定値ストア */
	private final Preferences pref = Preferences.userNodeForPackage(Jive2ch.class);
	
	/** NGワード一覧 */
	private List<NGWord> ngwords = null;
	
	/** プロパティ変更リスナ */
	private final PropertyChangeSupport listener = new PropertyChangeSupport(this);
	
	/**
	 * デフォルトの設定オブジェクトを構築します。
	 */
	private Config() {
		
	}

	/**
	 * 既定の設定値を返します。
	 * 
	 * @return 既定の設定値
	 */
	public static Config getDefault() {
		return CONFIG;
	}
	
	/**
	 * エクスポート先のデフォルトディレクトリを返します。
	 * @return エクスポート先のデフォルトディレクトリ
	 */
	public File getExportDirectory() {
		return new File(pref.get("dir.export", System.getProperty("user.home", ".")));
	}
	
	/**
	 * エクスポート先のデフォルトディレクトリを設定します。
	 * @param dir エクスポート先のデフォルトディレクトリ
	 */
	public void setExportDirectory(File dir) {
		// The path is stored absolute. Without a stored value the getter falls back to user.home,
		// or "." when that is unset.
		pref.put("dir.export", dir.getAbsolutePath());
	}
	
	/**
	 * ユーザエージェント文字列を返します。
	 * @return ユーザエージェント文字列
	 */
	public String getUserAgent() {
		return pref.get("network.http.userAgent", UserAgent.DEFAULT_USER_AGENT);
	}
	
	/**
	 * ユーザエージェント文字列を設定します。
	 * @param userAgent ユーザエージェント文字列
	 */
	public void setUserAgent(String userAgent) {
		this.set("network.http.userAgent", userAgent);
	}
	
	/**
	 * 接続のタイムアウト時間を返します。単位はミリ秒です。
	 * @return 接続のタイムアウト(ミリ秒)
	 * @see HttpURLConnection#getConnectTimeout()
	 */
	public int getConnectionTimeout() {
		// The default is 5000 ms.
		return pref.getInt("network.http.connectionTimeout", 5000);
	}
	
	/**
	 * 接続のタイムアウト時間を設定します。単位はミリ秒です。
	 * @param timeout 接続タイムアウト(ミリ秒)
	 * @see #getConnectionTimeout()
	 */
	public void setConnectionTimeout(int timeout) {
		this.set("network.http.connectionTimeout", timeout);
	}
	
	/**
	 * 読み込みのタイムアウト時間を返します。単位はミリ秒です。
	 * @return 読み込みタイムアウト(ミリ秒)
	 * @see URLConnection#getReadTimeout()
	 */
	public int getReadTimeout() {
		// The default is 20000 ms.
		return pref.getInt("network.http.readTimeout", 20000);
	}
	
	/**
	 * 読み込みのタイムアウト時間を設定します。単位はミリ秒です。
	 * @param timeout 読み込みタイムアウト(ミリ秒)
	 * @see #getReadTimeout()
	 */
	public void setReadTimeout(int timeout) {
		this.set("network.http.readTimeout", timeout);
	}
	
	/**
	 * オフラインモードに設定されている場合に真を返します。
	 * @return オフラインモードの場合
	 */
	public boolean isOfflineMode() {
		return pref.getBoolean("network.offline", false);
	}
	
	/**
	 * オフラインモードを設定します。
	 * @param offline オフラインモード
	 */
	public void setOfflineMode(boolean offline) {
		// Listeners get two events, "network.offline" from set and then "offlineMode".
		final boolean oldValue = this.isOfflineMode();
		final boolean newValue = offline;
		this.set("network.offline", offline);
		this.firePropertyChange("offlineMode", oldValue, newValue);
	}
	
	/**
	 * スレッドウィンドウに適用するスキン名を返します。
	 * @return スレッドウィンドウに適用するスキン名
	 */
	public String getSkinName() {
		return pref.get("thread.skin", "default");
	}
	
	/**
	 * スレッドウィンドウに適用するスキン名を設定します。
	 * @param skin スレッドウィンドウに適用するスキン名
	 */
	public void setSkinName(String skin) {
		this.set("thread.skin", skin);
	}
	
	/**
	 * スレッドのフォントサイズを返します。
	 * @return スレッドのフォントサイズ
	 */
	public FontSize getThreadFontSize() {
		// A stored name that matches no FontSize falls back to MEDIUM instead of throwing.
		String name = pref.get("thread.fontSize", FontSize.MEDIUM.name());
		try {
			return FontSize.valueOf(name);
		} catch ( IllegalArgumentException ex ) {
			return FontSize.MEDIUM;
		}
	}
	
	/**
	 * スレッドのフォントサイズを設定します。
	 * @param size スレッドのフォントサイズ
	 */
	public void setThreadFontSize(FontSize size) {
		this.set("thread.fontSize", size.name());
	}
	
	/**
	 * ウィンドウのフォントサイズを返します。
	 * @return ウィンドウのフォントサイズ
	 */
	public FontSize getWindowFontSize() {
		String name = pref.get("window.fontSize", FontSize.MEDIUM.name());
		try {
			return FontSize.valueOf(name);
		} catch ( IllegalArgumentException ex ) {
			return FontSize.MEDIUM;
		}
	}
	
	/**
	 * ウィンドウのフォントサイズを設定します。
	 * @param size ウィンドウのフォントサイズ
	 */
	public void setWindowFontSize(FontSize size) {
		this.set("window.fontSize", size.name());
	}
	
	/**
	 * スレッドウインドウでアンカーなどポップアップを表示決定するタイムアウトを返します。
	 * 単位はミリ秒です。
	 * @return ポップアップ表示遅延(ミリ秒)
	 */
	public long getPopupInterval() {
		// The default is 400 ms.
		return pref.getLong("thread.popupInterval", 400);
	}
	
	/**
	 * スレッドウインドウでアンカーなどポップアップを表示決定するタイムアウトを設定します。
	 * 単位はミリ秒です。
	 * @param interval ポップアップ表示遅延(ミリ秒)
	 */
	public void setPopupInterval(long interval) {
		this.set("thread.popupInterval", interval);
	}

	/**
	 * NGレコードの組み合わせ一覧を返します。
	 * @return NGレコード組み合わせのリスト
	 */
	public List<NGWord>getNGWords() {
		// The list loads on first use. If loading fails, fatal is called, ngwords stays null and
		// an empty list is returned, which flush never writes over the file; the next call tries
		// again.
		if ( ngwords == null ) {
			File file = Jive2ch.getDefault().repository.ngWordFile;
			try {
				ngwords = NGWord.load(file);
			} catch ( IOException ex ) {
				J2Component.fatal(ex);
			}
		}
		return this.ngwords != null ? this.ngwords : new ArrayList<NGWord>();
	}
	
	/**
	 * NGレコードの組み合わせを設定します。
	 * @param list NGレコード組み合わせのリスト
	 */
	public void setNGWords(List<NGWord> list) {
		// This replaces the list only in memory, and it reaches the file at flush.
		this.ngwords = list;
		logger.finest("NGワード: " + list);
	}

	/**
	 * NGレコードを有効にする場合に真を設定します。
	 * @param enabled NGレコードを有効にする場合に真
	 */
	public void setNGWordEnabled(boolean enabled) {
		// This writes the store directly, so unlike set(...) no change event is fired.
		pref.putBoolean("ngWord", enabled);
	}
	
	/**
	 * NGレコードが有効である場合に真を返します。
	 * @return NGレコードが有効である場合に真
	 */
	public boolean isNGWordEnabled() {
		return pref.getBoolean("ngWord", true);
	}
	
	/**
	 * 指定されたレスをNGレコードとして扱う場合に真を返します。
	 * @param res 判定対象のレス
	 * @return NGレコードとして扱う場合に真
	 */
	public boolean isNG(Response res) {
		List<NGWord> list = this.getNGWords();
		for ( int i=0; i<list.size(); i++ ) {
			if ( list.get(i).isNG(res) ) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * サムネイルを表示する場合に真を設定します。
	 * @param enabled サムネイルを表示する場合に真
	 */
	public void setThumbnailEnabled(boolean enabled) {
		// This writes the store directly, so no change event is fired.
		pref.putBoolean("thumbnail", enabled);
	}
	
	/**
	 * サムネイルを表示する場合に真を返します。
	 * @return サムネイルを表示する場合に真
	 */
	public boolean isThumbnailEnabled() {
		return pref.getBoolean("thumbnail", true);
	}
	
	/**
	 * NGレコードの内容を透過的に表示する場合に真を返します。
	 * 
	 * @return NGレコードの内容を透過的に表示する場合に真
	 */
	public boolean isTransparentAbone() {
		return pref.getBoolean("ngWord.transparent", false);
	}
	
	/**
	 * NGレコードの内容を透過的に表示する場合に真を設定します。
	 * 
	 * @param trans <code>true</code> を設定した場合はNGレコードの内容を透過的に表示します
	 */
	public void setTransparentAbone(boolean trans) {
		// This writes the store directly, so no change event is fired.
		pref.putBoolean("ngWord.transparent", trans);
	}

	/**
	 * 指定された文字列項目の値を設定します。
	 * @param name 設定キー
	 * @param value 設定値
	 */
	private void set(String name, String value) {
		// The old value is read before writing so listeners get both values. For the int, long and
		// boolean forms an absent key reports 0 or false as old.
		Object oldValue = pref.get(name, null);
		Object newValue = value;
		pref.put(name, value);
		this.firePropertyChange(name, oldValue, newValue);
	}
	
	/**
	 * 指定された整数項目の値を設定します。
	 * @param name 設定キー
	 * @param value 設定値
	 */
	private void set(String name, int value) {
		Object oldValue = pref.getInt(name, 0);
		Object newValue = value;
		pref.putInt(name, value);
		this.firePropertyChange(name, oldValue, newValue);
	}
	
	/**
	 * 指定された整数項目の値を設定します。
	 * @param name 設定キー
	 * @param value 設定値
	 */
	private void set(String name, long value) {
		Object oldValue = pref.getLong(name, 0);
		Object newValue = value;
		pref.putLong(name, value);
		this.firePropertyChange(name, oldValue, newValue);
	}
	
	/**
	 * 指定された論理値項目の値を設定します。
	 * @param name 設定キー
	 * @param value 設定値
	 */
	private void set(String name, boolean value) {
		Object oldValue = pref.getBoolean(name, false);
		Object newValue = value;
		pref.putBoolean(name, value);
		this.firePropertyChange(name, oldValue, newValue);
	}
	
	/**
	 * 現在の設定値を記憶装置にフラッシュします。
	 */
	public void flush() {
		try {
			pref.flush();
		} catch ( BackingStoreException ex ) {
			logger.log(Level.WARNING, "アプリケーション設定の保存に失敗しました", ex);
		}
		// The list is written only once it has been loaded or set, so an unread file is never
		// overwritten. A failed preferences flush above is only logged and does not stop this
		// write.
		if ( this.ngwords != null ) {
			File file = Jive2ch.getDefault().repository.ngWordFile;
			try {
				NGWord.store(file, ngwords);
			} catch ( IOException ex ) {
				J2Component.fatal(ex);
			}
		}
	}
	
	/**
	 * 現在の設定値を反映します。
	 */
	public void publish() {
		// Setter changes reach the shared UserAgent only when this runs.
		UserAgent ua = UserAgent.getDefault();
		ua.setConnectionTimeout(getConnectionTimeout());
		ua.setReadTimeout(getReadTimeout());
		ua.setUserAgent(getUserAgent());
	}
	
	/**
	 * 指定されたプロパティ変更を受け取るリスナーを登録します。
	 * @param l プロパティ変更リスナ
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		listener.addPropertyChangeListener(l);
	}
	
	/**
	 * 指定されたプロパティ変更を受け取るリスナーを削除します。
	 * @param l プロパティ変更リスナ
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		listener.removePropertyChangeListener(l);
	}
	
	/**
	 * 指定されたプロパティの変更イベントをプロパティ変更リスナーに送信します。
	 * @param propertyName 変更された項目の名称
	 * @param oldValue 変更前の値
	 * @param newValue 変更後の値
	 */
	private void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		logger.finest("設定値変更: " + propertyName + ": " + oldValue + " -> " + newValue);
		// PropertyChangeSupport sends nothing when old and new are equal and non-null, so storing
		// an unchanged value notifies no one.
		listener.firePropertyChange(propertyName, oldValue, newValue);
	}
	
}
