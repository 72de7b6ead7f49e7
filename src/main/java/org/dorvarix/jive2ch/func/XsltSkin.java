/*
 * Builds an XML document from forum responses and renders it through a compiled XSL stylesheet
 * that acts as the display skin. The constructor parses the XSL file with a namespace- and
 * XInclude-aware DOM parser and compiles it once into Templates, sending parse and compile
 * messages through EL to a PrintWriter. Each convert call builds a fresh DOM through buildXML.
 * buildXML parses the response HTML into nodes with setContent. It then uses clusterAll and
 * cluster to wrap regex matches in direct text children into elements such as id, be, img, a and
 * fusianasan. Every transformation gets a new Transformer from the shared templates, with the
 * caller's map as stylesheet parameters.
 */
package org.dorvarix.jive2ch.func;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.util.Debug;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.jive2ch.util.XML;
import org.dorvarix.xml.Html;
import org.dorvarix.xml.parser.HTMLDocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XSLT を使用したスキンを実装します。
 */
public class XsltSkin extends Skin {

	//==========================================================================
	// メンバ変数

	/** このクラスのロガーです */
	private static final Logger logger = Logger.getLogger(XsltSkin.class.getName());

	/** XSL テンプレート */
	private final Templates templates;

	//==========================================================================
	// コンストラクタ

	/**
	 * 指定されたファイルからスキンを構築します。
	 * @param file XSL ファイル
	 * @param out XSLコンパイルエラーを出力するストリーム
	 * @throws TransformerException テンプレートのコンパイルに失敗した場合
	 */
	public XsltSkin(File file, PrintWriter out) throws TransformerException {
		super(file);

		EL el = new EL(out);
		logger.finer("XSL スキンを読み込んでいます: " + file);

		Document xsl = null;

		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			// XInclude processing needs the namespace awareness set just above, and it merges
			// xi:include content into the XSL before compilation.
			f.setXIncludeAware(true);
			DocumentBuilder b = f.newDocumentBuilder();
			b.setErrorHandler(el);
			// A fatal parse error surfaces as SAXException and is reported as bad XML syntax; any
			// other failure, such as an I/O or parser configuration error, becomes the generic
			// compile message.
			xsl = b.parse(file);
		} catch ( SAXException ex ) {
			throw new TransformerException("XML構文が不正です", ex);
		} catch ( Exception ex ) {
			throw new TransformerException("XSLをコンパイルできません", ex);
		}

		DOMSource src = new DOMSource(xsl);
		// A DOMSource carries no location, so the system ID gives relative hrefs in xsl:import,
		// xsl:include or document() the XSL file's own directory as their base.
		src.setSystemId(file.toURI().toString());
		TransformerFactory f = TransformerFactory.newInstance();
		f.setErrorListener(new EL(out));
		// The compiled templates are kept for the skin's lifetime and reused by every convert
		// call; a compile failure throws out of the constructor.
		templates = f.newTemplates(src);

	}

	//==========================================================================
	// メソッド

	@Override
	public void convert(Writer out, Response res, Map<String,String> param)
	throws IOException {
		// The document itself is the parent here, so the single response element becomes the root;
		// transform failures propagate as IOException, unlike the thread variant.
		Document xml = XML.newDocument();
		buildXML(xml, xml, res);
		DOMSource src = new DOMSource(xml);
		StreamResult rs = new StreamResult(out);
		transform(src, rs, param);
	}

	/**
	 * Builds a root thread element holding the responses chosen by ptr.pickup, each followed by a
	 * newline text node; with a null thread, ptr is not used and the title is empty.
	 */
	@Override
	public void convert(Writer out, org.dorvarix.jive2ch.Thread thread, Map<String,String> param, Pointer ptr)
	throws IOException {
		Document xml = XML.newDocument();
		Element t = xml.createElement("thread");
		xml.appendChild(t);
		if ( thread != null ) {
			t.setAttribute("title", thread.getTitle());
			for ( Response res : ptr.pickup(thread.getResponse()) ) {
				buildXML(xml, t, res);
				t.appendChild(xml.createTextNode("\n"));
			}
		} else {
			t.setAttribute("title", "");
		}
		transform(out, xml, param);
	}

	/**
	 * 指定された XML を変換します。
	 * @param out 変換先ストリーム
	 * @param xml XML
	 * @param param プロパティ
	 */
	private void transform(Writer out, Document xml, Map<String,String> param) throws IOException {
		Source src = new DOMSource(xml);
		Result rs = new StreamResult(out);
		try {
			// On failure, the escaped stack trace is appended as a minimal HTML page with an empty
			// content div, after whatever the transformer had already written, so the caller still
			// gets markup instead of an exception.
			transform(src, rs, param);
		} catch ( IOException ex ) {
			logger.log(Level.WARNING, "ページの基本HTML作成に失敗しました", ex);
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			pw.flush();
			String st = sw.toString();

			out.append("<html><body><div id=\"content\"></div><div><b>XSL変換エラーが発生しました</b><pre>" + Html.escape(st) + "</pre></div></body></html>");
		}
	}

	/**
	 * 指定された XML を変換します。
	 * @param src 変換元ソース
	 * @param rs 変換先ソース
	 * @param param プロパティ
	 */
	private void transform(Source src, Result rs, Map<String,String> param) throws IOException {
		try {
			// A new Transformer is made per call, and each map entry becomes an XSL parameter
			// under its key; a TransformerException is rethrown as IOException keeping only its
			// toString text.
			Transformer t = templates.newTransformer();
			for ( Map.Entry<String,String> e : param.entrySet() ) {
				t.setParameter(e.getKey(), e.getValue());
			}
			t.transform(src, rs);
		} catch ( TransformerException ex ) {
			throw new IOException(ex.toString());
		}
	}

	/**
	 * XML を構築します。
	 * @param xml XML
	 * @param parent 親要素
	 * @param res レスポンス
	 */
	private static void buildXML(Document xml, Node parent, Response res){

		// 設定取得
		Config config = Config.getDefault();

		// メッセージの断片を追加
		Element message = xml.createElement("response");
		// Each child of response is preceded by a tab and followed by a newline text node, which
		// indents the generated XML.
		parent.appendChild(message);
		if ( res.isNew() ) {
			message.setAttribute("new", "New!");
		}
		// The ng attribute appears only while the NG word feature is on, and its value is
		// transparent or abone depending on config.
		if ( res.isNG() && config.isNGWordEnabled() ){
			message.setAttribute("ng", config.isTransparentAbone()? "transparent": "abone");
		}
		message.appendChild(xml.createTextNode("\n"));

		// Local helper closing over xml that makes an element holding one text node.
		class Util {
			public Element create(String name, String text) {
				Element e = xml.createElement(name);
				e.appendChild(xml.createTextNode(text));
				return e;
			}
		}
		Util util = new Util();

		// レス番号を追加
		Element number = xml.createElement("number");
		message.appendChild(xml.createTextNode("\t"));
		message.appendChild(number);
		message.appendChild(xml.createTextNode("\n"));
		number.appendChild(xml.createTextNode(String.valueOf(res.getNumber())));

		// 名前を追加
		String author = res.getAuthor();
		// Entities are unescaped first because the author goes into a text node, which escapes on
		// output by itself.
		author = Html.unescape(author);
		Element name = xml.createElement("name");
		message.appendChild(xml.createTextNode("\t"));
		message.appendChild(name);
		message.appendChild(xml.createTextNode("\n"));
		name.appendChild(xml.createTextNode(author));
		// Every "</b>text<b>" run in the name is replaced by a fusianasan element holding just the
		// inner text; for "x</b>abc<b>y" the children become "x", <fusianasan>abc</fusianasan>,
		// "y".
		clusterAll(name, "fusianasan", "</[bB]>([^<]*)<[bB]>", "$1");

		// メールを追加
		Element mail = xml.createElement("mail");
		message.appendChild(xml.createTextNode("\t"));
		message.appendChild(mail);
		message.appendChild(xml.createTextNode("\n"));
		mail.appendChild(xml.createTextNode(res.getMail()));

		// 日付を追加
		Date d = res.getDate();
		// No date element is written for a null date; the parts below use the default time zone
		// and locale, so tE is the locale's short weekday name.
		if ( d != null ) {
			Element date = xml.createElement("date");
			message.appendChild(xml.createTextNode("\t"));
			message.appendChild(date);
			message.appendChild(xml.createTextNode("\n"));
			// The utc attribute holds milliseconds since the epoch; each formatted field gets its
			// own element so the XSL can pick single fields or use the whole text yyyy/MM/dd(E)
			// HH:mm:ss.SSS.
			date.setAttribute("utc", String.valueOf(d.getTime()));
			date.appendChild(util.create("tY", new SimpleDateFormat("yyyy").format(d)));
			date.appendChild(xml.createTextNode("/"));
			date.appendChild(util.create("tM", new SimpleDateFormat("MM").format(d)));
			date.appendChild(xml.createTextNode("/"));
			date.appendChild(util.create("tD", new SimpleDateFormat("dd").format(d)));
			date.appendChild(xml.createTextNode("("));
			date.appendChild(util.create("tE", new SimpleDateFormat("E").format(d)));
			date.appendChild(xml.createTextNode(") "));
			date.appendChild(util.create("th", new SimpleDateFormat("HH").format(d)));
			date.appendChild(xml.createTextNode(":"));
			date.appendChild(util.create("tm", new SimpleDateFormat("mm").format(d)));
			date.appendChild(xml.createTextNode(":"));
			date.appendChild(util.create("ts", new SimpleDateFormat("ss").format(d)));
			date.appendChild(xml.createTextNode("."));
			date.appendChild(util.create("tS", new SimpleDateFormat("SSS").format(d)));
		}

		// その他情報(ID、BE など)を追加
		Element misc = xml.createElement("misc");
		message.appendChild(xml.createTextNode("\t"));
		message.appendChild(misc);
		message.appendChild(xml.createTextNode("\n"));
		misc.appendChild(xml.createTextNode(res.getMisc()));
		if ( res.getId() != null ) {
			// The ID is quoted so its characters match literally, and $0 keeps the matched "ID:"
			// text as the element's content.
			clusterAll(misc, "id", Pattern.quote("ID:" + res.getId()), "$0");
		}
		if ( res.getBe() != null ) {
			clusterAll(misc, "be", Pattern.quote("BE:" + res.getBe()), "$0");
		}

		// メッセージを追加
		Element c = xml.createElement("content");
		message.appendChild(xml.createTextNode("\t"));
		message.appendChild(c);
		message.appendChild(xml.createTextNode("\n"));

		String content = res.getContent();
		setContent(c, content);

		// AA かどうか
		if ( res.isAsciiArt() ) {
			c.setAttribute("aa", "aa");
		}

		// 指定した文字列を該当要素で囲む
		clusterAll(c, "span", "<font\\s+color=\"([^\"]*)\">", "$0");
		// Marks bare "ID:" tokens of 6 to 10 characters from letters, digits, plus, slash and dot
		// that appear in the message body.
		clusterAll(c, "id", "ID:[a-zA-Z0-9+/\\.]{6,10}", "$0");
		clusterBeIcon(c);
		clusterLink(c);

		// XMLの表示
		Debug.dump("変換対象のXML", xml);
	}


	/**
	 * 指定された要素の子要素で BEアイコンの URL に該当する部分を img 要素に置き換えます。
	 * @param elem 対象要素
	 */
	private static void clusterBeIcon(Element elem){
		// BE アイコンにリンク
		String regex = "sssp://([\\S]*)";
		clusterAll(elem, "img", regex, "$0");
		NodeList nl = elem.getChildNodes();
		for ( int i = 0; i < nl.getLength(); i++ ) {
			if ( nl.item(i) instanceof Element ) {
				Element e = (Element) nl.item(i);
				if ( e.getTagName().equals("img") && e.getTextContent().matches(regex) ) {
					String href = "http://" + e.getTextContent().replaceAll(regex, "$1");
					e.setAttribute("src", href);
					while ( e.getChildNodes().getLength() > 0 ) {
						e.removeChild(e.getFirstChild());
					}
				}
			}
		}
	}

	/**
	 * 指定された要素の子要素で URL に該当する部分を a 要素で囲います。
	 * @param elem 対象要素
	 */
	private static void clusterLink(Element elem) {
		// Matches http, https, ftp and the h-less ttp or ttps forms, followed by ASCII letters,
		// digits and punctuation, so a link stops at whitespace or non-ASCII text.
		String regex = "(h?ttps?|ftp)://[\\p{Alnum}\\p{Punct}]{1,}";
		clusterAll(elem, "a", regex, "$0");
		NodeList nl = elem.getChildNodes();
		for ( int i = 0; i < nl.getLength(); i++ ) {
			if ( nl.item(i) instanceof Element ) {
				Element e = (Element) nl.item(i);
				if ( e.getTagName().equals("a") ) {
					String text = e.getTextContent();
					String link = text;
					if ( link.startsWith("ttp") ) {
						link = "h" + link;
					}
					e.setAttribute("href", link);
					e.setAttribute("target", "_blank");

					// URL 中の日本語を推測しながらデコードして表示文字列にする
					String dec = decodeURL(text);
					if ( !dec.equals(text) ) {
						while ( e.getChildNodes().getLength() > 0 ) {
							e.removeChild(e.getFirstChild());
						}
						Text t = e.getOwnerDocument().createTextNode(dec);
						e.appendChild(t);
					}
				}
			}
		}
	}

	/**
	 * URL エンコーディングされた URL を文字コードを推測しながらデコードします。
	 * @param urlText URL
	 * @return デコードされた文字列
	 */
	private static String decodeURL(String urlText) {

		// Candidate encodings are tried in this order, and the first acceptable decoding wins.
		String[] enc = { IO.UTF8.name(), IO.SJIS.name(), "EUC-JP", "JISAutoDetect" };
		for ( String encoding : enc ) {
			try {
				String dec = URLDecoder.decode(urlText, encoding);
				// A decoding is accepted only if it survives a Shift_JIS round trip unchanged, so
				// any character with no Shift_JIS mapping rejects it; "%E3%81%82" decodes under
				// UTF-8 to "あ", which passes.
				if ( !dec.equals(new String(dec.getBytes(IO.SJIS.name()), IO.SJIS.name())) ) continue;
				dec = decodeWikiAnchor(dec);
				return dec;
			} catch ( Exception ex ) {
				// Malformed percent escapes or an unsupported encoding name only skip to the next
				// candidate.
				logger.fine(ex.toString() + "; " + urlText);
			}
		}

		// Second pass with a weaker test, where every char only has to be defined in Unicode; here
		// no anchor decoding is applied, and the raw text is returned if nothing passes.
		for ( int i = 0; i < enc.length; i++ ) {
			try {
				String dec = URLDecoder.decode(urlText, enc[i]);
				if ( !valid(dec) ) continue;
				return dec;
			} catch ( Exception ex ) {
			}
		}

		return urlText;
	}

	/**
	 * WikipediA のアンカーをデコードします。
	 * @param urlText URL文字列
	 * @return デコードされた文字列
	 */
	private static String decodeWikiAnchor(String urlText) {
		try {
			// Only the part after the last '#' is decoded; text without '#' is returned unchanged.
			int hash = urlText.lastIndexOf('#');
			if ( hash < 0 ) return urlText;
			String base = urlText.substring(0, hash + 1);
			String anchor = urlText.substring(hash + 1);
			Pattern pattern = Pattern.compile("\\.([\\dA-Fa-f]{2})");
			Matcher matcher = pattern.matcher(anchor);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int begin = 0;
			// Each ".XX" hex pair becomes one raw byte and other text becomes its UTF-8 bytes; the
			// whole is then read as UTF-8, so "#.E3.81.82" gives "#あ".
			while ( matcher.find() ) {
				out.write(anchor.substring(begin, matcher.start()).getBytes(IO.UTF8.name()));
				begin = matcher.end();
				out.write(Integer.parseInt(matcher.group(1), 16));
			}
			out.write(anchor.substring(begin).getBytes(IO.UTF8.name()));
			return base + new String(out.toByteArray(), IO.UTF8.name());
		} catch ( Exception ex ) {
			// On any failure the input comes back unchanged.
			logger.fine(ex.toString() + "; " + urlText);
		}
		return urlText;
	}

	/**
	 * 指定された文字列がすべて有効かを検証します。
	 * @param text 対象テキスト
	 * @return すべて有効である場合 true
	 */
	private static boolean valid(String text){
		// True for an empty string; false as soon as one char has no assigned Unicode meaning.
		for ( int i = 0; i < text.length(); i++ ) {
			if ( !Character.isDefined(text.charAt(i)) ) return false;
		}
		return true;
	}

	/**
	 * 指定された要素の子ノードで指定された文字列に該当する部分を指定された要素で囲います。
	 * @param elem 対象要素
	 * @param name 囲む要素の要素名
	 * @param pattern パターン文字列
	 * @param replacement 要素内容の置換文字列($リファレンスも可)
	 */
	private static void clusterAll(Element elem, String name, String pattern, String replacement) {
		Pattern p = Pattern.compile(pattern);
		NodeList nl = elem.getChildNodes();
		// The child list is live: after cluster splits a node into head, element and tail, the
		// loop moves on to the element and then the tail, so every non-overlapping match among
		// direct text children gets wrapped, while nested elements are not searched.
		for ( int i = 0; i < nl.getLength(); i++ ) {
			Node n = nl.item(i);
			if ( n.getParentNode() != null && n instanceof Text ) {
				cluster((Text)n, name, p, replacement);
			}
		}
	}

	/**
	 * テキストノードの文字列部分を指定された要素で囲います。
	 * @param text テキストノード
	 * @param tagName タグ名
	 * @param pattern パターン
	 * @param replacement 要素内容の置換文字列($リファレンスも可)
	 */
	private static void cluster(Text text, String tagName, Pattern pattern, String replacement) {

		StringBuilder buffer = new StringBuilder();
		buffer.append(text.getData());
		// Adjacent text siblings are merged first, so a match split across nodes, such as one
		// spread over earlier split pieces, can still be found.
		while ( text.getNextSibling() instanceof Text ) {
			Text t = (Text)text.getNextSibling();
			buffer.append(t.getData());
			t.getParentNode().removeChild(t);
		}

		String s = buffer.toString();
		Node parent = text.getParentNode();
		Text newText = text.getOwnerDocument().createTextNode(s);
		// The merged text replaces the original node even when nothing matches, so each call
		// leaves one text node there.
		parent.replaceChild(newText, text);
		text = newText;

		Matcher m = pattern.matcher(s);
		if ( !m.find() ) return;

		// The element's text comes from running the pattern again on the matched text alone, so $0
		// keeps it whole and $1 keeps the first group.
		String e = m.group(0).replaceFirst(pattern.pattern(), replacement);

		Document doc = text.getOwnerDocument();
		Text head = doc.createTextNode(s.substring(0, m.start()));
		Text tail = doc.createTextNode(s.substring(m.end()));
		Element elem = doc.createElement(tagName);
		// A replacement that gives an empty string produces an empty element.
		if ( e.length() > 0 ) elem.appendChild(doc.createTextNode(e));

		// The order head, element, tail keeps the text order; removing the original leaves the
		// tail for the next pass of clusterAll.
		text.getParentNode().insertBefore(head, text);
		text.getParentNode().insertBefore(elem, text);
		text.getParentNode().insertBefore(tail, text);
		text.getParentNode().removeChild(text);
	}

	/**
	 * コンテンツ部分の生成を行います。レスポンスのコンテンツを HTML として解析し、その内容を指定された要素に追加します。
	 * @param content コンテンツ表示領域に該当する要素
	 * @param text コンテンツの HTML 文字列
	 */
	private static void setContent(Element content, String text){

		// Anchor tags holding only plain text are reduced to that text, so clusterLink can later
		// rebuild the links from the URL text.
		text = text.replaceAll("(?i)<a\\s+[^>]*>([^<]*)</a>", "$1");
		// Turning &gt; back into '>' lets entity-escaped reply markers match the next pattern.
		text = text.replaceAll("&gt;", ">");
		// One or two of >, ＞ or ≫ followed by numbers of 1 to 4 ASCII or full-width digits, with
		// "-n" ranges or ",n" lists, become pointer elements; ">>12-15" gives href "12-15".
		text = text.replaceAll("[>＞≫]{1,2}([\\d０-９]{1,4}((-[\\d０-９]{1,4})|(,[\\d０-９]{1,4}))*)", "<pointer href=\"$1\">$0</pointer>");
		Debug.dump("変換対象のテキスト", "%s", text);

		HTMLDocumentBuilderFactory f = new HTMLDocumentBuilderFactory();

		try {
			DocumentBuilder b = f.newDocumentBuilder();
			Document doc = b.parse(new InputSource(new StringReader(text)));
			Element root = doc.getDocumentElement();
			// An empty parse result gets a placeholder root with no children, so nothing is added.
			if ( root == null ) {
				root = doc.createElement("html");
			}

			NodeList nl = root.getChildNodes();
			Document dst = content.getOwnerDocument();

			for ( int i = 0; i < nl.getLength(); i++ ) {
				// Nodes from the parsed document are deep-copied into the target document, because
				// nodes can't be appended across documents; importing leaves the source list
				// unchanged, so indexing is stable.
				content.appendChild(dst.importNode(nl.item(i), true));
			}
		} catch ( Exception ex ) {
			// A parse failure becomes an unchecked exception that passes out of buildXML and
			// convert.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * XML パース時にエラーハンドリングを行います。
	 */
	private class EL extends DefaultHandler implements ErrorListener {

		/** 出力先ストリーム */
		private final PrintWriter out;

		/** ロケータ */
		private Locator l = null;

		/**
		 * このオブジェクトを構築します。
		 * @param out 出力先
		 */
		public EL(PrintWriter out) {
			this.out = out;
		}

		@Override
		public void setDocumentLocator(Locator locator) {
			// Stored locator used to prefix SAX messages with their position.
			this.l = locator;
		}

		@Override
		public void warning(SAXParseException ex) {
			// Warnings are logged at WARNING and errors and fatal errors at SEVERE; none of the
			// handlers throw, they only log and print.
			error(Level.WARNING, ex);
		}

		@Override
		public void error(SAXParseException ex) {
			error(Level.SEVERE, ex);
		}

		@Override
		public void fatalError(SAXParseException ex) {
			error(Level.SEVERE, ex);
		}

		public void warning(TransformerException ex) {
			error(Level.WARNING, ex);
		}

		public void error(TransformerException ex) {
			error(Level.SEVERE, ex);
		}

		public void fatalError(TransformerException ex) {
			error(Level.SEVERE, ex);
		}


		private void error(Level level, TransformerException ex) {
			logger.log(level, "XSLの変換に失敗しました", ex);
			// Transformer messages take their position from the exception's own locator; without
			// one, the skin's file from getFile() is printed instead.
			SourceLocator l = ex.getLocator();
			if ( l != null ) {
				// The printed prefix has the form "systemId(line,column): ", followed by the
				// localized message on the same line.
				out.print(l.getSystemId() + "(" + l.getLineNumber() + "," + l.getColumnNumber() + "): ");
			} else {
				out.print(getFile() + ": ");
			}
			out.println(ex.getLocalizedMessage());
		}

		private void error(Level level, SAXException ex) {
			logger.log(level, "", ex);
			if ( l != null ) {
				out.print(l.getSystemId() + "(" + l.getLineNumber() + "," + l.getColumnNumber() + "): ");
			} else {
				out.print(getFile() + ": ");
			}
			out.println(ex.getLocalizedMessage());
		}
	}

}
