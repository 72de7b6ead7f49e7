/*
 * Stand-in for the maker's XML helper library org.dorvarix.xml, which no registry serves.
 * Only the members that Jive2ch calls: XML escaping and the charset of a Content-Type.
 */
package org.dorvarix.xml;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Xml {

	private static final Pattern CHARSET = Pattern.compile("(?i)charset\\s*=\\s*[\"']?([^\\s;\"']+)");

	private Xml() {
	}

	/** Escapes &amp; &lt; &gt; and &quot; for XML text and attribute values. */
	public static String escape(String str) {
		StringBuilder buffer = new StringBuilder(str.length() + 16);
		try {
			escape(buffer, str);
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
		return buffer.toString();
	}

	/** Appends str to out with &amp; &lt; &gt; and &quot; escaped. */
	public static void escape(Appendable out, String str) throws IOException {
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			default: out.append(ch);
			}
		}
	}

	/** Reverses {@link #escape(String)}. */
	public static String unescape(String str) {
		return str.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
			.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * Returns the charset named by the charset parameter of a Content-Type, or null when
	 * the argument is null or the parameter is absent or names no known charset.
	 */
	public static Charset getCharset(String contentType) {
		if (contentType == null) return null;
		Matcher m = CHARSET.matcher(contentType);
		if (!m.find()) return null;
		try {
			return Charset.forName(m.group(1));
		} catch (IllegalArgumentException ex) {
			return null;
		}
	}
}
