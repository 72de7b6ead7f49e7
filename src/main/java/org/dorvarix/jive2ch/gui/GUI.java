package org.dorvarix.jive2ch.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Sash;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.dorvarix.jive2ch.Icon;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.Resource;
import org.dorvarix.jive2ch.util.AWT;
import org.dorvarix.jive2ch.util.Debug;

/**
 * GUI用のユーティリティクラスです。
 *
 */
public final class GUI {

	/** ロガー **/
	private static final Logger logger = Logger.getLogger(GUI.class.getName());

	/** Event Distatch Thread判定用のThreadLocal **/
	private static final ThreadLocal<String> EDT = new ThreadLocal<String>();

	/** システム制御用のコンポーネント **/
	private static J2Component SYSTEM_COMPONENT = null;

	/** SWTのイベントディスパッチスレッド上で実行する用のTimer **/
	private static final Timer SWT_EVENT_TIMER = new Timer("SWT Event Timer",true);

	/** アスキーアート用のフォント **/
	private static Font AA_FONT = null;

	/** スケーリングされた画像キャッシュ **/
	private static Map<Image,Map<Integer,Image>> IMAGE_CACHE = new HashMap<>();

	/** スケーリングされた画像のリバースキャッシュ **/
	private static Map<Image,Image> IMAGE_REV_CACHE = new HashMap<>();

	/** アプリケーションアイコン **/
	public static final Image ICON_APP = loadImage("applications-internet.png");

	/** アプリケーションアイコン(大) **/
	public static final Image ICON_APP64 = loadImage(
		"applications-internet.png", 64, 64);

	/** アプリケーションアイコン(小) **/
	public static final Image ICON_APP16 = loadImage(
		"applications-internet.png", 16, 16);

	/** フォルダーアイコン **/
	public static final Image ICON_FOLDER = loadImage("folder.png");

	/** スレッドアイコン(未読あり) **/
	public static final Image ICON_KIDOKU_UPDATED_THREAD = loadImage("Bullet_red.png");

	/** スレッドアイコン(既読) **/
	public static final Image ICON_KIDOKU_THREAD = loadImage("Bullet_green.png");

	/** 致命的エラーダイアログアイコン **/
	public static final Image ICON_FATAL_DIALOG = loadImage("Dialog-warning-custom.svg.png");

	/** エラーダイアログアイコン **/
	public static final Image ICON_ERROR_DIALOG = loadImage("Dialog-warning.svg.png");

	/** 展開アイコン **/
	public static final Image ICON_NODE_EXPAND = loadImage("Bullet_toggle_plus.png");

	/** 折りたたみアイコン **/
	public static final Image ICON_NODE_COLLAPSE = loadImage("Bullet_toggle_minus.png");

	/** お気に入りアイコン **/
	public static final Image ICON_FAVOURITE = loadImage("Star.png");

	/** アクセサリアイコン **/
	public static final Image ICON_PLUGIN_DEFAULT = loadImage("Icons-mini-page_java.gif");

	/** アクセサリアイコン(展開状態) **/
	public static final Image ICON_PLUGIN_EXPAND = loadImage("Icons-mini-icon_component.gif");

	/** カテゴリ用のアイコン(展開状態) **/
	public static final Image ICON_CATEGORY_EXPAND = loadImage("Book_open.png");

	/** カテゴリ用のアイコン **/
	public static final Image ICON_CATEGORY_COLLAPSE = loadImage("Book-silk.png");

	/** 板用のアイコン **/
	public static final Image ICON_DEFAULT_BOARD = loadImage("Page_white.png");

	/** 新規追加用アイコン **/
	public static final Image ICON_NEW_DOCUMENT = loadImage("document-new.png");

	/** 削除用アイコン **/
	public static final Image ICON_TRASH = loadImage("Bin.png");

	/** 追加用アイコン **/
	public static final Image ICON_LIST_ADD = loadImage("list-add.png");

	/** 削除用アイコン **/
	public static final Image ICON_LIST_REMOVE = loadImage("list-remove.png");

	/** デフォルトキーリスナ **/
	public static final KeyListener DEFAULT_KEY_LISTENER = new KeyAdapter() {
		public void keyPressed(KeyEvent e) {
			if( e.stateMask == Platform.META && e.keyCode == 'a' ) {
				if( e.widget instanceof Text ) {
					((Text)e.widget).selectAll();
				}
			}
		}
	};

	/** デフォルトフォーカスリスナ **/
	public static final FocusListener DEFAULT_FOCUS_LISTENER = new FocusAdapter() {
		public void focusGained(FocusEvent e) {
			if( e.widget instanceof Text ) {
				((Text)e.widget).selectAll();
			}
		}
	};

	/**
	 * private constructor
	 */
	private GUI() {
		super();
	}

	/**
	 * 指定された名称のアイコンをフォントと合わせてスケーリングします。
	 *
	 * @param icon アイコン
	 * @param font フォント
	 * @return スケーリングされた画像
	 */
	public static Image getFontScaledImage(Icon icon, Font font) {
		return getFontScaledImage(icon.getImage(), font);
	}

	/**
	 * 指定された画像をフォントと合わせてスケーリングします。
	 *
	 * @param image 画像
	 * @param font フォント
	 * @return スケーリングされた画像
	 */
	public static Image getFontScaledImage(Image image, Font font) {
		// The largest height across all FontData entries is used, and it never goes below 1. For
		// example, heights 9 and 12 give a 12-pixel target.
		int height = 1;
		for( FontData fd : font.getFontData() ) {
			height = Math.max(height, fd.getHeight());
		}
		return getScaledImage(image, height);
	}

	/**
	 * 指定された画像をスケーリングします。
	 *
	 * @param image 画像
	 * @param size スケール
	 * @return スケーリングされた画像
	 */
	public static Image getScaledImage(Image image, int size) {
		if( image == null ) return null;
		int w = image.getBounds().width;
		int h = image.getBounds().height;
		// Only an image smaller than size in both width and height is returned unchanged, and it
		// is not cached; an image exactly size pixels wide is still rescaled.
		if( w < size && h < size ) {
			return image;
		}
		Image newImage = null;

		// The lock is held only for the lookup. Scaling runs outside it, so two callers can scale
		// the same image at once, and the later put replaces the earlier entry.
		synchronized( IMAGE_CACHE ) {
			Map<Integer,Image> thumb = IMAGE_CACHE.get(image);
			if( thumb != null && thumb.containsKey(size) ) return thumb.get(size);
		}

		try {
			ImageLoader loader = new ImageLoader();
			loader.data = new ImageData[] {image.getImageData()};
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			loader.save(out, SWT.IMAGE_PNG);
			// The image goes through PNG bytes because AWT.getImage takes a stream. The same size
			// is passed for width and height.
			byte[] bin = AWT.getImage(
					new ByteArrayInputStream(out.toByteArray()), size, size);
			newImage = new Image(image.getDevice(),
					new ByteArrayInputStream(bin));
		} catch(Exception ex) {
			ex.printStackTrace();

		}
		synchronized( IMAGE_CACHE ) {
			Map<Integer,Image> thumb = IMAGE_CACHE.get(image);
			if( thumb == null ) {
				thumb = new HashMap<Integer,Image>();
				IMAGE_CACHE.put(image, thumb);
			}
			// If scaling threw, newImage is null and that null is cached, so later calls for this
			// image and size return null without retrying.
			thumb.put(size, newImage);
		}
		synchronized( IMAGE_REV_CACHE ) {
			// The reverse map lets setFontSize find the unscaled original, so repeated size
			// changes always scale from the source and never from an earlier thumbnail.
			IMAGE_REV_CACHE.put(newImage, image);
		}
		return newImage;
	}

	/**
	 * 指定されたフォントのサイズを変更したフォントを取得します。
	 *
	 * @param font フォント
	 * @param scale 変更率
	 * @return フォント
	 */
	public static Font deriveSize(Font font, float scale) {
		FontData[] oldData = font.getFontData();
		FontData[] newData = new FontData[oldData.length];
		for( int i = 0; i < oldData.length; i++ ) {
			// The cast truncates. For example, 14 × 0.9 = 12.6 gives 12, and 12 × 1.1 = 13.2 gives
			// 13.
			newData[i] = new FontData(oldData[i].getName(),
					(int)(oldData[i].getHeight() * scale), oldData[i].getStyle());
		}
		return new Font(font.getDevice(), newData);
	}

	/**
	 * 指定されたコントロールのフォントサイズを変更したフォントを取得します。
	 *
	 * @param cmp コントロール
	 * @param scale 変更率
	 * @return フォント
	 */
	public static Font deriveFontSize(Control cmp, float scale) {
		return deriveSize(cmp.getFont(), scale);
	}

	/**
	 * 指定されたフォントのスタイルを変更します。
	 *
	 * @param font フォント
	 * @param style SWTのスタイル
	 * @return フォント
	 */
	public static Font deriveStyle(Font font, int style) {
		assert(
				style == SWT.NORMAL ||
				style == SWT.ITALIC ||
				style == SWT.BOLD ||
				style == (SWT.BOLD | SWT.ITALIC));
		FontData[] oldData = font.getFontData();
		FontData[] newData = new FontData[oldData.length];
		for( int i = 0; i < oldData.length; i++ ) {
			newData[i] = new FontData(oldData[i].getName(),
					oldData[i].getHeight(), style);
		}
		return new Font(font.getDevice(), newData);
	}

	/**
	 * 指定されたフォントのスタイルを取得します。
	 *
	 * @param font フォント
	 * @return SWTのスタイル
	 */
	public static int getStyle(Font font) {
		FontData[] fd = font.getFontData();
		int style = SWT.NORMAL;
		for( int i = 0; i < fd.length; i++ ) {
			// Styles of all entries are ORed, so one bold and one italic entry report BOLD |
			// ITALIC.
			style |= fd[i].getStyle();
		}
		return style;
	}

	/**
	 * 指定されたコントロールのスタイルを変更します。
	 *
	 * @param cmp コントロール
	 * @param style SWTのスタイル
	 * @return フォント
	 */
	public static Font deriveStyle(Control cmp, int style) {
		return deriveStyle(cmp.getFont(), style);
	}

	/**
	 * アスキーアート用のフォントを取得します。
	 *
	 * @return アスキーアート用フォント
	 */
	public static Font getAAFont() {
		// The font is created once and then reused. Lookup order is Mona, then ＭＳ Pゴシック, then
		// Osaka, then the system font, and every match is forced to 12 pt normal.
		if( AA_FONT == null ) {
			Display display = Display.getDefault();
			FontData[] fd = display.getFontList("Mona", true);				// Mona font
			if( fd == null || fd.length == 0 ) {
				fd = display.getFontList("ＭＳ Pゴシック", true);				// Windows font
			}
			if( fd == null || fd.length == 0 ) {
				fd = display.getFontList("Osaka", true);					// Mac Os X
			}
			if( fd == null || fd.length == 0 ) {
				fd = display.getSystemFont().getFontData();				// none of them
			}

			for( int i=0;i<fd.length;i++ ) {
				fd[i].setHeight(12);
				fd[i].setStyle(SWT.NORMAL);
			}
			AA_FONT = new Font(Display.getDefault(),fd);
		}
		return AA_FONT;
	}

	/**
	 * 現在のスレッドがSWTイベントディスパッチスレッド上で実行されている場合に{@code true}を返します。
	 *
	 * @return 現在のスレッドがイベントディスパッチスレッドの場合は {@code true}
	 */
	public static boolean isEventDispatchThread() {
		return EDT.get() != null;
	}

	/**
	 * 現在のスレッドがSWTイベントディスパッチスレッド上というマークをします。
	 *
	 * @param edt 現在のスレッドがイベントディスパッチスレッドの場合は {@code true}
	 */
	static void setEventDispatchThread(boolean edt) {
		Thread current = Thread.currentThread();
		if( edt ) {
			// A non-null value marks this thread as the dispatch thread, and that value is the
			// thread's previous name. Calls must pair: passing false restores the name saved by
			// true.
			EDT.set(current.getName());
			current.setName("SWT-EDT");
		} else {
			current.setName(EDT.get());
			EDT.set(null);
		}
	}

	/**
	 * 現在のシステムコンポーネントを取得します。
	 *
	 * @return システムコンポーネント
	 */
	public static J2Component getSystemComponent() {
		return SYSTEM_COMPONENT;
	}

	/**
	 * 現在のシステムコンポーネントを設定します。
	 *
	 * @param cmp システムコンポーネント
	 */
	static void setSystemComponent(J2Component cmp) {
		// Setting and clearing must alternate: set once, clear before setting again.
		assert(
			(cmp == null && SYSTEM_COMPONENT != null) ||
			(cmp != null && SYSTEM_COMPONENT == null)
		);
		SYSTEM_COMPONENT = cmp;
	}

	/**
	 * 指定されたオブジェクトをラップし、SWTのイベントディスパッチスレッド上でのみ呼び出されるようにラッパーを返します。
	 * メソッドの戻り値が非同期に呼び出される場合は {@code null} が返されます。また非同期呼び出しの場合は実行中に投げられた例外は握りつぶされます。
	 *
	 * @param <T> ラッパーの型
	 * @param obj ラップするオブジェクト
	 * @param clazz ラッパーが実装するインターフェース
	 * @return ラッパー
	 */
	@SuppressWarnings("unchecked")
	public static <T> T wrapSWTInvoke(T obj, Class<?> ... clazz) {
		// The proxy implements only the given interfaces, and every call is forwarded to obj, so
		// obj must implement them all.
		return (T)Proxy.newProxyInstance(GUI.class.getClassLoader(),
			clazz, new SWTInvoker(obj));
	}

	/**
	 * 指定された待ち時間後に指定されたタスクをSWTイベントディスパッチスレッド上で実行するようタイマーに登録します。
	 *
	 * @param task Java.utilのタイマータスク
	 * @param delay 待ち時間 [ms]
	 */
	public static void schedule(SWTTimerTask task, long delay) {
		logger.finest("schedule(" + task.getClass().getSimpleName() +
				"," + delay + ")");
		// Timer.schedule rejects a negative delay, so it is clamped to 0. The Exception is logged
		// only to record the caller's stack.
		if( delay < 0L ) {
			logger.log(Level.WARNING, "タイマーの待ち時間指定に負の値が指定されました: " + delay);
			logger.log(Level.WARNING, "待ち時間 0 [ms]として動作します", new Exception());
			delay = 0L;
		}
		SWT_EVENT_TIMER.schedule(task, delay);
	}

	/**
	 * 指定された時刻に指定されたタスクをSWTイベントディスパッチスレッド上で実行するようタイマーに登録します。
	 *
	 * @param task Java.utilのタイマータスク
	 * @param time 実行時刻
	 */
	public static void schedule(SWTTimerTask task, Date time) {
		logger.finest("schedule(" + task.getClass().getSimpleName() +
				"," + time + ")");
		// A time already in the past makes the timer run the task immediately.
		SWT_EVENT_TIMER.schedule(task, time);
	}

	/**
	 * 指定された待ち時間後から一定間隔で指定されたタスクをSWTイベントディスパッチスレッド上で実行するようタイマーに登録します。
	 *
	 * @param task Java.utilのタイマータスク
	 * @param delay 待ち時間 [ms]
	 * @param period 実行間隔 [ms]
	 */
	public static void scheduleAtFixedRate(SWTTimerTask task,
			long delay, long period) {
		logger.finest("scheduleAtFixedRate(" + task.getClass().getSimpleName() +
				"," + delay + "," + period + ")");
		if( delay < 0L ) {
			logger.log(Level.WARNING, "タイマーの待ち時間指定に負の値が指定されました: " + delay);
			logger.log(Level.WARNING, "待ち時間 0 [ms]として動作します", new Exception());
			delay = 0L;
		}
		// Only delay is clamped; period is passed to the Timer as given.
		SWT_EVENT_TIMER.scheduleAtFixedRate(task, delay, period);
	}

	/**
	 * 指定されたコンポーネント(配下の全ての子コンポーネント含む)にフォントサイズを設定します。
	 *
	 * @param composite コンポーネント
	 * @param fs サイズ
	 */
	public static void setFontSize(Composite composite, FontSize fs) {
		// The composite itself is set first. Child composites recurse, and other controls are set
		// directly.
		fs.setFont(composite);
		for( Control c : composite.getChildren() ) {
			if( c instanceof Composite ) {
				Composite cmp = (Composite)c;
				setFontSize(cmp, fs);
			} else {
				fs.setFont(c);
			}
			// Only buttons that have both an image and non-empty text get their image rescaled to
			// the new font.
			if( c instanceof Button && ((Button)c).getImage() != null ) {
				Button b = (Button)c;
				if( b.getText() != null && b.getText().length() > 0 ) {
					Image img = IMAGE_REV_CACHE.get(b.getImage());
					if( img == null ) img = b.getImage();
					b.setImage(getFontScaledImage(img, b.getFont()));
				}
			} else if( c instanceof Tree ) {
				Tree t = (Tree)c;
				for( TreeItem ti : t.getItems() ) {
					Image icon = ti.getImage();
					if( icon != null ) {
						Image img = IMAGE_REV_CACHE.get(icon);
						if( img == null ) img = icon;
						ti.setImage(getFontScaledImage(img, t.getFont()));
					}
				}
			} else if( c instanceof Table ) {
				Table t = (Table)c;
				for( TableItem ti : t.getItems() ) {
					// Every column's image is rescaled, not just the first.
					for( int i = 0; i < t.getColumnCount(); i++ ) {
						Image icon = ti.getImage(i);
						if( icon != null ) {
							Image img = IMAGE_REV_CACHE.get(icon);
							if( img == null ) img = icon;
							ti.setImage(i,getFontScaledImage(img, t.getFont()));
						}
					}
				}
			}
		}
		// Sizes changed throughout the tree, so all descendants are laid out again.
		composite.layout(true, true);
	}

	/**
	 * 指定された文字列をクリップボードにコピーします。
	 *
	 * @param text 文字列
	 */
	public static void copyToClipboard(String text) {
		Display display = Display.getDefault();
		Clipboard clipboard = new Clipboard(display);
		clipboard.setContents(
				new Object[] {text}, new Transfer[] {TextTransfer.getInstance()});
		// The text stays on the system clipboard after the handle is released.
		clipboard.dispose();
	}

	/**
	 * 指定された文字が入力時のものと一致する場合に {@code true} を返します。
	 *
	 * @param e キーイベント
	 * @param meta 修飾キー
	 * @param ch キー
	 */
	public static boolean isKeyStroke(KeyEvent e, int meta, char ch) {
		// Modifiers must match exactly, so an extra modifier key fails. The character comparison
		// ignores case.
		return e.stateMask == meta && Character.toLowerCase(ch) == Character.toLowerCase(e.character);
	}

	/**
	 * 指定されたマウスイベントがシングルクリックの場合に {@code true} を返します。
	 *
	 * @param e マウスイベント
	 * @return シングルクリックの場合に {@code true}
	 */
	public static boolean isLeftClick(MouseEvent e) {
		return e.button == 1 && e.count == 1;
	}

	/**
	 * 指定されたマウスイベントがダブルクリックの場合に {@code true} を返します。
	 *
	 * @param e マウスイベント
	 * @return ダブルクリックの場合に {@code true}
	 */
	public static boolean isLeftDoubleClick(MouseEvent e) {
		return e.button == 1 && e.count == 2;
	}

	/**
	 * 指定されたマウスイベントが右クリックの場合に {@code true} を返します。
	 *
	 * @param e マウスイベント
	 * @return 右クリックの場合に {@code true}
	 */
	public static boolean isRightClick(MouseEvent e) {
		return e.button == 3 && e.count == 1;
	}

	/**
	 * 指定されたキーイベントの情報を文字列化します。
	 *
	 * @param e キーイベント
	 */
	public static String toString(KeyEvent e) {
		StringBuilder buffer = new StringBuilder();
		int stateMask = e.stateMask;
		buffer.append(Platform.getPlatform().getKeyStrokeLabel(stateMask));
		if( buffer.length() > 0 ) buffer.append('+');
		buffer.append(Debug.literal(e.character));
		return buffer.toString();
	}

	/**
	 * 指定された色と等しい場合に {@code true} を返します。
	 *
	 * @param c1 色1
	 * @param c2 色2
	 * @return 等しい場合に {@code true}
	 */
	public static boolean equals(Color c1, Color c2) {
		// Only the red, green and blue components are compared.
		return c1.getRed() == c2.getRed() &&
			c1.getGreen() == c2.getGreen() &&
			c1.getBlue() == c2.getBlue();
	}

	/**
	 * 指定された名称の画像を読み込みます。
	 *
	 * @param fileName ファイル名
	 * @return 画像
	 */
	private static Image loadImage(String fileName) {
		return Resource.loadImage(Display.getDefault(), fileName);
	}

	/**
	 * 指定された名称の画像を読み込みます。
	 *
	 * @param fileName ファイル名
	 * @param width 幅
	 * @param height 高さ
	 * @return 画像
	 */
	private static Image loadImage(String fileName, int width, int height) {
		return Resource.loadImage(Display.getDefault(), fileName, width, height);
	}

	/**
	 * リフレクションを利用して指定されたメソッドを取得します。
	 *
	 * @param clazz クラス
	 * @param name メソッド名
	 * @param param パラメタ
	 * @return メソッド
	 * @exception IllegalStateException パラメタに間違いがある場合
	 */
	private static Method getMethod(Class<?> clazz, String name, Class<?> ... param) {
		try {
			return clazz.getMethod(name, param);
		} catch( NoSuchMethodException ex ) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * フォントサイズの一覧です。
	 *
	 */
	public enum FontSize {

		/** 特大 **/
		X_LARGE("最大", 'G', 18, 1.25f),

		/** 大 **/
		LARGE("大", 'L', 16, 1.1f),

		/** 標準 **/
		MEDIUM("中", 'M', 14, 1.0f),

		/** 小 **/
		SMALL("小", 'S', 12, 0.9f),

		/** 特小 **/
		X_SMALL("最小", 'A', 11, 0.8f);

		/** ラベル名 **/
		private final String label;

		/** ショートカットキー **/
		private final char shortcut;

		/** サイズ **/
		private final int size;

		/** スケール値 **/
		private final float scale;

		/**
		 * private constructor
		 */
		private FontSize(String label, char shortcut, int size, float scale) {
			this.label = label;
			this.shortcut = shortcut;
			this.size = size;
			this.scale = scale;
		}

		/**
		 * 指定されたコントロールのフォントを設定します。
		 *
		 * @param ctrl コントロール
		 */
		public void setFont(Control ctrl) {
			// The first font seen is stored as "default-font", so every size is derived from that
			// original and scales never compound. For example, SMALL then LARGE on 12 pt gives 13,
			// not 11.
			Font defaultFont = (Font)ctrl.getData("default-font");
			if( defaultFont == null ) {
				defaultFont = ctrl.getFont();
				ctrl.setData("default-font", defaultFont);
			}
			Font newFont = deriveSize(defaultFont, this.scale);
			Font oldFont = ctrl.getFont();
			ctrl.setFont(newFont);
			// Only fonts previously derived here are disposed; the original default font is kept.
			if( oldFont != defaultFont ) oldFont.dispose();
		}

		/**
		 * 指定されたサイズを取得します。
		 *
		 * @return サイズ
		 */
		public int getSize() {
			return this.size;
		}

		/**
		 * 指定したサイズから派生した新しいフォントを取得します。
		 *
		 * @param font フォント
		 * @return フォント
		 */
		public Font deriveFont(Font font) {
			return deriveSize(font, scale);
		}

		/**
		 * このサイズに割り当てられたショートカットキーを取得します。
		 *
		 * @return ショートカットキー
		 */
		public char getShortcut() {
			return shortcut;
		}

		/**
		 * 文字列化します。
		 *
		 */
		public String toString() {
			return this.label;
		}

	}

	/**
	 * SWTのイベントディスパッチスレッド上でイベントを実行させるためのタイマタスククラスです。
	 *
	 */
	public static class SWTTimerTask extends TimerTask {

		/** Displayインスタンス **/
		private final Display display;

		/**
		 * 標準のコンストラクタ
		 */
		public SWTTimerTask() {
			// Display.getCurrent() is null off a UI thread, so this constructor must be called on
			// the UI thread.
			this(Display.getCurrent());
		}

		/**
		 * Displayインスタンスを指定し実行するコンストラクタ
		 *
		 * @param display Display
		 */
		public SWTTimerTask(Display display) {
			this.display = display;
		}

		/**
		 * SWTイベントディスパッチスレッド上でタスクを実行します。
		 *
		 */
		public final void run() {
			// The timer thread only hands the work to the display. asyncExec() runs on the UI
			// thread, and its exceptions are routed to J2Component.fatal.
			display.asyncExec(new Runnable() {
				public void run() {
					try {
						asyncExec();
					} catch( Exception ex ) {
						J2Component.fatal(ex);
					}
				}
			});
		}

		/**
		 * 非同期イベント上で動作するメソッドです。
		 *
		 */
		public void asyncExec() {
		}

	}

	/**
	 * SWTのイベントディスパッチスレッド上で実行させるためのInvocationHandlerです。
	 *
	 */
	private static class SWTInvoker implements InvocationHandler {

		/** equals(Object) のメソッドインスタンス **/
		private static final Method EQUALS = getMethod(Object.class, "equals", Object.class);

		/** オブジェクトインスタンス **/
		private final Object obj;

		/**
		 * 標準のコンストラクタ
		 *
		 * @param obj オブジェクト
		 */
		public SWTInvoker(Object obj) {
			super();
			assert(obj != null);
			this.obj = obj;
		}

		/**
		 * 実行メソッドです。
		 *
		 * @param proxy プロキシ
		 * @param method 呼び出しメソッド
		 * @param args 引数
		 */
		public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {

			// 動的プロキシに対してequals()が呼ばれた場合の処理
			if( EQUALS.equals(method) && args[0] != null && Proxy.isProxyClass(args[0].getClass()) ) {
				// An equals() call on this proxy with another SWTInvoker proxy compares the two
				// wrapped objects rather than the proxies. Any other proxy argument is logged and
				// then falls through to a normal call.
				InvocationHandler h = Proxy.getInvocationHandler(args[0]);
				if( h instanceof SWTInvoker ) {
					return obj.equals(((SWTInvoker)h).obj);
				}
				logger.warning("動的プロキシに対してequals()が呼ばれましたけど大丈夫?: " + obj + " <-> " + args[0]);
			}

			// イベントディスパッチスレッド上で実行中の場合
			if( isEventDispatchThread() ) {
				// On the dispatch thread the call runs directly, which avoids a syncExec that
				// would wait on its own thread. The method's own exception is thrown on.
				try {
					return method.invoke(obj, args);
				} catch( InvocationTargetException ex ) {
					throw ex.getCause();
				}
			}

			// イベントディスパッチスレッド上で実行
			final Object[] result = new Object[1];
			final Throwable[] exception = new Throwable[1];
			Runnable r = new Runnable() {
				public void run() {
					try {
						assert(SWTInvoker.this.obj != null);
						assert(args != null);
						// Method.invoke wraps exceptions from the target in
						// InvocationTargetException; the target's own exception is recorded and
						// thrown on.
						result[0] = method.invoke(SWTInvoker.this.obj, args);
					} catch( Throwable ex ) {
						logger.log(Level.WARNING, "メソッドの実行に失敗しました", ex);
						J2Component.fatal(ex);
						exception[0] = (ex instanceof InvocationTargetException) ? ex.getCause() : ex;
					}
				}
			};
			Display display = Display.getDefault();
			// Void methods run asynchronously and return null at once, so their exceptions are not
			// thrown to the caller. Methods with a return value block in syncExec until the result
			// is ready.
			if( method.getReturnType().equals(void.class) ) {
				display.asyncExec(r);
			} else {
				display.syncExec(r);
			}
			// This path can rethrow only in the syncExec case, where the runnable has already
			// finished.
			if( exception[0] != null ) throw exception[0];
			return result[0];
		}
	}

	/**
	 * SashForm のリサイズ時に子コントロールの重み付けを調整するリスナです。
	 *
	 */
	public static class ResizeWeight extends ControlAdapter {

		/** スタイル **/
		private final int style;

		/** SashForm **/
		private final SashForm sash;

		/** 子コントロール **/
		private final Control[] ctrl;

		/** 前回のサイズ **/
		private int[] size = null;

		/** リサイズ重み係数 **/
		private final double[] weight;

		/**
		 * 標準のコンストラクタ
		 *
		 * @param sash SashForm
		 * @param weights 重み付け
		 */
		public ResizeWeight(SashForm sash, double ... weights) {
			super();
			// The SashForm must have exactly one of HORIZONTAL or VERTICAL set.
			int mask = SWT.HORIZONTAL | SWT.VERTICAL;
			this.style = sash.getStyle() & mask;
			assert(this.style != mask && this.style != 0);
			this.sash = sash;
			sash.addControlListener(this);
			List<Control> list = new ArrayList<Control>();
			for( Control c : sash.getChildren() ) {
				logger.finest(c.getClass().getName());
				// Sash dividers are skipped, so weights map to the non-sash children in order, and
				// their counts must match.
				if( !(c instanceof Sash) ) {
					c.addControlListener(this);
					list.add(c);
				}
			}
			this.ctrl = list.toArray(new Control[list.size()]);
			this.weight = weights;
			assert(ctrl.length == weight.length) : ctrl.length + " != " + weight.length;
			size = new int[ctrl.length];
			for( int i=0;i<ctrl.length;i++ ) size[i] = length(ctrl[i]);
		}

		/**
		 * @see org.eclipse.swt.events.ControlAdapter#controlResized(org.eclipse.swt.events.ControlEvent)
		 */
		public void controlResized(ControlEvent e) {
			if( e.widget == sash ) {
				sashResized();
			} else if( e.getSource() instanceof Control ) {
				controlResized((Control)e.getSource());
			}
		}

		private void sashResized() {
			int childTotalWidth = 0;
			for( int i=0;i<size.length;i++ ) childTotalWidth += size[i];
			int diff = length(sash) - childTotalWidth;

			boolean tooSmall = false;
			int[] resize = new int[ctrl.length];
			for( int i=0;i<size.length;i++ ) {
				// The size change is spread by weight. For example, children of 200 and 300 in a
				// sash grown to 600 give diff 100; weights 0.3 and 0.7 then give 230 and 370.
				resize[i] = (int)(size[i] + diff * weight[i]);
				// If any pane would be 24 px or less, the resize is not applied and the baseline
				// is re-read from the actual bounds.
				tooSmall = tooSmall || resize[i] <= 24;
			}
			if( tooSmall ) {
				for( int i=0;i<size.length;i++ ) size[i] = length(ctrl[i]);
				return;
			}
			sash.setWeights(resize);
			// The applied sizes become the baseline for the next resize.
			size = resize;
		}

		private void controlResized(Control control) {
			for( int i=0;i<ctrl.length;i++ ) {
				if( control == ctrl[i] ) {
					// A child resized directly, such as by dragging a divider, updates its
					// baseline.
					size[i] = length(control);
					break;
				}
			}
		}

		/**
		 * Length is measured along the split axis: width for HORIZONTAL, height otherwise.
		 */
		private int length(Control ctrl) {
			if( style == SWT.HORIZONTAL ) {
				return ctrl.getBounds().width;
			} else {
				return ctrl.getBounds().height;
			}
		}

	}

}
