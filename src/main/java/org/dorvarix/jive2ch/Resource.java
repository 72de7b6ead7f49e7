/*
 * Gives access to the application's string table and to files and images packaged with the
 * classes. A static block copies every key of the resource bundle into a shared Properties once
 * per class load. Each instance reads through its own Properties, which falls back to that table.
 * The static lookups resolve packaged files to URLs, which loadImage turns into SWT images.
 */
package org.dorvarix.jive2ch;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.dorvarix.jive2ch.util.AWT;
import org.dorvarix.jive2ch.util.IO;

/**
 * リソースファイルを参照するためのクラスです。
 */
public class Resource {

	//-------------------------------------------------------------------------
	// 静的フィールド
	//-------------------------------------------------------------------------
	private static final Properties BASE;

	//-------------------------------------------------------------------------
	// 静的イニシャライザ
	//-------------------------------------------------------------------------
	static {
		BASE = new Properties();
		// A missing bundle throws MissingResourceException here, and class initialisation fails.
		ResourceBundle res = ResourceBundle.getBundle("org.dorvarix.jive2ch.resource");
		for(Enumeration<String> en = res.getKeys(); en.hasMoreElements(); ) {
			String key = en.nextElement();
			String value = res.getString(key);
			BASE.setProperty(key, value);
		}
	}
	
	//-------------------------------------------------------------------------
	// インスタンスフィールド
	//-------------------------------------------------------------------------
	private Properties config;
	
	//-------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------
	public Resource() {
		// BASE serves as the defaults table, so any key not set in config is looked up there.
		config = new Properties(BASE);
	}
	
	//-------------------------------------------------------------------------
	// インスタンスメソッド
	//-------------------------------------------------------------------------
	public String getString(String key) throws IllegalArgumentException {
		String value = config.getProperty(key);
		// A missing key throws instead of returning null, so callers never receive null.
		if(value == null) throw new IllegalArgumentException(key);
		return value;
	}
	
	//-------------------------------------------------------------------------
	// 静的メソッド
	//-------------------------------------------------------------------------
	public static URL getResource(String fileName) throws IllegalArgumentException {
		String name = "org/dorvarix/jive2ch/resources/" + fileName;
		// A name without a leading slash is resolved relative to this class's package, so the
		// first try looks under org/dorvarix/jive2ch/org/dorvarix/...; the second, absolute form
		// searches from the classpath root.
		URL url = Resource.class.getResource(name);
		if(url == null) {
			name = "/" + name;
			url = Resource.class.getResource(name);
		}
		if(url == null) throw new IllegalArgumentException(fileName);
		return url;
	}
	
	public static Image loadImage(Display display, String fileName) {
		// Passing -1 for both sizes selects the unscaled path in loadImage.
		return loadImage(display, fileName, -1, -1);
	}
	
	/**
	 * リソースからイメージデータをロードします。
	 * @param display ディスプレイ
	 * @param fileName ファイル名
	 * @param width 幅
	 * @param height 高さ
	 * @return イメージ
	 */
	public static Image loadImage(Display display, String fileName, int width, int height) {
		URL url = getResource(fileName);
		return loadImage(display, url, width, height);
	}

	/**
	 * URLからイメージデータをロードします。
	 * @param display ディスプレイ
	 * @param url 画像URL
	 * @param width 幅
	 * @param height 高さ
	 * @return イメージ
	 */
	public static Image loadImage(Display display, URL url, int width, int height) {
		// Scaling happens only when both sizes are positive; otherwise the image is decoded
		// unscaled from the URL's stream. The caller owns the returned SWT Image and must dispose
		// it.
		if(width > 0 && height > 0) {
			return new Image(display, new ByteArrayInputStream(AWT.getImage(url, width, height)));
		}
		InputStream in = null;
		try {
			in  = url.openStream();
			return new Image(display, in);
		} catch(IOException ex) {
			// Read failures surface as an unchecked exception, so callers need no throws clause.
			throw new IllegalStateException(ex);
		} finally {
			IO.close(in);
		}
	}

}
