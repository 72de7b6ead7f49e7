package org.dorvarix.jive2ch;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.MetaInfoListener;
import org.dorvarix.jive2ch.util.MetaInfoSupport;
import org.dorvarix.jive2ch.util.RollbackOutputStream;

/**
 * メタ情報の永続化とプロパティ変更通知を扱う基底クラスです。
 */
public class J2Bean implements Serializable {

	/** シリアルバージョン */
	private static final long serialVersionUID = 1L;

	/**
	 * 標準ログ出力
	 */
	private static final Logger logger = Logger.getLogger(J2Bean.class.getName());

	/**
	 * メタ情報の日時フォーマットに使用する文字列を表します。
	 */
	private static final String META_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

	/** メタ情報 */
	private Map<String,String> meta = null;

	/**
	 * メタ情報が変更された場合に真。
	 */
	private boolean metaModified = false;

	/**
	 * メタ情報を永続化するファイルです。null の場合はメタ情報が未設定です。
	 */
	private File metaFile = null;

	/**
	 * このクラスおよびサブクラスのイベントリスナを管理するオブジェクトです。
	 */
	private final PropertyChangeSupport propListener = new PropertyChangeSupport(this);

	/**
	 * メタ情報イベントのリスナを管理するオブジェクトです。
	 */
	private final MetaInfoSupport listener = new MetaInfoSupport(this);

	/**
	 * このインスタンスのメタ情報を永続化するファイルを設定します。
	 *
	 * @param file メタ情報のファイル
	 */
	protected void setMetaFile(File file){
		// Dropping the cached map makes the next get or set reload from the new file.
		metaFile = file;
		meta = null;
	}

	/**
	 * このインスタンスのメタ情報を永続化するファイルを返します。
	 *
	 * @return メタ情報のファイル
	 */
	protected File getMetaFile(){
		return metaFile;
	}

	/**
	 * 未保存のメタ情報をクリアします。
	 */
	protected synchronized void clearMetaInfo(){
		// With the map gone, the next read reloads the file and discards any unsaved values.
		meta = null;
		metaModified = false;
	}

	/**
	 * メタ情報ファイルを削除します。
	 *
	 * @throws IOException メタ情報ファイルの削除に失敗した場合
	 */
	protected void deleteMetaFile() throws IOException {
		if(logger.isLoggable(Level.FINEST)) logger.finest("deleteMetaFile(): "+this.metaFile);
		IO.delete(metaFile);
	}

	/**
	 * メタ情報ファイルに保存されている文字列を読み込みます。指定したキーが存在しない場合は null を返します。
	 *
	 * @param name 文字列を読み込むキー
	 * @return 文字列もしくは null
	 */
	protected String getMetaInfo(String name){
		loadMetaInfo();
		if(meta == null) return null;
		return meta.get(name);
	}

	/**
	 * メタ情報ファイルに保存されている数値を読み込みます。指定したキーが存在しない場合は def の値を返します。
	 *
	 * @param name 数値を読み込むキー
	 * @param def 指定したキーが存在しない場合に返す値
	 * @return 数値
	 */
	protected int getMetaInfo(String name, int def){
		String num = getMetaInfo(name);
		if(num == null) return def;
		// Only a missing key falls back to def; a stored value that is not a number throws
		// NumberFormatException.
		return Integer.parseInt(num);
	}

	/**
	 * メタ情報ファイルに保存されている数値を読み込みます。指定したキーが存在しない場合は def の値を返します。
	 *
	 * @param name 数値を読み込むキー
	 * @param def 指定したキーが存在しない場合に返す値
	 * @return 数値
	 */
	protected long getMetaInfo(String name, long def){
		String num = getMetaInfo(name);
		if(num == null) return def;
		return Long.parseLong(num);
	}

	/**
	 * メタ情報ファイルに保存されている日付を読み込みます。指定したキーが存在しない場合は def の値を返します。
	 *
	 * @param name 日付を読み込むキー
	 * @param def 指定したキーが存在しない場合に返す値
	 * @return 日付
	 */
	protected Date getMetaInfo(String name, Date def){
		String date = getMetaInfo(name);
		if(date == null) return def;
		try {
			// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
			// The pattern keeps milliseconds, for example "2008/01/02 03:04:05.678".
			return new SimpleDateFormat(META_DATE_FORMAT).parse(date);
		} catch(ParseException ex){
			logger.warning("スレッド "+this.metaFile+" のメタ情報に無効な日付を検出しました: "+name+"="+date);
			return def;
		}
	}

	/**
	 * メタ情報ファイルに文字列を保存します。
	 *
	 * @param name 保存先のキー
	 * @param value 保存する文字列
	 */
	protected void setMetaInfo(String name, String value){
		loadMetaInfo();
		// The map is still null when no file is set or the file does not exist yet. Starting it
		// empty keeps the value until it is saved.
		if(meta == null) meta = new HashMap<String,String>();
		meta.put(name, value);
		metaModified = true;
		if(logger.isLoggable(Level.FINEST)) logger.finest("メタ情報: "+name+"="+value);
	}

	/**
	 * メタ情報ファイルに数値を保存します。
	 *
	 * @param name 保存先のキー
	 * @param value 保存する数値
	 */
	protected void setMetaInfo(String name, long value){
		setMetaInfo(name, String.valueOf(value));
	}

	/**
	 * メタ情報ファイルに日付を保存します。
	 *
	 * @param name 保存先のキー
	 * @param value 保存する日付
	 */
	protected void setMetaInfo(String name, Date value){
		setMetaInfo(name, new SimpleDateFormat(META_DATE_FORMAT).format(value));
	}

	/**
	 * 変更されたメタ情報をメタ情報ファイルに保存します。
	 */
	public void saveMetaInfo(){
		if(logger.isLoggable(Level.FINEST)) logger.finest("saveMetaInfo(): "+this.metaFile);

		// 保存するメタ情報がない場合はスキップ
		if(!metaModified){
			logger.finest("メタ情報は変更されていません");
			return;
		}

		// The map can be null here only if setMetaFile ran after the last set. In that case
		// nothing is written, but listeners are still told the commit happened.
		if(this.meta != null){
			OutputStream out = null;
			try {
				out = new BufferedOutputStream(new RollbackOutputStream(metaFile));
				Properties prop = new Properties();
				prop.putAll(this.meta);
				prop.store(out, "meta information");

			} catch(IOException ex){
				J2Component.fatal(ex);

			} finally {
				IO.close(out);
			}
			// Later saves are skipped until the next setMetaInfo.
			metaModified = false;
		}
		logger.finer("メタ情報を保存しました: "+metaFile.getName());
		listener.fireModifyCommitted();
	}

	/**
	 * メタ情報ファイルを読み込みます。
	 */
	private void loadMetaInfo(){

		// オブジェクトが既に構築されている場合 or 構築できない場合は何もしない
		if(meta != null || metaFile == null || !this.metaFile.isFile()) return;

		// メタ情報の読み込み
		Properties prop = new Properties();
		InputStream in = null;
		try {
			// The buffer is sized to the file length clamped to 1..4096 bytes. A 300-byte file
			// gets a 300-byte buffer and a 5000-byte file gets 4096. An empty file gets 1, because
			// BufferedInputStream rejects a size of 0.
			int size = (int)Math.max(Math.min(metaFile.length(), 1024*4), 1);
			in = new BufferedInputStream(new FileInputStream(metaFile), size);
			prop.load(in);
		} catch(FileNotFoundException ex){
			// 読み込み直前に削除された場合は空のメタ情報とする
		} catch(IOException ex){
			logger.warning("メタ情報の読み込みに失敗しました: "+metaFile);
		} finally {
			IO.close(in);
		}

		// 文字列マップオブジェクトへの変換
		Map<String,String> map = new HashMap<String,String>();
		for(Map.Entry<Object,Object> e : prop.entrySet()){
			// Properties.load only produces String keys and values, so these casts hold.
			map.put((String)e.getKey(), (String)e.getValue());
		}
		// After a read failure the map holds whatever was parsed, possibly nothing. It is still
		// cached, so the file is not read again until setMetaFile or clearMetaInfo.
		meta = map;
		metaModified = false;
	}

	/**
	 * 指定されたプロパティリスナを通知先に追加します。
	 *
	 * @param l プロパティ変更リスナ
	 * @see PropertyChangeListener
	 * @see java.beans.PropertyChangeEvent
	 * @see #removePropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void addPropertyChangeListener(PropertyChangeListener l){
		this.propListener.addPropertyChangeListener(l);
	}

	/**
	 * 指定されたプロパティリスナを通知先から除外します。
	 *
	 * @param l プロパティ変更リスナ
	 * @see PropertyChangeListener
	 * @see java.beans.PropertyChangeEvent
	 * @see #addPropertyChangeListener(java.beans.PropertyChangeListener)
	 */
	public void removePropertyChangeListener(PropertyChangeListener l){
		this.propListener.removePropertyChangeListener(l);
	}

	/**
	 * 指定されたプロパティ変更を通知します。
	 *
	 * @param propertyName 変更されたプロパティの名称
	 * @param oldValue 変更前の値
	 * @param newValue 変更後の値
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue){
		if(logger.isLoggable(Level.FINEST)) logger.finest("プロパティ変更通知: "+propertyName+": "+oldValue+" -> "+newValue);
		this.propListener.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * メタ情報のコミットリスナを追加します。
	 *
	 * @param l リスナ
	 */
	public void addMetaInfoListener(MetaInfoListener l){
		listener.addMetaInfoListener(l);
	}

	/**
	 * 指定されたコミットリスナを除外します。
	 *
	 * @param l リスナ
	 */
	public void removeMetaInfoListener(MetaInfoListener l){
		listener.removeMetaInfoListener(l);
	}

}
