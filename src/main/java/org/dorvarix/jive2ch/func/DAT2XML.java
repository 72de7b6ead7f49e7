package org.dorvarix.jive2ch.func;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvarix.xml.Html;
import org.dorvarix.xml.Xml;

/**
 * DAT 形式を XML 形式に変換します。
 */
public final class DAT2XML {

	// ********************************************************************************
	// 定数

	private static final Logger logger = Logger.getLogger(DAT2XML.class.getName());
	
	// ********************************************************************************
	// コンストラクタ
	
	/**
	 * 本クラスはインスタンスを生成しません。
	 */
	private DAT2XML() {}
	
	// ********************************************************************************
	// ユーティリティ

	/**
	 * DAT 形式のデータを XML 形式に変換します。
	 * <code><pre>&lt;message&gt;
	 *   &lt;name&gt;NAME&lt;/name&gt;
	 *   &lt;mail&gt;sage&lt;/mail&gt;
	 *   &lt;date utc="1234567890000"&gt;YYYY/MM/DD(x) HH:mm:ss&lt;/date&gt;
	 *   &lt;id&gt;XXXXXXXX&lt;/id&gt;
	 *   &lt;content&gt;
	 *     本文
	 *   &lt;/content&gt;
	 * &lt;/message&gt;</pre></code>
	 * @param datLine 変換したい DAT 形式の文字列
	 * @param buffer 変換後の XML データ出力先
	 * @throws IOException 変換に失敗した場合
	 * @throws NullPointerException パラメータに {@code null} を指定した場合
	 */
	public static void convert(String datLine, Appendable buffer) throws IOException {
		// Any runtime failure, such as too few fields or a bad number, becomes an IOException that
		// quotes the line; only the text of the cause is kept.
		try {
			convert2(datLine, buffer);
		} catch(RuntimeException ex) {
			throw new IOException("未対応の dat 形式を検出しました: " + datLine + "; " + ex);
		}
	}
	
	/**
	 * DAT 形式の 1 行を XML 形式に変換します。
	 * @param datLine 変換したい DAT 形式の文字列
	 * @param buffer 変換後の XML データ出力先
	 * @throws IOException 出力に失敗した場合
	 */
	private static void convert2(String datLine, Appendable buffer) throws IOException {
		
		// At least four fields are required. split drops trailing empty strings, so "a<>b<>c<>"
		// gives three elements and fails here.
		String[] elem = datLine.split("<>");
		String name = elem[0];
		String mail = elem[1];
		String misc = elem[2];
		String content = elem[3];
		// The fifth field is optional and becomes a title element.
		String title = elem.length > 4 ? elem[4] : null;
		
		// 日時情報の抽出
		Date date = null;
		// This matches text such as "08/01/02(水) 12:34:56", with an optional fraction after a dot.
		Pattern p = Pattern.compile("(\\d+)/(\\d+)/(\\d+)\\(.\\)\\s+(\\d+):(\\d+):(\\d+)(\\.(\\d+))?");
		Matcher m = p.matcher(misc);
		if(m.find()) {
			int YY = Integer.parseInt(m.group(1));
			int MM = Integer.parseInt(m.group(2));
			int DD = Integer.parseInt(m.group(3));
			int hh = Integer.parseInt(m.group(4));
			int mm = Integer.parseInt(m.group(5));
			int ss = Integer.parseInt(m.group(6));
			// Short years are widened: "08" becomes 2008, and "108" becomes 2008 too.
			if(YY < 100) YY += 2000;
			else if(YY < 200) YY += 1900;
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("JST"));
			// Calendar の月は 0 始まり
			cal.set(YY, MM - 1, DD, hh, mm, ss);
			// The fraction is read as milliseconds: ".5" is 500 and ".78" is 780.
			if(m.group(8) != null) cal.set(Calendar.MILLISECOND, Integer.parseInt((m.group(8) + "00").substring(0, 3)));
			else cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
			date = cal.getTime();
			// The matched parts are removed from misc, so the leftover check below sees only
			// unknown text.
			misc = misc.substring(0, m.start()) + misc.substring(m.end());
		}
		
		// ID 情報の抽出
		String id = null;
		// "ID:abc123 BE:..." gives "abc123"; the token ends at whitespace.
		p = Pattern.compile("ID:([^\\s]+)");
		m = p.matcher(misc);
		if(m.find()) {
			id = m.group(1);
			misc = misc.substring(0, m.start()) + misc.substring(m.end());
		}

		// BE 情報の抽出
		String be = null;
		p = Pattern.compile("BE:([^\\s]+)");
		m = p.matcher(misc);
		if(m.find()) {
			be = m.group(1);
			misc = misc.substring(0, m.start()) + misc.substring(m.end());
		}
		// Leftover text is only logged and never written out.
		if(misc.trim().length() > 0) {
			logger.fine("miscフィールドに未確認のデータが残っています: " + misc.trim());
		}
		
		// コンテンツの変換
		content = content.replaceAll("<br\\s*/?>", "\n");
		content = content.replaceAll("<a\\s+[^>]*>([^<]*)</a>", "$1");
		content = Html.unescape(content);
		content = Xml.escape(content);
		content = content.replaceAll("\n", "<br/>");
		
		// This runs on escaped text, which is why the pointer pattern looks for "&gt;".
		content = parsePointer(content);
		content = parseLink(content);
		
		// 生成
		buffer.append("\t<message>\n");

		if(title != null) {
			buffer.append("\t\t<title>"); Xml.escape(buffer, title); buffer.append("</title>\n");
		}
		buffer.append("\t\t<name>"); Xml.escape(buffer, name); buffer.append("</name>\n");
		buffer.append("\t\t<mail>"); Xml.escape(buffer, mail); buffer.append("</mail>\n");
		
		if(date != null) {
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss");
			// The text shows the post's own Japan time, whatever the default time zone is.
			df.setTimeZone(TimeZone.getTimeZone("JST"));
			buffer.append("\t\t<date utc=\"").append(String.valueOf(date.getTime())).append("\">");
			Xml.escape(buffer, df.format(date));
			buffer.append("</date>\n"); 
		}

		if(id != null) {
			buffer.append("\t\t<id>"); Xml.escape(buffer, id); buffer.append("</id>\n");
		}
		
		if(be != null) {
			buffer.append("\t\t<be>"); Xml.escape(buffer, be); buffer.append("</be>\n");
		}
		
		// Content is appended raw because it is already escaped and holds the generated br and a
		// tags.
		buffer.append("\t\t<content>").append(content).append("</content>\n");
		
		buffer.append("\t</message>\n");
		
	}
	
	/**
	 * レス番号ポインタ部分をリンクに変換する。
	 * @param content 本文
	 * @return リンクを含む本文
	 */
	private static String parsePointer(String content) {
		StringBuilder buffer = new StringBuilder();
		// One or two "&gt;", "＞" or tab plus "≫", then up to four half- or full-width digits;
		// "&gt;&gt;12" is an example.
		Pattern pattern = Pattern.compile("(&gt;|＞|\t≫){1,2}([\\d０-９]{1,4})");
		Matcher matcher = pattern.matcher(content);
		int end=0;
		while(matcher.find()) {
			if(matcher.start() != end) {
				buffer.append(content, end, matcher.start());
			}
			// Integer.parseInt accepts full-width digits, so "１２" gives 12.
			int num = Integer.parseInt(matcher.group(matcher.groupCount()));
			// Only numbers 1 to 1001 are linked; "&gt;&gt;0" or "&gt;&gt;5000" is copied as it is.
			if(0 < num && num <= 1001) {
				buffer.append("<a href=\"#n" + num + "\">");
				buffer.append(matcher.group(0));
				buffer.append("</a>");
			} else {
				buffer.append(matcher.group(0));
			}
			end = matcher.end();
		}
		buffer.append(content, end, content.length());
		return buffer.toString();
	}
	
	/**
	 * URL 部分をリンクに変換する。
	 * @param content 本文
	 * @return リンクを含む本文
	 */
	private static String parseLink(String content) {
		StringBuilder buffer = new StringBuilder();
		// The address ends before white space or the next tag, such as the generated break.
		Pattern pattern = Pattern.compile("h?ttp://[^\\s<]*");
		Matcher matcher = pattern.matcher(content);
		int end=0;
		while(matcher.find()) {
			if(matcher.start() != end) {
				buffer.append(content, end, matcher.start());
			}
			String url = matcher.group();
			if(url.startsWith("ttp:")) {
				// URL は h が欠落して検出されるケースが存在する
				url = "h" + url;
			}
			buffer.append("<a href=\"").append(url).append("\">").append(url).append("</a>");
			end = matcher.end();
		}
		buffer.append(content, end, content.length());
		return buffer.toString();
	}
	
}
