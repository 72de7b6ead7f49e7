package org.dorvarix.jive2ch.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.dorvarix.xml.Xml;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

/**
 * XML 用ユーティリティクラスです。
 * 
 */
public final class XML {

	/**
	 * プライベートコンストラクタです。
	 */
	private XML() {
	}

	/**
	 * 新しい <code>Document</code> オブジェクトを生成します。独自で値を作成する場合に利用します。
	 * 
	 * @return <code>Document</code>
	 */
	public static Document newDocument() {
		// A new factory is made per call, so no builder is shared between threads.
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			DocumentBuilder b = f.newDocumentBuilder();
			return b.newDocument();
		} catch (ParserConfigurationException ex) {
			// Only a broken parser setup can throw here, so it becomes an unchecked exception.
			throw new IllegalStateException(ex);
		}
	}
	
	/**
	 * 指定された入力ストリームのコンテンツを元に <code>Document</code> オブジェクトを生成して返します。
	 * 
	 * @param in 入力ストリーム
	 * @return <code>Document</code>
	 * @exception IOException 処理中に入出力エラーが発生した場合
	 */
	public static Document read(InputStream in) throws IOException {
		InputSource is = new InputSource(in);
		return read(is);
	}
	
	/**
	 * 指定された JAXP 入力ソースより <code>Document</code> オブジェクトを生成して返します。
	 * 
	 * @param is 入力ソース
	 * @return <code>Document</code>
	 * @exception IOException 処理中に入出力エラーが発生した場合
	 */
	public static Document read(InputSource is) throws IOException {
		// Namespace processing is off by default, so prefixes stay part of element names.
		return read(is, false);
	}
	
	/**
	 * 指定された JAXP 入力ソースより <code>Document</code> オブジェクトを生成して返します。
	 * 
	 * @param is 入力ソース
	 * @param ns 名前空間有効の場合は <code>true</code>
	 * @return <code>Document</code>
	 * @exception IOException 処理中に入出力エラーが発生した場合
	 */
	public static Document read(InputSource is, boolean ns) throws IOException {
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(ns);
			// 外部エンティティは解決しない
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder b = f.newDocumentBuilder();
			return b.parse(is);
		} catch (SAXException ex) {
			throw IO.wrapThrow(ex);
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * 指定された XML DOM ノードを出力ストリームに書き出します。
	 * @param node ノード
	 * @param out 出力ストリーム
	 * @exception IOException 処理中に入出力エラーが発生した場合
	 */
	public static void write(Node node, OutputStream out) throws IOException {
		write(node, new StreamResult(out));
	}

	/**
	 * 指定された XML DOM ノードを文字出力ストリームに書き出します。
	 * @param node ノード
	 * @param out 文字出力ストリーム
	 * @exception IOException 処理中に入出力エラーが発生した場合
	 */
	public static void write(Node node, Writer out) throws IOException {
		write(node, new StreamResult(out));
	}

	/**
	 * 指定された XML DOM ノードを JAXP 出力ソースに書き出します。
	 * @param node ノード
	 * @param rs JAXP 出力ソース
	 * @exception IOException 処理中に入出力エラーが発生した場合
	 */
	public static void write(Node node, Result rs) throws IOException {
		try {
			TransformerFactory f = TransformerFactory.newInstance();
			// A transformer made without a stylesheet does an identity copy of the node, using
			// default output settings.
			Transformer t = f.newTransformer();
			t.transform(new DOMSource(node), rs);
		} catch (TransformerException ex) {
			throw IO.wrapThrow(ex);
		}
	}

	/**
	 * 指定されたノードの XML 文字列表現を返します。
	 * @param node ノード
	 * @return 文字列表現
	 */
	public static String toString(Node node) {
		StringWriter out = new StringWriter();
		try {
			write(node, out);
		} catch (IOException ex) {
			throw new IllegalStateException(ex); // should not occur
		}
		return out.toString();
	}

	/**
	 * 指定された XPath 式を評価します。
	 * 
	 * @param expr XPath 式で表現された問い合わせ
	 * @param node XPath のコンテキストノード
	 * @param qname 戻り値の型を表す <code>QName</code> オブジェクト
	 * @return 評価結果
	 */
	public static Object evaluate(String expr, Node node, QName qname) {
		// A new XPath is made per call, since an XPath object must not be shared between threads.
		XPath xpath = XPathFactory.newInstance().newXPath();
		try {
			return xpath.evaluate(expr, node, qname);
		} catch (XPathException ex) {
			// Invalid expressions, or results that cannot be converted to qname, surface as
			// unchecked exceptions.
			throw new IllegalStateException(ex);
		}
	}

	/**
	 * 指定された XPath 式を評価して文字列を返します。
	 * 
	 * @param expr XPath 式で表現された問い合わせ
	 * @param node XPath のコンテキストノード
	 * @return 評価結果文字列
	 */
	public static String evalString(String expr, Node node) {
		// An expression that selects nothing yields an empty string, not null.
		return (String)evaluate(expr, node, XPathConstants.STRING);
	}
	
	/**
	 * 指定された XPath 式を評価してノードリストを返します。
	 * 
	 * @param expr XPath 式で表現された問い合わせ
	 * @param node XPath のコンテキストノード
	 * @return 評価結果ノードリスト
	 */
	public static List<Node> evalList(String expr, Node node) {
		List<Node> list = new ArrayList<Node>();
		// The nodes are copied into a new list so callers get a plain List instead of a NodeList.
		NodeList nl = (NodeList)evaluate(expr, node, XPathConstants.NODESET);
		for ( int i = 0; i < nl.getLength(); i++ ) {
			list.add(nl.item(i));
		}
		return list;
	}

	/**
	 * 受け取った SAX イベントを XML として文字出力ストリームに書き出すハンドラです。
	 */
	public static class StreamFilterHandler extends DefaultHandler2 {
	
		/**
		 * 出力ストリームです。
		 */
		protected final Writer out;
		
		/**
		 * This handler only writes to out and never flushes or closes it; the caller owns the
		 * writer.
		 */
		public StreamFilterHandler(Writer out) {
			this.out = out;
		}
		
		@Override
		public void startDocument() throws SAXException {
			try {
				// No encoding is declared, so readers will assume UTF-8 or UTF-16 and out must
				// produce one of them.
				out.write("<?xml version=\"1.0\"?>\n");
			} catch (IOException ex) {
				// SAX callbacks may throw only SAXException, so write failures are wrapped.
				throw new SAXException(ex);
			}
		}
		
		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attr) throws SAXException {
			try {
				// Names are written exactly as received, prefix included. Every element gets a
				// separate end tag, never a self-closing one.
				out.write("<");
				out.write(name);
				for ( int i = 0; i < attr.getLength(); i++ ) {
					String qName = attr.getQName(i);
					String value = attr.getValue(i);
					out.write(' ');
					out.write(qName);
					out.write("=\"");
					Xml.escape(out, value);
					out.write('\"');
				}
				out.write(">");
			} catch (IOException ex) {
				throw new SAXException(ex);
			}
		}
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			try {
				out.write("</");
				out.write(name);
				out.write(">");
			} catch (IOException ex) {
				throw new SAXException(ex);
			}
		}
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			try {
				Xml.escape(out, new String(ch, start, length));
			} catch (IOException ex) {
				throw new SAXException(ex);
			}
		}
		@Override
		public void comment(char[] ch, int start, int length) throws SAXException {
			try {
				out.write("<!--");
				// Comment text is written unescaped because XML comments have no escaping.
				out.write(ch, start, length);
				out.write("-->");
			} catch (IOException ex) {
				throw new SAXException(ex);
			}
		}
		
	}

}
