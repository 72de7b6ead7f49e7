package org.dorvarix.jive2ch;

import java.io.File;
import java.util.logging.Logger;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.dorvarix.jive2ch.gui.GUI;

/**
 * アイコンファイルを示すデータオブジェクトです。
 * 
 *
 */
public class Icon extends J2Bean {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	
	/** ログ出力担当 */
	private static final Logger logger = Logger.getLogger(Icon.class.getName());
	
	/** アイコンファイル */
	private final File icon;
	
	/** SWTアイコン */
	private Image image = null;

	/**
	 * アイコンファイルを指定してこのクラスを構築します。
	 * @param icon アイコンファイル
	 */
	public Icon(File icon) {
		this(icon, null);
	}
	
	/**
	 * アイコンファイルを指定してこのクラスを構築します。
	 * 
	 * @param icon アイコンファイル
	 * @param image 画像オブジェクト
	 */
	public Icon(File icon, Image image) {
		
		this.icon  = icon;
		// A supplied image is used as is and the file is never read, so DEFAULT_ICON's file need
		// not exist.
		if ( image != null ) {
			this.image = image;
		} else {
			this.image = load(icon);
		}
		
	}
	
	/**
	 * アイコンのファイルを返します。
	 * 
	 * @return アイコンのファイル
	 */
	public File getFile() {
		return icon;
	}
	
	/**
	 * アイコン画像を返します。
	 * 
	 * @return アイコン画像
	 */
	public Image getImage() {
		return this.image;
	}
	
	/**
	 * 指定されたサイズで表示するアイコン画像を返します。
	 * 
	 * @param size サイズ(ピクセル)
	 * @return 指定サイズのアイコン画像
	 */
	public Image getImage(int size) {
		return GUI.getScaledImage(image, size);
	}
	
	/**
	 * 指定された場所からSWT画像を読み込みます。
	 * 
	 * @param icon アイコンファイル
	 * @return 画像オブジェクト
	 */
	private static Image load(File icon) {
		// A missing or empty file, or one SWT cannot decode, yields a null image, so getImage may
		// return null.
		if ( icon.isFile() && icon.length() > 0 ) {
			try {
				return new Image(Display.getDefault(), icon.toString());
			} catch ( SWTException ex ) {
				logger.finer("アイコンを設定できませんでした: " + icon + "; " + ex);
				return null;
			}
		}
		return null;
	}

}
