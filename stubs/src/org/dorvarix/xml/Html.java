/*
 * Stand-in for the maker's HTML helper library org.dorvarix.xml, which no registry serves.
 * Only the members that Jive2ch calls: escaping and the named entities of HTML 4, whose
 * characters are taken from jsoup's entity table.
 */
package org.dorvarix.xml;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Entities;

public final class Html {

	/** The entity names of HTML 4.01: Latin-1, symbols and special characters. */
	private static final String NAMES =
		"nbsp iexcl cent pound curren yen brvbar sect uml copy ordf laquo not shy reg macr deg plusmn "
		+ "sup2 sup3 acute micro para middot cedil sup1 ordm raquo frac14 frac12 frac34 iquest Agrave "
		+ "Aacute Acirc Atilde Auml Aring AElig Ccedil Egrave Eacute Ecirc Euml Igrave Iacute Icirc "
		+ "Iuml ETH Ntilde Ograve Oacute Ocirc Otilde Ouml times Oslash Ugrave Uacute Ucirc Uuml Yacute "
		+ "THORN szlig agrave aacute acirc atilde auml aring aelig ccedil egrave eacute ecirc euml "
		+ "igrave iacute icirc iuml eth ntilde ograve oacute ocirc otilde ouml divide oslash ugrave "
		+ "uacute ucirc uuml yacute thorn yuml "
		+ "fnof Alpha Beta Gamma Delta Epsilon Zeta Eta Theta Iota Kappa Lambda Mu Nu Xi Omicron Pi Rho "
		+ "Sigma Tau Upsilon Phi Chi Psi Omega alpha beta gamma delta epsilon zeta eta theta iota kappa "
		+ "lambda mu nu xi omicron pi rho sigmaf sigma tau upsilon phi chi psi omega thetasym upsih piv "
		+ "bull hellip prime Prime oline frasl weierp image real trade alefsym larr uarr rarr darr harr "
		+ "crarr lArr uArr rArr dArr hArr forall part exist empty nabla isin notin ni prod sum minus "
		+ "lowast radic prop infin ang and or cap cup int there4 sim cong asymp ne equiv le ge sub sup "
		+ "nsub sube supe oplus otimes perp sdot lceil rceil lfloor rfloor lang rang loz spades clubs "
		+ "hearts diams "
		+ "quot amp lt gt OElig oelig Scaron scaron Yuml circ tilde ensp emsp thinsp zwnj zwj lrm rlm "
		+ "ndash mdash lsquo rsquo sbquo ldquo rdquo bdquo dagger Dagger permil lsaquo rsaquo euro";

	private static final Map<String, String> BY_NAME = new HashMap<>();
	private static final Map<Character, String> BY_CHAR = new HashMap<>();
	static {
		for (String name : NAMES.split(" ")) {
			String value = Entities.getByName(name);
			BY_NAME.put(name, value);
			if (value.length() == 1) BY_CHAR.putIfAbsent(value.charAt(0), name);
		}
	}

	private static final Pattern REFERENCE = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|[A-Za-z][A-Za-z0-9]*);");

	private Html() {
	}

	/** Escapes &amp; &lt; &gt; and &quot;; null gives null. */
	public static String escape(String str) {
		return str == null ? null : Xml.escape(str);
	}

	/** Replaces HTML 4 named references and numeric ones; unknown ones stay as they are. */
	public static String unescape(String str) {
		if (str.indexOf('&') < 0) return str;
		Matcher m = REFERENCE.matcher(str);
		StringBuilder buffer = new StringBuilder(str.length());
		while (m.find()) {
			String ref = m.group(1);
			String value = BY_NAME.get(ref);
			if (ref.charAt(0) == '#') {
				try {
					boolean hex = ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X');
					int cp = Integer.parseInt(ref.substring(hex ? 2 : 1), hex ? 16 : 10);
					value = Character.isValidCodePoint(cp) ? new String(Character.toChars(cp)) : null;
				} catch (NumberFormatException ex) {
					value = null;
				}
			}
			m.appendReplacement(buffer, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(buffer);
		return buffer.toString();
	}

	/** Returns &amp;name; where HTML 4 names the character, else &amp;#N;. */
	public static String getEntityReference(char ch) {
		String name = BY_CHAR.get(ch);
		return name != null ? "&" + name + ";" : "&#" + (int) ch + ";";
	}
}
