/*
 * Stores settings as string key/value pairs in a Properties file, loaded once when the root Scrap
 * is built and written back only by flush(). Typed getters and setters convert through strings and
 * fall back to the caller's default when a key is absent or cannot be parsed. subscrap() returns a
 * view that shares the same file and Properties but prepends a key prefix, so writes through any
 * view show up in all of them and one flush saves them all.
 */
package org.dorvarix.jive2ch.gui;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.RollbackOutputStream;

/**
 * スクラップを表すクラスです。<code>Scrap</code>はスクラップデータとスクラップの単位を
 * カプセル化するためのクラスであり、アクセサのメソッドは<code>Properties</code>に準ずる
 * ものとします。
 */
public class Scrap implements Serializable {

	/** serial version id */
	private static final long serialVersionUID = 1L;

	/** logger */
	private static final Logger logger = Logger.getLogger(Scrap.class.getName());

	/** ファイル */
	private final File file;

	/** プロパティ */
	private final Properties prop;
	
	/** プレフィクス */
	private final String prefix;

	/**
	 * 指定されたファイルを基底に新規にスクラップを作成します。
	 * 
	 * @param file スクラップファイル
	 * @throws IOException
	 */
	public Scrap(File file) throws IOException {
		this.file = file;
		this.prop = new Properties();
		this.prefix = "";
        InputStream in = null;
        try {
			in = new BufferedInputStream(new FileInputStream(file));
			this.prop.load(in);
		} catch ( FileNotFoundException ex ) {
			// A missing file is not an error: the scrap simply starts with no entries and the file
			// is created by the first flush.
			return;	// ignore
		} finally {
			IO.close(in);
		}
		return;
	}
	
	/**
	 * 既存のスクラップ下の階層のスクラップを生成します。
	 * 
	 * @param parent 親のスクラップ
	 * @param prefix 階層名
	 */
	private Scrap(Scrap parent, String prefix) {
		this.file = parent.file;
		this.prop = parent.prop;
		// Prefixes are joined with no separator, so subscrap("a.").subscrap("b.") reads key x as
		// a.b.x.
		this.prefix = parent.prefix + prefix;
	}
	
	
	/**
	 * スクラップの内容をフラッシュします。
	 */
	public void flush() {
		RollbackOutputStream out = null;
        try {
        	out = new RollbackOutputStream(this.file);
			// The whole shared Properties is written, including keys set through other prefixed
			// views.
			this.prop.store(out, "Jive2ch scrap file");
        } catch ( IOException ex ) {
        	// Write failures are logged only, so callers of flush never see an exception.
        	logger.log(Level.WARNING, "スクラップファイルの保存に失敗しました: " + this.file, ex);
        } finally {
            IO.close(out);
        }
        return;
	}
	
	public String getString(String name, String def) {
		return this.prop.getProperty(this.prefix + name, def);
	}
	
	public void setString(String name, String value) {
		this.prop.setProperty(this.prefix + name, value);
	}
	
	public boolean getBoolean(String name, boolean def) {
		String value = getString(name, null);
		if ( value == null ) return def;
		// Any stored text other than true, in any letter case, reads as false.
		return Boolean.parseBoolean(value);
	}
	
	public void setBoolean(String name, boolean value) {
		this.setString(name, String.valueOf(value));
	}
	
	public int getInt(String name, int def) {
		// Values are parsed as long first so that out-of-range numbers can be detected; for
		// example 3000000000 exceeds the int range and yields def.
		long value = getLong(name, def);
		if ( value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ) {
			logger.log(Level.WARNING, name + " の値 \"" + value + "\" は int の範囲を超えています");
			return def;
		}
		return (int)value;
	}
	
	public void setInt(String name, int value) {
		this.setString(name, String.valueOf(value));
	}
	
	public long getLong(String name, long def) {
		String value = getString(name, null);
		if ( value == null ) return def;
		try {
			// Leading or trailing spaces or a decimal point make the value unparsable, and def is
			// returned.
			return Long.parseLong(value);
		} catch ( NumberFormatException ex ) {
			logger.log(Level.WARNING, name + " の値 \"" + value + "\" を数値に変換出来ません", ex);
			return def;
		}
	}
	
	public void setLong(String name, long value) {
		this.setString(name, String.valueOf(value));
	}
	
	/**
	 * 指定されたプレフィクスのスクラップを取得します。
	 * 
	 * @param prefix 階層名
	 * @return 下位階層のスクラップ
	 */
	public Scrap subscrap(String prefix) {
		return new Scrap(this, prefix);
	}

}
