/*
 * Prepares text for posting, builds search keys and guesses whether a response is ASCII art.
 * normalizeToContribute scans characters one at a time against a Shift_JIS encoder, replacing what
 * it cannot encode with HTML entity references. toSearchString runs each character through
 * toSearch, which folds width, case, hiragana and kana voicing onto one half-width key through the
 * two kana tables. isAsciiArt strips URLs from the plain text, then weighs symbol counts against
 * other characters using isZenkakuKigo and isHankakuKigo.
 */
package org.dorvarix.jive2ch.util;

import java.nio.charset.CharsetEncoder;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvarix.jive2ch.Response;
import org.dorvarix.xml.Html;

/**
 * テキスト出力用ユーティリティです。
 * 
 */
public final class TextUtil {

	/**
	 * ロガー
	 */
	private static final Logger logger = Logger.getLogger(TextUtil.class.getName());

	/** URL を表す正規表現 */
	public static final String PATTERN_URL_REGEX = "(h?ttps?|ftp)://[\\p{Alnum}\\p{Punct}]{1,}";

	/** URL を表す正規表現の Pattern オブジェクト */
	public static final Pattern PATTERN_URL = Pattern.compile(PATTERN_URL_REGEX);

	/** アンカーを表す正規表現 */
	public static final String PATTERN_POINTER_REGEX = "[>＞≫]{1,2}([\\d０-９]{1,4}((-[\\d０-９]{1,4})|(,[\\d０-９]{1,4}))*)";

	/** アンカーを表す正規表現の Pattern オブジェクト */
	public static final Pattern PATTERN_POINTER = Pattern.compile(PATTERN_POINTER_REGEX);

	/**
	 * 全角カナ
	 */
	private static final char [] KANA_ZEN = { 'ァ', 'ア', 'ィ', 'イ', 'ゥ', 'ウ', 'ェ', 'エ', 'ォ', 'オ',
			'カ', 'ガ', 'キ', 'ギ', 'ク', 'グ', 'ケ', 'ゲ', 'コ', 'ゴ', 'サ', 'ザ', 'シ', 'ジ', 'ス', 'ズ',
			'セ', 'ゼ', 'ソ', 'ゾ', 'タ', 'ダ', 'チ', 'ヂ', 'ッ', 'ツ', 'ヅ', 'テ', 'デ', 'ト', 'ド',
			'ナ', 'ニ', 'ヌ', 'ネ', 'ノ', 'ハ', 'バ', 'パ', 'ヒ', 'ビ', 'ピ', 'フ', 'ブ', 'プ', 'ヘ', 'ベ',
			'ペ', 'ホ', 'ボ', 'ポ', 'マ', 'ミ', 'ム', 'メ', 'モ', 'ャ', 'ヤ', 'ュ', 'ユ', 'ョ', 'ヨ',
			'ラ', 'リ', 'ル', 'レ', 'ロ', 'ヮ', 'ワ', 'ヰ', 'ヱ', 'ヲ', 'ン', 'ヴ', 'ヵ', 'ヶ', 'ヷ',
			'ヸ', 'ヹ', 'ヺ', '・', 'ー', };
	
	/**
	 * 半角カナ
	 */
	private static final char [] KANA_HAN = { 'ｱ', 'ｱ', 'ｲ', 'ｲ', 'ｳ', 'ｳ', 'ｴ', 'ｴ', 'ｵ', 'ｵ',
			'ｶ', 'ｶ', 'ｷ', 'ｷ', 'ｸ', 'ｸ', 'ｹ', 'ｹ', 'ｺ', 'ｺ', 'ｻ', 'ｻ', 'ｼ', 'ｼ', 'ｽ', 'ｽ',
			'ｾ', 'ｾ', 'ｿ', 'ｿ', 'ﾀ', 'ﾀ', 'ﾁ', 'ﾁ', 'ﾂ', 'ﾂ', 'ﾂ', 'ﾃ', 'ﾃ', 'ﾄ', 'ﾄ',
			'ﾅ', 'ﾆ', 'ﾇ', 'ﾈ', 'ﾉ', 'ﾊ', 'ﾊ', 'ﾊ', 'ﾋ', 'ﾋ', 'ﾋ', 'ﾌ', 'ﾌ', 'ﾌ', 'ﾍ', 'ﾍ',
			'ﾍ', 'ﾎ', 'ﾎ', 'ﾎ', 'ﾏ', 'ﾐ', 'ﾑ', 'ﾒ', 'ﾓ', 'ﾔ', 'ﾔ', 'ﾕ', 'ﾕ', 'ﾖ', 'ﾖ',
			'ﾗ', 'ﾘ', 'ﾙ', 'ﾚ', 'ﾛ', 'ﾜ', 'ﾜ', 'ｲ', 'ｴ', 'ｦ', 'ﾝ', 'ｳ', 'ｶ', 'ｹ', 'ﾜ',
			'ｲ', 'ｴ', 'ｦ', '･', 'ｰ', };
	
	/**
	 * プライベートコンストラクタです。
	 */
	private TextUtil() {
	}

	/**
	 * 指定されたテキストを正規化し、発言時に利用可能な書き込みテキストに変換して返します。
	 * 
	 * @param str 変換元のテキスト
	 * @param unknown 変換失敗した文字を追加する Set
	 * @param unicode 数値文字参照を利用可能
	 * @return 書き込みに適したテキスト
	 */
	public static String normalizeToContribute(String str, Set<Character> unknown, boolean unicode) {
		// A new encoder is made on every call, and canEncode tests each character alone against
		// Shift_JIS.
		CharsetEncoder encoder = IO.SJIS.newEncoder();
		StringBuilder buffer = new StringBuilder();
		for ( int i = 0; i < str.length(); i++ ) {
			char ch = str.charAt(i);
			// The wave dash is swapped before the encodability test, so it is the substitute
			// U+FF5E that is checked and written.
			if ( ch == '〜' ) {
				ch = '～'; // U+FF5E に置き換え
			}
			if ( encoder.canEncode(ch) ) {
				// Only a space that follows a literal space becomes &nbsp;, so three spaces come
				// out as " &nbsp; " and runs of spaces survive HTML whitespace collapsing.
				if ( ch == ' ' && buffer.length() != 0 && buffer.charAt(buffer.length() - 1) == ' ' ) {
					buffer.append("&nbsp;");
				} else {
					buffer.append(ch);
				}
			} else {
				// For an unencodable character the reference is numeric when its second character
				// is '#'; without unicode permission the raw character is kept and recorded in
				// unknown so the caller can report it, while named references are always used.
				String ref = Html.getEntityReference(ch);
				if ( ref.charAt(1) == '#' && unicode == false ) {
					buffer.append(ch);
					unknown.add(ch);
				} else {
					buffer.append(ref);
				}
			}
		}
		// Logs only when the text actually changed, and only at FINEST.
		if ( logger.isLoggable(Level.FINEST) && !str.equals(buffer.toString()) ) {
			logger.finest("SJIS未対応文字変換: " + str + " -> " + buffer);
		}
		return buffer.toString();
	}

	/**
	 * 指定された文字列を検索用の文字列に置き換えます。
	 * 
	 * @param str 検索文字列
	 * @return 利用可能な文字列
	 */
	public static final String toSearchString(String str) {
		StringBuilder buffer = new StringBuilder();
		// Characters for which toSearch returns -1, such as whitespace and the standalone voicing
		// marks, are dropped from the key.
		for ( int i = 0; i < str.length(); i++ ) {
			int ch = toSearch(str.charAt(i));
			if ( ch >= 0 ) {
				buffer.append((char)ch);
			}
		}
		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest("検索用文字列変換: " + str + " -> " + buffer);
		}
		return buffer.toString();
	}
	
	/**
	 * 指定された文字を検索用に変換します。
	 * 
	 * @param ch 変換文字
	 * @return 変換結果文字
	 */
	private static int toSearch(char ch) {
		if ( Character.isWhitespace(ch) ) {
			return -1;
		}
		if ( ch >= '！' && ch <='～' ) {
			// Full-width ASCII (U+FF01 to U+FF5E) shifts down by 0xFEE0 onto '!' to '~', so 'ａ'
			// becomes 'a' before upper-casing.
			ch -= ('！'-'!');
		}
		if ( ch >= 'a' && ch <='z' ) {
			ch -= ('a'-'A');
		}
		// Any ASCII result, now upper-case, is final; e.g. 'ａ' returns 'A'.
		if ( ch >= '!' && ch <='~' ) {
			return ch;
		}
		if ( ch >= 'ぁ' && ch <='ゖ' ) {
			// The offset is negative, so subtracting it adds 0x60 and moves hiragana onto
			// katakana; 'ゖ' becomes 'ヶ'.
			ch -= ('ぁ'-'ァ');
		} else {
			switch(ch) {
			case 'ゝ': ch = 'ヽ'; break;
			case 'ゞ': ch = 'ヾ'; break;
			}
		}
		// KANA_HAN is indexed by the offset from KANA_ZEN[0], so the arrays must stay aligned and
		// KANA_ZEN must be gapless; 'が' becomes 'ガ' then 'ｶ', losing the voicing.
		if ( ch >= KANA_ZEN[0] && ch <= KANA_ZEN[KANA_ZEN.length-1] ) {
			return KANA_HAN[ch-KANA_ZEN[0]];
		}
		switch(ch) {
		case '、': return '､';
		case '。': return '｡';
		case '「': return '｢';
		case '」': return '｣';
		case '゛': return -1; // suppressed
		case '゜': return -1; // suppressed
		}
		return ch;
	}

	/**
	 * 指定された本文にアスキーアートが含まれているかを判定します。
	 * 
	 * @param res レスオブジェクト
	 * @return アスキーアート判定結果。含まれている場合は <code>true</code>
	 */
	public static boolean isAsciiArt(Response res) {
		String content = res.getPlainText();
		
		// URL 文字列を削除
		int uch = 0;
		// Each URL's length is counted in uch and its text removed, so URLs count as ordinary
		// characters without adding symbols.
		Matcher m = PATTERN_URL.matcher(content);
		StringBuilder buffer = new StringBuilder();
		int begin = 0;
		while ( m.find() ) {
			uch += m.group(0).length(); 
			buffer.append(content.substring(begin, m.start()));
			begin = m.end();
		}
		buffer.append(content.substring(begin));
		content = buffer.toString();
		
		int zk = 0; // 全角記号数
		int hk = 0; // 半角記号数
		int nl = 0; // 改行数
		int ot = uch; // その他文字数
		// Only the first 500 characters of the URL-stripped text are classified.
		for ( int i = 0; i < content.length() && i < 500; i++ ) {
			char ch = content.charAt(i);
			if ( isZenkakuKigo(ch) ) {
				zk++;
			} else if ( isHankakuKigo(ch) ) {
				hk++;
			} else if (ch=='\n'||ch=='\r') {
				nl++;
			} else {
				ot++;
			}
		}
		// Short or nearly single-line text is never art; "\r\n" counts as two line breaks.
		if ( ot < 10 || nl < 2 ) {
			return false;
		}
		
		// 記号率を算出 (全角記号 2 点、半角記号 1 点で)
		double kigoRate = (zk * 2.0 + hk) / (ot * 3.0);
		return kigoRate > 0.2;
	}

	/**
	 * 指定された文字種が全角記号かを判定します。
	 * 
	 * @param ch 文字
	 * @return 全角記号の場合は <code>true</code>
	 */
	private static boolean isZenkakuKigo(char ch) {
		// The range U+00A0 to U+3030 covers Latin-1, Greek, box drawing and CJK punctuation but
		// stops before hiragana and kanji.
		return ch >= '\u00a0' && ch <= '〰';
	}
	
	/**
	 * 指定された文字が半角記号かを判定します。
	 * 
	 * @param ch 文字
	 * @return 半角記号の場合は <code>true</code>
	 */
	private static boolean isHankakuKigo(char ch) {
		// The '!' to '@' range includes the digits 0 to 9, so digits count as half-width symbols.
		return (ch>='!' && ch<='@') || (ch>='[' && ch<='`') || (ch>='{' && ch<='~');
	}

}
