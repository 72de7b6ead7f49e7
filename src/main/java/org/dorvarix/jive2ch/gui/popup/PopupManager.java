/*
 * Drives the hover and click popups of a thread viewer. Script in each browser calls the
 * registered function `jive2ch_callback` with an action, a target and six coordinates.
 * `CallbackFunction` forwards these to `callback`, which hands them to `rollover` or `click`.
 * `rollover` schedules a child `PopupLayer`; when that layer opens, `Listener` builds a sized
 * `ThreadBrowser` in it through `openBrowser`, and registers a new callback, so popups nest into a
 * chain of layers starting at `root`. Callbacks from a layer that already shows a child are
 * dropped, so only the topmost popup reacts.
 */
package org.dorvarix.jive2ch.gui.popup;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.ThreadBrowser;
import org.dorvarix.jive2ch.gui.ThreadViewer;
import org.dorvarix.jive2ch.gui.ThreadViewer.RefreshMode;
import org.dorvarix.jive2ch.util.NGWord;
import org.dorvarix.jive2ch.util.Pointer;

/**
 * ポップアップウィンドウの制御を行うクラスです。
 */
public class PopupManager {
	
	/** このクラスのロガー */
	private static final Logger logger = Logger.getLogger(PopupManager.class.getName());
	
	/** ポップアップ制御を行うスレッドビューワ */
	private final ThreadViewer viewer;
	
	/** ルート */
	private final PopupLayer root;
	
	/** ロールオーバー時にポップアップを開くかどうか */
	private boolean rolloverPopup = true;

	/**
	 * インスタンスを生成します。
	 * @param viewer スレッドビューワ
	 */
	public PopupManager(ThreadViewer viewer, ThreadBrowser browser) {
		this.viewer = viewer;
		// The root layer wraps the viewer's own browser and is the parent of every first-level
		// popup.
		this.root = new PopupLayer(browser.getBrowser());
		// The function object is not kept; it stays registered in the page until the browser is
		// disposed.
		new CallbackFunction(root, browser.getBrowser());
	}
	
	/**
	 * ロールオーバー時に自動的にポップアップを開くかどうかを設定します。
	 * @param rolloverPopup 自動的にポップアップを開く場合は <code>true</code>
	 */
	public void setRolloverPopup(boolean rolloverPopup) {
		this.rolloverPopup = rolloverPopup;
	}
	
	/**
	 * このポップアップグループに属するポップアップウィンドウをすべて閉じます。
	 */
	public void closeAll() {
		// Only the root's direct child is closed here; when no popup is open this does nothing.
		assert GUI.isEventDispatchThread();
		if ( root.getChild() != null ) {
			root.getChild().close();
		}
	}
	
	/**
	 * スクリプトからの呼び出しを処理します。
	 * @param rawArgs 引数
	 */
	private void callback(PopupLayer layer, Object[] rawArgs) {
		// Each argument is turned into text with `String.valueOf`, so a null becomes "null";
		// `rawArgs` is still passed to `getRectangle` so numeric values are read as numbers.
		String[] args = new String[rawArgs.length];
		for ( int i=0 ; i<rawArgs.length ; i++ ) {
			args[i] = String.valueOf(rawArgs[i]);
		}
		if ( args.length == 0 ) {
			logger.warning("パラメータが指定されていません");
			
		} else if ( args[0].equals("mouseover") && args.length > 7 ) {
			// More than 7 arguments are required: index 0 is the action, 1 the target, and 2 to 7
			// the six values read by `getRectangle`, which can still yield null when any value is
			// negative or unparsable.
			Rectangle p = getRectangle(rawArgs, 2); 
			rollover(layer, args[1], p);
			
		} else if ( args[0].equals("click") && args.length > 7 ) {
			Rectangle p = getRectangle(rawArgs, 2);
			click(layer, args[1], p);
		
		} else {
			logger.finest("コールバックは無視されました: " + Arrays.toString(args));
		}
	}

	/**
	 * rollover 処理を行います。
	 * @param target ターゲット
	 * @param rect 矩形
	 */
	private void rollover(PopupLayer layer, String target, Rectangle rect) {
		logger.finest("rollover(" + target + "," + rect + ")");
		
		// Holding the meta key overrides a disabled rollover setting.
		if ( ! rolloverPopup && ! PopupLayer.isMetaKeyPressed() ) {
			logger.finest("ロールオーバー処理は無効化されています");
			return;
		}
		
		// The delay is read from the configuration on every hover, so changes apply without
		// rebuilding this manager.
		long interval = Config.getDefault().getPopupInterval();
		
		// Reply anchors and ID links pop up on plain hover, while http and https links pop up only
		// while the meta key is held; each hover creates a fresh child layer whose `Listener`
		// builds the content once the delay passes.
		if ( target.startsWith(">>") || target.startsWith("ID:") ) {
			PopupLayer child = new PopupLayer(layer, target);
			child.addListener(new Listener(target));
			child.scheduleOpen(interval, rect);
			
		} else if ( PopupLayer.isMetaKeyPressed() && (target.startsWith("http:") || target.startsWith("https:")) ) {
			PopupLayer child = new PopupLayer(layer, target);
			child.addListener(new Listener(target));
			child.scheduleOpen(interval, rect);
			
		} else {
			logger.finest("ロールオーバー処理は無視されました: [" + target + "] " + rect);
		}
	}
	
	/**
	 * click 処理を行います。
	 * @param target ターゲット
	 * @param rect 矩形
	 */
	private void click(PopupLayer layer, String target, Rectangle rect) {
		logger.finest("click(" + target + "," + rect + ")");
		
		// The prefix test ignores case; "num:12" becomes index 11 in the response list, "num:0"
		// gives -1 and is rejected, and "num:x" fails to parse and is only logged.
		if ( target.regionMatches(true, 0, "num:", 0, 4) ) {
			try {
				int num = Integer.parseInt(target.substring(4)) - 1;
				if ( num < 0 ) {
					logger.warning("レス番号が不正です" + target);
					return;
				}
				numberPopup(layer, num, rect);
				
			} catch ( NumberFormatException ex ) {
				logger.warning("無効なレス番号が指定されました: " + target);
			}
			
		} else if ( target.startsWith("http:") || target.startsWith("https:")) {
			// Clicked links open through the application frame with the "_blank" target.
			viewer.getAppFrame().show(target, "_blank");
			
		} else {
			logger.finest("クリック処理は無視されました: [" + target + "] " + rect);
		}
	}
	
	/**
	 * 番号ポップアップメニューを表示します。
	 * @param layer 親ポップアップレイヤー
	 * @param num レス番号
	 * @param rect 矩形
	 */
	private void numberPopup(final PopupLayer layer, int num, final Rectangle rect) {
		logger.finest("numberPopup(" + num + "," + rect + ")");
		
		final org.dorvarix.jive2ch.Thread thread = viewer.getThread();
		// `num` is a zero-based position in the response list, not the response number itself.
		final Response res = thread.getResponse().get(num);
		final org.dorvarix.jive2ch.Thread th = viewer.getThread();
		if ( th == null ) return;

		// The local NG pointer decides below whether the menu offers hiding or unhiding this
		// response.
		final Pointer ptr = thread.getLocalNG();
		final Browser browser = (Browser)layer.getControl();
		assert browser != null;
		final Display display = browser.getDisplay();
		// The menu belongs to the layer's browser, and `&` in item texts marks keyboard mnemonics.
		Menu popup = new Menu(browser);
		MenuItem item;
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このレスを参照しているレスを表示");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// `getReferrer` returns numbers such as "5,9", which become the target ">>5,9"
				// opened at once (delay 0) as a child of this layer; an empty result opens
				// nothing.
				String p = getReferrer(th, res);
				if ( p.length() > 0 ) {
					String target = ">>" + p;
					PopupLayer l = new PopupLayer(layer, target);
					l.addListener(new Listener(target));
					l.scheduleOpen(0, rect);
				}
			}
		});
		
		new MenuItem(popup, SWT.SEPARATOR | SWT.HORIZONTAL);
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このレスにレス(&R)");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				viewer.getMultiPane().edit(">>" + res.getNumber() + "\n");
			}
		});
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このレスを引用してレス(&Q)");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Every line of the response gets a "> " prefix; text "a\nb" on response 3 gives
				// ">>3\n> a\n> b\n".
				String c = "\n> " + res.getPlainText().replaceAll("\n", "\n> ");
				viewer.getMultiPane().edit(">>" + res.getNumber() + c + "\n");
			}
		});
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このレスの名前を引用してレス(&N)");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				viewer.getMultiPane().edit(">>" + res.getAuthor() + "\n");
			}
		});
		
		new MenuItem(popup, SWT.SEPARATOR | SWT.HORIZONTAL);
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このレスのURLをコピー(&C)");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String url = thread.getBrowserURI().toString();
				// A trailing slash is ensured before the number is appended, so a URI with or
				// without one gives the same ".../" + number form.
				if ( ! url.endsWith("/") ) { url += "/"; }
				url += res.getNumber();
				GUI.copyToClipboard(url);
			}
		});
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このレスに引用符を付けてコピー(&R)");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				String c = "\n> " + res.getPlainText().replaceAll("\n", "\n> ");
				GUI.copyToClipboard(">>" + res.getNumber() + c + "\n");
			}
		});
		
		new MenuItem(popup, SWT.SEPARATOR | SWT.HORIZONTAL);
		item = new MenuItem(popup, SWT.PUSH);
		// The toggle stores a new pointer from `add` or `minus`, saves the thread's meta info,
		// redraws and jumps back so the view stays on this response.
		if ( ! ptr.contains(thread.getResponseCount(), res.getNumber()) ){
			item.setText("このレスをあぼ〜ん(&T)");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					thread.setLocalNG(ptr.add(res.getNumber()));
					thread.saveMetaInfo();
					viewer.reload(RefreshMode.REDRAW_ONLY);
					viewer.jump(res.getNumber());
				}
			});
		} else {
			item.setText("このレスのあぼ〜んを解除(&T)");
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					thread.setLocalNG(ptr.minus(res.getNumber()));
					thread.saveMetaInfo();
					viewer.reload(RefreshMode.REDRAW_ONLY);
					viewer.jump(res.getNumber());
				}
			});
		}
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("この名前をNGワードに追加");
		item.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The list is read, extended and written back through `setNGWords`; then the
				// viewer resets its NG words, redraws and jumps back to the response. The ID and
				// BE items below repeat this and are disabled when that field is null.
				List<NGWord> list = Config.getDefault().getNGWords();
				NGWord word = new NGWord();
				word.setNGWord(res.getAuthor());
				word.setField(NGWord.NAME);
				list.add(word);
				Config.getDefault().setNGWords(list);
				
				viewer.resetNGWord();
				viewer.reload(RefreshMode.REDRAW_ONLY);
				viewer.jump(res.getNumber());
			}
		});
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このIDをNGワードに追加(&N)");
		if ( res.getId() == null ) {
			item.setEnabled(false);
		} else {
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					List<NGWord> list = Config.getDefault().getNGWords();
					NGWord word = new NGWord();
					word.setNGWord(res.getId());
					word.setField(NGWord.ID);
					list.add(word);
					Config.getDefault().setNGWords(list);
					
					viewer.resetNGWord();
					viewer.reload(RefreshMode.REDRAW_ONLY);
					viewer.jump(res.getNumber());
				}
			});
		}
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このBEをNGワードに追加(&E)");
		if ( res.getBe() == null ) {
			item.setEnabled(false);
		} else {
			item.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					List<NGWord> list = Config.getDefault().getNGWords();
					NGWord word = new NGWord();
					word.setNGWord(res.getBe());
					word.setField(NGWord.BE);
					list.add(word);
					Config.getDefault().setNGWords(list);
					
					viewer.resetNGWord();
					viewer.reload(RefreshMode.REDRAW_ONLY);
					viewer.jump(res.getNumber());
				}
			});
		}
		
		new MenuItem(popup, SWT.SEPARATOR | SWT.HORIZONTAL);
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このレスのIDでレスフィルタ(&F)");
		if ( res.getId() == null ) {
			item.setEnabled(false);
		}
		
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("このレスの名前でレスフィルタ(&U)");
		
		new MenuItem(popup, SWT.SEPARATOR | SWT.HORIZONTAL);
		item = new MenuItem(popup, SWT.PUSH);
		item.setText("ここからまとめて...(&M)");
		
		if ( rect != null ) {
			// With a rectangle, the menu opens just below it, converted to screen coordinates by
			// the browser; otherwise it opens at the mouse cursor.
			popup.setLocation(browser.toDisplay(rect.x, rect.y + rect.height));
		} else {
			popup.setLocation(display.getCursorLocation());
		}
		popup.setVisible(true);
	}
	
	/**
	 * 指定レイヤーのポップアップにブラウザを作成してターゲットを表示します。
	 * @param layer ポップアップレイヤー
	 * @param target ターゲット
	 * @return 作成したブラウザ
	 */
	private ThreadBrowser openBrowser(PopupLayer layer, String target) {
		
		assert GUI.isEventDispatchThread();
		final Popup popup = layer.getPopup();
		// The hotspot comes from the parent layer and is in that parent's control coordinates.
		final Rectangle hotspot = layer.getParent().getHotspot();
		final Display display = popup.getDisplay();
		
		// ポップアップウィンドウを作成
		popup.getShell().setAlpha(230);
		// The base HTML gets the parameter popup=popup; an `IOException` while loading it is
		// rethrown unchecked.
		final ThreadBrowser browser = new ThreadBrowser(popup, SWT.NONE);
		try {
			Map<String,String> param = new HashMap<String,String>();
			param.put("popup", "popup");
			browser.showBaseHTML(param);
			browser.setThread(viewer.getThread());
		} catch ( IOException ex ) {
			throw new IllegalStateException(ex);
		}
		browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		Browser b = browser.getBrowser();
		
		// ポップアップウィンドウを大きめに作成
		Point cursor = null;
		// The anchor is the parent's hotspot converted to screen coordinates, or else the cursor
		// moved 5 pixels left and 5 down.
		if ( hotspot != null ) {
			PopupLayer parent = layer.getParent();
			cursor = parent.getControl().toDisplay(hotspot.x, hotspot.y);
		} else {
			cursor = display.getCursorLocation();
			cursor.x -= 5; cursor.y += 5;
		}
		// A 460 by 150 shell is set first so the helper can lay out the target and measure it; a
		// null measure keeps this size.
		Point size = b.computeSize(460, 150);
		popup.getShell().setSize(size);
		
		// コンテンツの表示場所を計算
		PopupHelper helper = new PopupHelper(layer, browser);
		Point newSize = helper.showTargetAndCalRect(target);
		if ( newSize == null ) newSize = new Point(size.x, size.y);
		
		// ポップアップのサイズ・位置を算出
		final Rectangle screen = display.getClientArea();
		// Twenty extra pixels are added to the height, then each side is capped at the screen's
		// client area.
		size = b.computeSize(newSize.x, newSize.y + 20);
		size.x = Math.min(screen.width, size.x);
		size.y = Math.min(screen.height, size.y);

		// The popup sits above the anchor and is shifted to stay on screen; on a 1280x1024 screen
		// at 0,0, size 400x300 and anchor (1100,200) gives x = max(0, min(1100, 880)) = 880 and y
		// = max(0, min(-100, 724)) = 0.
		int x = Math.max(screen.x, Math.min(cursor.x, screen.x + screen.width - size.x));
		int y = Math.max(screen.y, Math.min(cursor.y - size.y, screen.y + screen.height - size.y));
		
		// ポップアップの表示
		Rectangle r = new Rectangle(x, y, size.x, size.y);
		popup.getShell().setBounds(r);
		logger.finer("ポップアップサイズ設定: " + r);
		// Registering a callback in the new browser lets links inside it open popups with this
		// layer as their parent.
		new CallbackFunction(layer, b);
		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest("ポップアップをオープンしました: [" + target + "] " + popup.getShell().getBounds());
		}
		return browser;
	}
	
	/**
	 * 指定レスを参照しているレスの番号を取得します。
	 * @param th スレッド
	 * @param res レス
	 * @return 参照しているレスの番号
	 */
	private static String getReferrer(org.dorvarix.jive2ch.Thread th, Response res) {
		StringBuilder buffer = new StringBuilder();
		// Matches one or two of '>', '＞' or '≫' followed by ASCII or full-width digits;
		// `Integer.parseInt` accepts full-width digits, so "＞＞１２" yields 12.
		Pattern p = Pattern.compile("[>＞≫]{1,2}([\\d０-９]+)");
		for ( Response r : th.getResponse() ) {
			String text = r.getPlainText();
			Matcher m = p.matcher(text);
			while ( m.find() ) {
				if ( Integer.parseInt(m.group(1)) == res.getNumber() ) {
					if ( buffer.length() > 0 ) buffer.append(",");
					buffer.append(r.getNumber());
					// Stopping at the first match lists each referring response once, in list
					// order.
					break;
				} // if
			}
		} // for
		return buffer.toString();
	}
	
	/**
	 * 配列から矩形を取得します。
	 * @param args 引数
	 * @param offset オフセット
	 * @return 矩形
	 */
	private static Rectangle getRectangle(Object[] args, int offset) {
		// Six values starting at `offset` are needed; fewer gives null.
		if ( args.length <= offset + 5 ) return null;
		int x0 = intValue(args[offset + 0]);
		int y0 = intValue(args[offset + 1]);
		int x1 = intValue(args[offset + 2]);
		int y1 = intValue(args[offset + 3]);
		int w = intValue(args[offset + 4]);
		int h = intValue(args[offset + 5]);
		if ( x0 < 0 || y0 < 0 || x1 < 0 || y1 < 0 || w < 0 || h < 0 ) return null;
		// Any negative value, including the -1 from a failed `intValue`, gave null above; x0=10,
		// y0=20, x1=110, y1=220, w=50, h=16 gives the rectangle (100,200,50,16).
		return new Rectangle(x1 - x0, y1 - y0, w, h);
	}

	/**
	 * オブジェクトをint値に変換します。
	 * @param obj オブジェクト
	 * @return int値
	 */
	private static int intValue(Object obj) {
		if ( obj instanceof Number ) {
			// Numbers are truncated, so 12.7 becomes 12.
			return ((Number)obj).intValue();
		} else {
			try {
				return Integer.parseInt(String.valueOf(obj));
			} catch ( NumberFormatException ex ) {
				logger.warning("数値形式が不正です: " + obj);
				// The value -1 makes `getRectangle` reject the whole rectangle.
				return -1;
			}
		}
	}
	
	/**
	 * ポップアップレイヤーのイベントリスナーです。
	 */
	private class Listener implements PopupLayer.Listener {

		/** ターゲット */
		private final String target;
		
		/**
		 * インスタンスを生成します。
		 * @param target ターゲット
		 */
		public Listener(String target) { this.target = target; }
		
		/**
		 * {@inheritDoc}
		 */
		public void popupOpening(PopupLayer.Event e) {
			// The new browser is given to the event as the layer's control, which `numberPopup`
			// later casts to `Browser` and `openBrowser` uses to convert its hotspot.
			ThreadBrowser browser = openBrowser(e.getPopupLayer(), target);
			e.setControl(browser.getBrowser());
		}
	
		/**
		 * {@inheritDoc}
		 */
		public void popupClosing(PopupLayer.Event e) {
			// nothing to do
		}
			
	}
	
	/**
	 * コールバックを受けるためのブラウザファンクションです。
	 */
	private class CallbackFunction extends BrowserFunction {
		
		/** 親のポップアップレイヤー */
		private final PopupLayer layer;
		
		/**
		 * インスタンスを生成します。
		 */
		public CallbackFunction(PopupLayer layer, Browser browser) {
			// Makes `jive2ch_callback` callable from script in this browser; the dispose listener
			// unregisters it along with the browser.
			super(browser, "jive2ch_callback");
			this.layer = layer;
			browser.addDisposeListener(new DisposeListener() {
				public void widgetDisposed(DisposeEvent e) { dispose(); }
			});
		}
		
		/**
		 * {@inheritDoc}
		 */
		public Object function(Object[] arguments) {
			try {
				if ( logger.isLoggable(Level.FINEST) ) {
					logger.finest("スクリプトコールバック: " + Arrays.toString(arguments));
				}
				// A layer that already shows a child ignores its own events, so only the topmost
				// popup handles hovers and clicks.
				if ( layer.hasShowingChild() ) {
					logger.finer("一番上のポップアップ以外からのコールバックは無視されます");
					return null;
				}
				callback(layer, arguments);
				if ( logger.isLoggable(Level.FINEST) ) {
					logger.finest("スクリプトコールバック処理の終了: " + Arrays.toString(arguments));
				}
				return null;
			} catch ( Exception ex ) {
				// Any exception is reported through `J2Component.fatal`, and the script always
				// receives null.
				J2Component.fatal(ex);
				return null;
			}
		}
		
	}

}
