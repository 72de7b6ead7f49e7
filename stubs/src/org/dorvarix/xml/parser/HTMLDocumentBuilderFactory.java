/*
 * Stand-in for the maker's HTML parser library org.dorvarix.xml.parser, which no registry
 * serves. It gives W3C DOM documents of HTML pages; the parsing itself is handed on to jsoup.
 * Element and attribute names are lower case and carry no namespace; comments are kept.
 * A text with no <html> tag is a fragment: the document's html root holds its nodes alone.
 */
package org.dorvarix.xml.parser;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jsoup.Jsoup;
import org.jsoup.helper.W3CDom;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

public class HTMLDocumentBuilderFactory {

	private static final Pattern META_CHARSET = Pattern.compile("(?i)<meta[^>]*charset\\s*=\\s*[\"']?([A-Za-z0-9_.:-]+)");

	private static final Pattern HTML_TAG = Pattern.compile("(?i)<html[\\s>]");

	public HTMLDocumentBuilderFactory() {
	}

	public DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		return new HTMLDocumentBuilder();
	}

	/**
	 * Returns a source over in whose encoding is taken from a byte order mark or a meta charset
	 * within the first sniffBytes bytes, else defaultEncoding.
	 */
	public InputSource guessInpuSource(InputStream in, String defaultEncoding, int sniffBytes) throws IOException {
		BufferedInputStream buffered = new BufferedInputStream(in, sniffBytes);
		buffered.mark(sniffBytes);
		byte[] head = buffered.readNBytes(sniffBytes);
		buffered.reset();
		String encoding = defaultEncoding;
		if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB && (head[2] & 0xFF) == 0xBF) {
			encoding = "UTF-8";
			buffered.skip(3);
		} else if (head.length >= 2 && (head[0] & 0xFF) == 0xFE && (head[1] & 0xFF) == 0xFF) {
			encoding = "UTF-16BE";
			buffered.skip(2);
		} else if (head.length >= 2 && (head[0] & 0xFF) == 0xFF && (head[1] & 0xFF) == 0xFE) {
			encoding = "UTF-16LE";
			buffered.skip(2);
		} else {
			Matcher m = META_CHARSET.matcher(new String(head, StandardCharsets.ISO_8859_1));
			if (m.find() && Charset.isSupported(m.group(1))) encoding = m.group(1);
		}
		InputSource source = new InputSource(buffered);
		source.setEncoding(encoding);
		return source;
	}

	private static String read(InputSource is) throws IOException {
		Reader reader = is.getCharacterStream();
		if (reader == null) {
			InputStream in = is.getByteStream();
			if (in == null) in = new java.net.URL(is.getSystemId()).openStream();
			String enc = is.getEncoding();
			reader = new InputStreamReader(in, enc == null ? StandardCharsets.UTF_8 : Charset.forName(enc));
		}
		// As a JAXP parser does, the input is closed once read: callers hand over open connections.
		StringWriter out = new StringWriter();
		try (Reader in = reader) {
			in.transferTo(out);
		}
		return out.toString();
	}

	private static class HTMLDocumentBuilder extends DocumentBuilder {

		private final W3CDom dom = new W3CDom().namespaceAware(false);

		@Override
		public Document parse(InputSource is) throws IOException {
			String text = read(is);
			if (HTML_TAG.matcher(text).find()) {
				return dom.fromJsoup(Jsoup.parse(text));
			}
			Element root = new Element("html");
			List<Node> nodes = Parser.parseFragment(text, new Element("body"), "");
			for (Node node : nodes) root.appendChild(node);
			return dom.fromJsoup(root);
		}

		@Override
		public boolean isNamespaceAware() {
			return false;
		}

		@Override
		public boolean isValidating() {
			return false;
		}

		@Override
		public void setEntityResolver(EntityResolver er) {
		}

		@Override
		public void setErrorHandler(ErrorHandler eh) {
		}

		@Override
		public Document newDocument() {
			return getDOMImplementation().createDocument(null, null, null);
		}

		@Override
		public DOMImplementation getDOMImplementation() {
			try {
				return DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation();
			} catch (ParserConfigurationException ex) {
				throw new IllegalStateException(ex);
			}
		}
	}
}
