/*
 * Lets users post replies to threads on boards whose addresses match two host patterns. The
 * service builds a starting form and submits it through the default user agent in a loop. It sorts
 * each response page by its title and a marker comment. A confirmation page is shown to the user
 * and, if accepted, its own form is posted again; success, errors and unknown pages end the loop.
 * Posting time and any interval the server imposes are stored on the board, and subject and
 * file-name parsing use two fixed pattern parsers.
 */
package org.dorvarix.jive2ch.func;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Display;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Kakiko;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.gui.dialog.BrowserDialog;
import org.dorvarix.jive2ch.util.Debug;
import org.dorvarix.jive2ch.util.XML;
import org.dorvarix.xml.parser.HTMLDocumentBuilderFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * 2ch タイプサービスクラスです。
 */
class Ch2Service extends Service {

	// ********************************************************************************
	// 定数
	
	/** ロガー */
	private static final Logger logger = Logger.getLogger(Ch2Service.class.getName());
	
	/** スレッドのタイトルを解析するパーサーです。 */
	private static final Parser SUBJECT = new PatternParser("(.*)<>(.*)\\s+\\((\\d+)\\).*", 1, 2, 3);

	/** スレッドのファイル名を解析するパーサーです。 */
	private static final Parser FILENAME = new PatternParser("(\\d+)\\.dat", 1);
	

	// ********************************************************************************
	// コンストラクタ

	/**
	 * 2ch タイプのサービスを構築します。
	 */
	public Ch2Service() {
		super();
		// A board URL is accepted when its host matches and a first path segment with no slash,
		// "?" or "&" is followed by a slash.
		addAcceptPattern("http://[^/]*\\.2ch\\.net/[^/?&]+/.*");
		addAcceptPattern("http://[^/]*\\.bbspink\\.com/[^/?&]+/.*");
	}

	
	// ********************************************************************************
	// オペレーション
	
	/**
	 * 指定されたスレッドにレスを書き込みます。
	 * 
	 * @param thread スレッド
	 * @param kakiko 書き込むレス
	 * @return サービスへの書き込みに成功した場合は {@code true} が、失敗した場合は {@code false} を返します。
	 * @throws IOException サービスへの書き込みに失敗した場合
	 */
	@Override
	public boolean contribute(org.dorvarix.jive2ch.Thread thread, Kakiko kakiko) throws IOException {

		URI base = thread.getBoard().getURI();
		URI uri = base.resolve("/test/bbs.cgi?guid=ON").normalize();
		Map<String,String> param = new HashMap<String,String>();
		param.put("FROM", kakiko.getName());
		param.put("mail", kakiko.getMail());
		param.put("MESSAGE", kakiko.getContent());
		// The starting form carries the board, key and time fields, while the map supplies the
		// user's name, mail and text.
		Document html = getDefaultForm(thread, uri);
		for(;;) {
			
			html = UserAgent.getDefault().submit(uri, html, param);
			// Cleared so that a later round submits the confirmation page's form with only the
			// values that page holds.
			param.clear();
			// HTML 取得後の post 処理
			Date now = new Date();
			Board board = thread.getBoard();
			// Stamped and saved after every response, whatever its outcome.
			board.setContributeDate(now);
			board.saveMetaInfo();
			
			// エラータイプの判定をおこなう
			String title = XML.evalString("/html/head/title", html);
			String mark = XML.evalString("//comment()[contains(.,'2ch_X:')]", html);
			logger.finer("title=" + title + "; mark=" + mark);
			if(title.contains("書きこみました") || mark.contains("2ch_X:true")) {
				logger.info("書き込みに成功しました");
				return true;
			} else {
				// The dialog opens for every response that is not a plain success, errors
				// included; its answer is used only on a confirmation page.
				boolean ok = showMessage(html, title);
				boolean confirm = title.contains("書き込み確認") || mark.contains("2ch_X:cookie");
				if(mark.contains("2ch_X:false")) {
					logger.info("書き込みに成功しました (警告付き)");
					return true;
				} else if(mark.contains("2ch_X:check")) {
					logger.info("内容確認が返ってきました");
					return false;
				} else if(confirm) {
					logger.info("書き込み確認が返ってきました");
					// Cancelling a confirmation stops here. Accepting falls through, so the error
					// checks still run before the loop posts again.
					if(!ok) return false;
				}
				if(title.contains("ＥＲＲＯＲ") || mark.contains("2ch_X:error")) {
					logger.info("書き込みに失敗しました");
					// 連続書き込み規制の検出
					String text = html.getDocumentElement().getTextContent();
					Matcher m = Pattern.compile("\\s*-\\s+593\\s+(\\d+)\\s*sec").matcher(text);
					if(m.find()) {
						int sec = Integer.parseInt(m.group(1));
						// Text such as "- 593 60 sec" sets an interval of 60 * 1000 = 60000 ms.
						thread.getBoard().setContributeInterval(sec * 1000);
						logger.finer("連続書き込み規制を検出: " + sec + " 秒");
					}
					Debug.dump("書き込みエラー内容", html);
					return false;
				} else if(title.contains("お茶でも")) {
					logger.info("サーバ過負荷っぽい");
					return false;
				} else if(!confirm) {
					// Only a confirmation page is posted again; a page of no known kind ends the post.
					logger.info("不明な応答が返ってきました");
					return false;
				}
			}
			
		}
		
	}
	
	/**
	 * 書き込み後に呼び出されるメッセージ表示ダイアログです。
	 * 
	 * @param html 応答の HTML
	 * @param title ダイアログのタイトル
	 * @return OK が選択された場合は {@code true}
	 */
	private static boolean showMessage(Document html, String title) {
		final String response = XML.toString(html);
		if(logger.isLoggable(Level.FINEST)) logger.finest(response);
		final J2Dialog.Option[] o = new J2Dialog.Option[1];
		Runnable r = new Runnable(){
			public void run() {
				BrowserDialog dialog = new BrowserDialog(GUI.getSystemComponent());
				dialog.setTitle(title);
				dialog.setText("<html><style>body{font-size:12px;}</style>" + response);
				dialog.setOptions(J2Dialog.Option.OK, J2Dialog.Option.CANCEL);
				dialog.setDefaultOption(J2Dialog.Option.OK);
				dialog.open();
				o[0] = (J2Dialog.Option) dialog.getSelectedOption();
			}
		};
		// syncExec runs the dialog on the SWT user-interface thread and blocks until it closes;
		// the one-element array carries the choice out of the anonymous class.
		Display.getDefault().syncExec(r);
		logger.fine("選択した動作: " + o[0]);
		// Any other choice, such as Cancel, gives false.
		return o[0] == J2Dialog.Option.OK;
	}
	
	/**
	 * デフォルトのフォームを下敷きにしたドキュメントを生成します。
	 * @param thread スレッド
	 * @param uri 送信先
	 * @return フォームを含むドキュメント
	 */
	private static Document getDefaultForm(org.dorvarix.jive2ch.Thread thread, URI uri) {
		
		URI base = thread.getBoard().getURI();
		Date recent = thread.getRecentAccess();
		// A thread with no recorded access falls back to five hours before now.
		if(recent == null) recent = new Date(System.currentTimeMillis() - 5 * 60 * 60 * 1000);
		// A board path "/news/" gives bbs "news", and a file name "1234567890.dat" gives key
		// "1234567890"; time is given in whole seconds.
		String bbs  = base.getPath().replaceAll("/([^/]+)/.*", "$1");
		String key  = thread.getFileName().replaceAll("(\\d+).*", "$1");
		String time = String.valueOf(recent.getTime() / 1000L);
		String submit = "書き込む";
		
		StringBuilder buffer = new StringBuilder();
		buffer.append("<html>");
		buffer.append("<form action=\"" + uri + "\">");
		buffer.append("<input name=\"bbs\" value=\"" + bbs + "\"/>");
		buffer.append("<input name=\"key\" value=\"" + key + "\"/>");
		buffer.append("<input name=\"time\" value=\"" + time + "\"/>");
		buffer.append("<input name=\"submit\" value=\"" + submit + "\"/>");
		buffer.append("<input name=\"FROM\" value=\"\"/>");
		buffer.append("<input name=\"mail\" value=\"\"/>");
		buffer.append("<input name=\"MESSAGE\" value=\"\"/>");
		buffer.append("</form>");
		buffer.append("</html>");
		
		HTMLDocumentBuilderFactory factory = new HTMLDocumentBuilderFactory();
		try {
			return factory.newDocumentBuilder().parse(new InputSource(new StringReader(buffer.toString())));
		} catch(Exception ex) {
			// A parse failure is rethrown unchecked, so callers need not declare it.
			throw new IllegalStateException(ex);
		}
		
	}
	
	@Override
	protected Parser getSubjectParser() {
		// A subject line such as "1234567890.dat<>Title (42)" yields the file name, title and
		// response count from groups 1 to 3.
		return SUBJECT;
	}

	@Override
	protected Parser getFileNameParser() {
		// Takes the digits before ".dat" as the thread's key.
		return FILENAME;
	}

	
}
