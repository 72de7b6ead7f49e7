package org.dorvarix.jive2ch;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvarix.jive2ch.util.TextUtil;
import org.dorvarix.xml.Html;

/**
 * 書き込みを表します。
 * この書き込み対しては、レス番号とタイトルを独自に保持し、また
 * ステータス（新着かどうかなど）も取得可能になっています。
 */
public class Response extends J2Bean{
	//-------------------------------------------------------------------------
	// フィールド
	//-------------------------------------------------------------------------

	private static final long serialVersionUID = 1L;

	/**
	 * このクラスのロガーです。
	 */
	private static final Logger logger = Logger.getLogger(Response.class.getName());
	
	/**
	 * 書き込み番号です。
	 */
	private int num = 0;
	
	/**
	 * 書き込みの名前です。
	 */
	private final String author;
	

	/**
	 * 書き込みのメールアドレスです。
	 */
	private final String mail;
	
	
	/**
	 * 書き込みのその他フィールドです。
	 */
	private final String misc;

	
	/**
	 * 書き込み日時です。
	 */
	private final Date date;

	
	/**
	 * 書き込み者のIDです。
	 */
	private final String id;
	
	
	/**
	 * 書き込み者の2chBEです。
	 */
	private final String be;

	
	/**
	 * タイトル
	 */
	private String title = null;
	
	
	/**
	 * 書き込み内容です。
	 */
	private final String content;


	/**
	 * プレーンテキスト形式の書き込み内容です。
	 */
	private String plain = null;
	
	
	/**
	 * AAかどうかです。
	 */
	private boolean asciiArt = false;
	
	
	/**
	 * 最近更新したレスかどうかです。
	 */
	private boolean recent = false;
	
	
	/**
	 * NGワード等に引っ掛かり非表示としてマークされているかどうかです。
	 */
	private boolean ng = false;
	
	
	/**
	 * dat解析時にエラーが発生したかどうかです。
	 */
	private boolean damepo = false;
	
	//-------------------------------------------------------------------------
	// コンストラクタ
	//-------------------------------------------------------------------------

	/**
	 * 新しく書き込みを作成します。
	 * 各フィールドの値を直接指定します。
	 * 
	 * @param author 名前
	 * @param mail E-mail
	 * @param misc その他
	 * @param content 内容
	 */
	private Response(String author, String mail, String misc, String content){
		this.author = author;
		this.mail = mail;
		this.misc = misc;
		this.content = content;
		
		// 書き込み日付
		Pattern p = Pattern.compile("(\\d+)/(\\d+)/(\\d+)\\(.\\)\\s+(\\d+):(\\d+):(\\d+)(\\.(\\d+))?");
		Matcher m = p.matcher(misc);
		if(m.find()) {
			int YY = Integer.parseInt(m.group(1));
			int MM = Integer.parseInt(m.group(2));
			int DD = Integer.parseInt(m.group(3));
			int hh = Integer.parseInt(m.group(4));
			int mm = Integer.parseInt(m.group(5));
			int ss = Integer.parseInt(m.group(6));
			
			// Two-digit years are taken as 20xx (07 to 2007), and values from 100 to 199 as
			// offsets from 1900 (107 to 2007).
			if(YY < 100) {
				YY += 2000;
			} else if(YY < 200) {
				YY += 1900;
			}
			
			// The fields are interpreted as Japan time, whatever the default time zone is.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("JST"));
			// Calendarの月は0始まり
			cal.set(YY, MM - 1, DD, hh, mm, ss);
			
			// ミリ秒を設定
			if(m.groupCount() == 8 && m.group(8) != null) {
				int milli = Integer.parseInt(m.group(8));
				switch(m.group(8).length()) {
				// The fraction is scaled to milliseconds: ".5" becomes 500 and ".78" becomes 780,
				// while three digits are used as they are.
				case 1:  milli *= 100; break;
				case 2:  milli *=  10; break;
				default: break;
				}
				cal.set(Calendar.MILLISECOND, milli);
			} else {
				// getInstance starts from the current time, so leftover milliseconds must be
				// cleared here.
				cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
			}
			
			this.date = cal.getTime();
			// Only the local copy is trimmed; the field keeps the original text. Removing each
			// match means ID and BE are searched in the remaining text, and the leftover check
			// sees only unparsed parts.
			misc = misc.substring(0, m.start()) + misc.substring(m.end());
		} else {
			this.date = null;
		}

		// ID
		p = Pattern.compile("ID:([^\\s]+)");
		m = p.matcher(misc);
		if(m.find()) {
			this.id = m.group(1);
			misc = misc.substring(0, m.start()) + misc.substring(m.end());
		} else {
			this.id = null;
		}

		// 2chBE
		p = Pattern.compile("BE:([^\\s]+)");
		m = p.matcher(misc);
		if(m.find()) {
			this.be = m.group(1);
			misc = misc.substring(0, m.start()) + misc.substring(m.end());
		} else {
			this.be = null;
		}

		// 解析仕切れなかったデータ
		if(misc.trim().length() > 0) {
			logger.fine("miscフィールドに未確認のデータが残っています: " + misc.trim());
		}

		// AA判定
		asciiArt = TextUtil.isAsciiArt(this);
	}

	
	/**
	 * 新しく書き込みを作成します。
	 * その他フィールドには現在の日時を自動的にセットします。
	 * 
	 * @param author 名前
	 * @param mail E-mail
	 * @param content 内容
	 */
	public Response(String author, String mail, String content) {
		// Produces the same date text shape that the pattern above parses, in Japan time with a
		// one-letter Japanese weekday.
		this(author, mail, DateTimeFormatter.ofPattern("yyyy/MM/dd(E) HH:mm:ss", Locale.JAPAN).format(ZonedDateTime.now(ZoneId.of("Asia/Tokyo"))), content);
	}

	
	//-------------------------------------------------------------------------
	// インスタンスメソッド
	//-------------------------------------------------------------------------
	
	/**
	 * 書き込み番号を返します。
	 * 
	 * @return 書き込み番号
	 */
	public int getNumber() {
		return this.num;
	}
	
	
	/**
	 * 書き込み番号を設定します。
	 * 
	 * @param num 書き込み番号
	 */
	public void setNumber(int num) {
		this.num = num;
	}
	
	
	/**
	 * 書き込み者の名前を返します。
	 * 
	 * @return 書き込み者の名前
	 */
	public String getAuthor() {
		return this.author;
	}


	/**
	 * 投稿者のEmailを返します。
	 * 
	 * @return メールアドレス
	 */
	public String getMail() {
		return this.mail;
	}


	/**
	 * 名前やメールアドレス以外のその他の表示文字列を返します。
	 * 
	 * @return その他の表示文字列
	 */
	public String getMisc() {
		return this.misc;
	}

	
	/**
	 * 書き込みの日付を返します。
	 * 
	 * @return 日付
	 */
	public Date getDate() {
		return date;
	}
	
	
	/**
	 * 書き込み者のIDを返します。
	 * 
	 * @return 書き込み者のID
	 */
	public String getId() {
		return this.id;
	}
	
	
	/**
	 * 書き込み者の2chBEを返します。
	 * 
	 * @return 書き込み者の2chBE
	 */
	public String getBe() {
		return this.be;
	}
	
	
	/**
	 * 書き込み内容を返します。
	 * 
	 * @return 書き込み内容
	 */
	public String getContent() {
		return this.content;
	}
	
	
	/**
	 * 書き込み内容をプレーンテキストとして返します。
	 * 変換結果は初回呼び出し時に保持されます。
	 * 
	 * @return 書き込み内容
	 */
	public String getPlainText() {
		// Computed lazily once and cached without synchronisation.
		if(this.plain == null) {
			String str = this.content;
			str = str.replaceAll("(?i)<br\\s*/?>", "\n");
			str = str.replaceAll("(?i)<a\\s+[^>]*>([^<]*)</a>", "$1");
			str = str.replaceAll("(?i)<hr\\s*[^>]*>", "");
			// Entities are unescaped last, so text such as "&lt;br&gt;" stays literal instead of
			// being taken as a tag.
			str = Html.unescape(str);
			this.plain = str;
		}
		return this.plain;
	}

	
	/**
	 * ステータスが新着であるかどうかを返します。
	 * 
	 * @return 新着の場合trueを返します。
	 */
	public boolean isNew() {
		return this.recent;
	}

	
	/**
	 * 書き込みを新着ステータスに設定します。
	 * 
	 * @param recent recentのステータス
	 */
	public void setNew(boolean recent) {
		this.recent = recent;
	}

	
	/**
	 * 書き込みがAA（アスキーアート）として扱われるかどうかを返します。
	 * 
	 * @return AA様式の場合true
	 */
	public boolean isAsciiArt() {
		return this.asciiArt;
	}

	
	/**
	 * 書き込みのアスキーアート（AA）ステータスを設定します。
	 * 
	 * @param aa アスキーアートの場合はtrue
	 */
	public void setAsciiArt(boolean aa) {
		this.asciiArt = aa;
	}

	
	/**
	 * NG属性値を返します。
	 * 
	 * @return 書き込みがNGワードに引っかかっている場合はtrue
	 * @see #setNG(boolean)
	 */
	public boolean isNG() {
		return this.ng;
	}

	
	/**
	 * NG属性値を設定します。
	 * NGワードのステータス管理に使用します。
	 * 
	 * @param ng NG属性値
	 */
	public void setNG(boolean ng) {
		this.ng = ng;
	}

	
	/**
	 * 書き込みがダメぽ属性かどうかを返します。
	 * 
	 * @return ダメぽ属性の場合はtrue
	 */
	public boolean isDamepo() {
		return this.damepo;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return this.title;
	}
	

	//-------------------------------------------------------------------------
	// 静的メソッド
	//-------------------------------------------------------------------------
	
	/**
	 * datから1行を解析して書き込みを構築します。
	 *
	 * @param line dat形式の行データ
	 * @return 書き込み
	 */
	public static Response parse(String line) {
		Response res = null;
		
		try {
			// split drops trailing empty strings, so an empty content or a line with fewer than 4
			// fields throws an index error and falls into the catch below.
			String[] elem = line.split("<>");
			res = new Response(elem[0], elem[1], elem[2], elem[3]);
			// dat形式の5番目のデータがタイトルです
			if(elem.length > 4) {
				res.title = elem[4];
			}
		} catch(RuntimeException ex) {
			logger.log(Level.FINE, "dat行の内容が不正です: " + line, ex);
			// Any malformed line still yields a response: the raw line is escaped and shown as
			// content, marked with the damepo flag.
			res = new Response("</b>もうだめぽ<b>", "", "もうだめぽ", Html.escape(line) );
			res.damepo = true;
		}
		
		return res;
	}

}
