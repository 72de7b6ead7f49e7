/*
 * Fills a popup's thread browser with content chosen from a hovered target string, then measures
 * the rendered size so the caller can fit the popup. showTargetAndCalRect picks a branch by the
 * form of the target: a response anchor, an image URL, a poster ID, or another http URL. Anchors,
 * IDs and thread URLs are drawn through the two showHtml overloads and then measured by running
 * script in the browser. Thread URLs are first resolved through Service into a quicklook of their
 * responses; when that fails, the browser loads the URL itself and no size is returned.
 */
package org.dorvarix.jive2ch.gui.popup;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.Jive2ch;
import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.func.Service;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.ThreadBrowser;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.xml.Html;

/**
 * スレッドのポップアップウィンドウ表示のためのヘルパークラスです。
 *
 */
class PopupHelper {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(PopupHelper.class.getName());

	/** ポップアップレイヤー */
	private final PopupLayer layer;

	/** スレッドブラウザ表示部 **/
	private final ThreadBrowser browser;

	/**
	 * スレッドポップアップウィンドウ表示のためのヘルパークラスを構築します。
	 * @param layer ポップアップレイヤー
	 * @param browser ポップアップを処理するスレッドブラウザ部
	 */
	public PopupHelper(PopupLayer layer, ThreadBrowser browser) {
		this.browser = browser;
		this.layer = layer;
	}

	/**
	 * ロケーションの計算と画面表示を試みます。
	 *
	 * @param target ターゲットロケーション
	 * @return ロケーションに含まれるリンク先のサイズ
	 */
	public Point showTargetAndCalRect(String target) {
		if(target.startsWith(">>")) {

			// アンカーをポップアップ表示する場合のサイズを計算
			showHtml(this.browser, target.substring(2));
			return this.getElementSize(this.browser, "content");


		} else if(target.toLowerCase().matches("http://.*\\.(jpg|jpeg|gif|png|tif|tiff)")) {

			// 画像リンクの判定
			return this.showImageTarget(target);


		} else if(target.startsWith("ID:")) {

			// IDの判定および表示
			String id = target.substring(3);
			// Builds a comma list of every response number whose ID equals the target, e.g.
			// "ID:abc" posted by responses 3 and 7 gives "3,7", which is then drawn like an
			// anchor.
			org.dorvarix.jive2ch.Thread thread = this.browser.getThread();
			StringBuilder buffer = new StringBuilder();
			for(Response res : thread.getResponse()) {
				if(id.equals(res.getId())) {
					if(buffer.length() > 0) buffer.append(',');
					buffer.append(res.getNumber());
				}
			}
			showHtml(this.browser, buffer.toString());
			return this.getElementSize(this.browser, "content");


		} else if(target.startsWith("http://")) {

			// HTTPスレッドのクイックルックの実行
			List<Response> list = this.getTopResponse(target);
			// A title is only set as the tooltip when the first quicklook response carries one.
			if(list != null) {
				if(list.size() > 0 && list.get(0).getTitle() != null) {
					this.browser.getBrowser().setToolTipText(list.get(0).getTitle());
				}
				showHtml(this.browser, list);
				return this.getElementSize(this.browser, "content");
			} else {
				// Quicklook gave nothing, so the popup browses the URL directly with external URLs
				// allowed and JavaScript off; null tells the caller no size is known.
				this.browser.setExternalURLEnabled(true);
				this.browser.getBrowser().setJavascriptEnabled(false);
				this.browser.getBrowser().setUrl(target);
				return null;
			}

		} else {
			return null;
		}
	}

	/**
	 * 画像の表示を試みます。
	 *
	 * @param target ターゲットロケーション
	 * @return リンク先のサイズ
	 */
	public Point showImageTarget(String target) {
		// A mouse press anywhere on the browser closes the popup layer, and each call adds one
		// more such listener.
		this.browser.getBrowser().addMouseListener(new MouseAdapter(){
			public void mouseDown(MouseEvent e) {
	    		PopupHelper.this.layer.close();
	    	}
	    });
		// The target is HTML-escaped for both the title and the src attribute.
		String html =
		"<html><body style=\"margin:0px; padding:0px;\"><div id=\"content\">" +
		"<img id=\"img\" title=\"" + Html.escape(target) + "\" src=\"" + Html.escape(target) + "\">" +
		"</div>" +
		"</body>" +
		"</html>";
		this.browser.setHTML(html);
		// The size is taken from the img element itself rather than the surrounding content div.
		return this.getElementSize(this.browser, "img");
	}

	/**
	 * Returns the quicklook responses for a thread URL, or null when no Service handles the URL or
	 * any step throws; the response pointer defaults to "1" when the URL names none.
	 */
	private List<Response> getTopResponse(String threadUri) {
		try {
			URI u = new URI(threadUri);
			Service svc = Service.getService(u);
			if(svc == null) return null;
			URI uri = svc.getDataURI(u);
			URI boardUri = svc.getBoardURI(uri);
			String fileName = svc.getFileName(uri);
			Pointer pointer = svc.getResponsePointer(u);
			if(pointer == null) pointer = Pointer.compile("1");

			// The Category, Board and Thread objects are built only so that Thread.quicklook has a
			// thread to read.
			Category cat = new Category(Jive2ch.getDefault(), "無題");
			Board board = svc.createBoard(cat, "無題", boardUri);
			org.dorvarix.jive2ch.Thread thread = svc.createThread(board, fileName, "無題", 1);
			return org.dorvarix.jive2ch.Thread.quicklook(thread, pointer);
		} catch(Exception ex) {
			// Failures are logged at FINE only, since the caller falls back to loading the URL.
			logger.log(Level.FINE, "スレのクイックルックに失敗しました", ex);
			return null;
		}
	}

	private Point getElementSize(ThreadBrowser browser, String id) {
		// Each size is read by evaluating script in the browser; the result is null unless both
		// width and height come back as Numbers.
		Object width = browser.getBrowser().evaluate("return document.getElementById('" + id + "').offsetWidth;");
		Object height = browser.getBrowser().evaluate("return document.getElementById('" + id + "').offsetHeight;");
		if(width instanceof Number && height instanceof Number) {
			return new Point(((Number)width).intValue(), ((Number)height).intValue());
		} else {
			return null;
		}
	}

	/**
	 * ポップアップ表示用のHTMLをブラウザーウィンドウに表示します。
	 *
	 * @param browser ブラウザウィンドウ
	 * @param pointer 表示するレスのポインタ
	 */
	private void showHtml(ThreadBrowser browser, String pointer) {
		// Pointer.compile runs outside the try, so only an IOException from drawing is routed to
		// J2Component.fatal.
		Pointer p = Pointer.compile(pointer);
		try {
			Map<String,String> param = new HashMap<String,String>();
			param.put("popup",	"popup");
			// The "popup" parameter goes to both showBaseHTML and addResponse, and nothing is
			// drawn once the browser widget is disposed.
			if(! browser.getBrowser().isDisposed()) {
				browser.showBaseHTML(param);
				browser.addResponse(p, param);
			}
		} catch(IOException ex) {
			J2Component.fatal(ex);
		}
	}

	/**
	 * レスリストを指定してポップアップ表示用のHTMLをブラウザーウィンドウに表示します。
	 *
	 * @param browser ブラウザウィンドウ
	 * @param list 表示するレスのリスト
	 */
	private void showHtml(ThreadBrowser browser, List<Response> list) {
		try {
			Map<String,String> param = new HashMap<String,String>();
			param.put("popup",	"popup");
			if(! browser.getBrowser().isDisposed()) {
				browser.showBaseHTML(param);
				browser.addResponse(list, param);
			}
		} catch(IOException ex) {
			J2Component.fatal(ex);
		}
	}

}
