package org.dorvarix.jive2ch.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.w3c.dom.Node;

/**
 * This utility class provides debugging method.
 */
public final class Debug {

	private static final Logger logger = Logger.getLogger(Debug.class.getName());

	private Debug() {
		// nothing
	}

	/**
	 * Convert a string to literal enclosed in '&quot;'.
	 * @param str  string to convert.
	 * @return converted string.
	 */
	public static String literal(String str) {
		return literal(str, true);
	}

	/**
	 * Convert a string to literal.
	 * @param str    string to convert.
	 * @param quote  if true, add '&quot;'.
	 * @return converted string.
	 */
	public static String literal(String str, boolean quote) {
		StringBuilder buffer = new StringBuilder();
		if ( quote ) buffer.append('"');
		for ( int i = 0; i < str.length(); i ++ ) {
			char ch = str.charAt(i);
			Debug.literize(buffer, ch, quote);
		}
		if ( quote) buffer.append('"');
		return buffer.toString();
	}

	/**
	 * Convert a character to literal.
	 * @param ch  the character to convert.
	 * @return converted character.
	 */
	public static String literal(char ch) {
		StringBuilder buffer = new StringBuilder();
		buffer.append('\'');
		Debug.literize(buffer, ch, true);
		buffer.append('\'');
		return buffer.toString();
	}

	/**
	 * Convert the character to literal character.
	 */
	private static void literize(StringBuilder buffer, char ch, boolean quote) {
		switch ( ch ) {
		case 0:		buffer.append("\\0");  break;
		case '\t':	buffer.append("\\t");  break;
		case '\n':	buffer.append("\\n");  break;
		case '\b':	buffer.append("\\b");  break;
		case '\f':	buffer.append("\\f");  break;
		case '\r':	buffer.append("\\r");  break;
		case '\\':	buffer.append("\\\\"); break;
		// When quote is true, both quote characters are escaped with a backslash, so they can't
		// end the enclosing quotes. Only when quote is false are they copied as they are.
		case '\"':
			if ( ! quote ) buffer.append(ch);
			else buffer.append("\\\"");
			break;
		case '\'':
			if ( ! quote ) buffer.append(ch);
			else buffer.append("\\'");
			break;
		default:
			if ( Character.isDefined(ch) && ! Character.isISOControl(ch) ) {
				buffer.append(ch);
			} else {
				buffer.append(String.format("\\u%04X", (int)ch));
			}
		}
	}

	/**
	 * デバッグ用にXMLノードの内容をロガーに出力します。
	 * @param msg  プレフィックス
	 * @param xml  XML ノード
	 */
	public static final void dump(String msg, Node xml) {
		// The XML is serialized only when FINEST logging is enabled.
		if ( logger.isLoggable(Level.FINEST) ) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try {
				IO.write(baos, xml);
				logger.finest(msg + "\n" + new String(baos.toByteArray(), IO.UTF8.name()));
			} catch ( IOException ex ) {
				logger.log(Level.SEVERE, "XML のダンプに失敗しました", ex);
			}
		}
	}

	/**
	 * デバッグ用にダンプをロガーに出力します。
	 * @param msg     プレフィックス
	 * @param format  フォーマット
	 * @param args    パラメータ
	 */
	public static final void dump(String msg, String format, Object...args) {
		// The format string is applied only when FINEST logging is enabled.
		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest(msg + "\n" + String.format(format, args));
		}
	}

	/**
	 * Returns the java VM information.
	 * @return 
	 */
	public static String getJavaVMInfo() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Properties p = System.getProperties();
		pw.println("java version \"" + p.getProperty("java.version") + "\"");
		pw.println(p.getProperty("java.runtime.name") + " (build " + p.getProperty("java.runtime.version") + ")");
		// Uses print, not println, so the caller's println ends this line.
		pw.print(p.getProperty("java.vm.name") + " (build " + p.getProperty("java.vm.version") + ", " + p.getProperty("java.vm.info", "") + ")");
		return sw.toString().replace("(TM)", "\u2122"); // (TM)を™に変換
	}

	/**
	 * SWT version
	 * @return 
	 */
	public static String getSWTInfo() {
		// SWT.getVersion() returns an integer. For example, 3346 divided by 1000.0 and formatted
		// with "0.000" gives "3.346".
		return "SWT Version " + new DecimalFormat("0.000").format(SWT.getVersion() / 1000.0) + " for " + SWT.getPlatform();
	}

	/**
	 * Generate a diagnostic string.
	 * @return  diagnostic string.
	 */
	public static String getDiagnostic() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Properties p = System.getProperties();

		pw.println(getJavaVMInfo());
		pw.println(getSWTInfo());
		pw.println("---------------------------------");

		List<String> keys = new ArrayList<String>();
		// Keys are sorted because Properties has no fixed iteration order.
		for ( Enumeration<?> en = p.keys(); en.hasMoreElements(); ) {
			keys.add(en.nextElement().toString());
		}
		Collections.sort(keys);
		for ( String k : keys ) {
			// Values are escaped so that line separators and control characters in properties such
			// as line.separator keep one property per output line.
			pw.println(k + "=" + Debug.literal(p.getProperty(k)));
		}
		
		pw.println("---------------------------------");
		pw.println("Runtime.availableProcessors=" + Runtime.getRuntime().availableProcessors());
		pw.println("Runtime.maxMemory=" + Runtime.getRuntime().maxMemory());

		// trim() removes the trailing line separator left by the last println.
		return sw.toString().trim();
	}

}
