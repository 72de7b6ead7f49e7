package org.dorvarix.jive2ch.util;

import java.util.regex.Pattern;

/**
 * XSLT 用拡張関数を定義したユーティリティクラスです。
 * 
 */
public class XSLTExtension {

	/**
	 * プライベートコンストラクタです。
	 */
	private XSLTExtension() {
	}
	
	/**
	 * 指定された文字列が正規表現 <code>regex</code> に一致するかをチェックします。
	 * 
	 * @param str 対象文字列
	 * @param regex 正規表現
	 * @return 検索条件に一致する場合に <code>true</code>
	 */
	public static boolean contains(String str, String regex) {
		// The pattern is compiled on every call, and find() accepts a match anywhere in str, e.g.
		// "b" in "abc".
		return Pattern.compile(regex).matcher(str).find();
	}

}
