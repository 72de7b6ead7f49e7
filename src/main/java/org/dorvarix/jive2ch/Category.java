/*
 * Groups boards under a named category and builds the category list from a board menu HTML page.
 * Boards are kept in insertion order; a board added with a name is also indexed by that name to
 * its list position, and removeBoard keeps those positions in step with the list. parse walks the
 * b and a elements under /html/body/font in document order: each b starts a new category, and each
 * following a becomes a board of the current category through the service matching its link.
 */
package org.dorvarix.jive2ch;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.swt.graphics.Image;
import org.dorvarix.jive2ch.func.LocalBoard;
import org.dorvarix.jive2ch.func.Service;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.xml.parser.HTMLDocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * カテゴリーを示すクラスです。
 * 
 *
 */
public class Category extends J2Bean {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** ログ出力担当 */
	private static final Logger logger = Logger.getLogger(Category.class.getName());
	
	/** アプリケーション */
	private final Jive2ch app;
	
	/** カテゴリ名 */
	private final String name;
	
	/** 内包板一覧 */
	private final List<Board> board = new ArrayList<Board>();
	
	/** ボード名から索引を保持します */
	private Map<String,Integer> namedIndex = null;
	
	/** 折り畳み時のアイコン */
	private Image collapseIcon = GUI.ICON_CATEGORY_COLLAPSE;
	
	/** 展開時のアイコン */
	private Image expandIcon = GUI.ICON_CATEGORY_EXPAND;

	/**
	 * カテゴリを構築します。
	 * @param name カテゴリ名
	 */
	public Category(Jive2ch app, String name) {
		this.app  = app;
		this.name = name;
	}
	
	/**
	 * カテゴリ名が返します。
	 * @return カテゴリ名
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * このカテゴリの折り畳み時のアイコンを返します。
	 * @return 折り畳み時のアイコン
	 */
	public Image getCollapseIcon() {
		return this.collapseIcon;
	}
	
	/**
	 * このカテゴリの折り畳み時のアイコンを設定します。
	 * @param icon 折り畳み時のアイコン
	 */
	public void setCollapseIcon(Image icon) {
		this.collapseIcon = icon;
	}
	
	/**
	 * このカテゴリの展開時のアイコンを返します。
	 * @return 展開時のアイコン
	 */
	public Image getExpandIcon() {
		return this.expandIcon;
	}

	/**
	 * このカテゴリの展開時のアイコンを設定します。
	 * @param icon 展開時のアイコン
	 */
	public void setExpandIcon(Image icon) {
		this.expandIcon = icon;
	}
	
	/**
	 * このカテゴリに所属するアプリケーションを返します。
	 * @return アプリケーション
	 */
	public Jive2ch getJive2ch() {
		return this.app;
	}
	
	/**
	 * このカテゴリに登録されている全ての掲示板を返します。
	 * 
	 * @return このカテゴリに登録されている全ての掲示板
	 */
	public List<Board> getBoards() {
		// The view is read-only but backed by the live list, so boards added later show through
		// it.
		return Collections.unmodifiableList(this.board);
	}
	
	/**
	 * このカテゴリに掲示板を追加します。
	 * @param board 追加する掲示板
	 */
	public int addBoard(Board board) {
		this.board.add(board);
		// The returned index is the position at the time of adding; it shifts down when an earlier
		// board is removed.
		return this.board.size()-1;
	}
	
	/**
	 * このカテゴリから掲示板を削除します。
	 * @param board 削除する掲示板
	 */
	public void removeBoard(Board board) {
		int index = -1;
		for ( int i=0; i<this.board.size(); i++ ) {
			// The match is by identity, not sameAs, so a different instance with the same URI is
			// not found.
			if ( this.board.get(i) == board ) {
				index = i;
				break;
			}
		}
		// With assertions disabled and no match, index stays -1, and remove(-1) throws
		// IndexOutOfBoundsException.
		assert index >= 0 : "削除対象の掲示板が見付かりません"; 
		this.board.remove(index);
		// Named positions are realigned; for example, with a→0, b→1, c→2, removing index 1 leaves
		// a→0, b→null, c→1.
		if ( namedIndex != null ) {
			for ( Map.Entry<String,Integer> e : namedIndex.entrySet() ) {
				// 削除済みの掲示板を示す項目は無視
				if ( e.getValue() == null ) {
					continue;
				}
				if ( e.getValue() == index ) {
					// The value is set to null rather than the key removed, which keeps the
					// entrySet loop free of structural changes; getBoard treats a null entry as
					// unregistered.
					e.setValue(null);
				} else if ( e.getValue() > index ) {
					e.setValue(e.getValue()-1);
				}
			}
		}
		logger.finer("掲示板をカテゴリから除去しました: " + board.getName());
	}
	
	/**
	 * 指定された掲示板に名前を付けて追加します。
	 * @param name 掲示板の識別子
	 * @param board 追加対象の掲示板
	 * @return 掲示板のインデックス
	 */
	public int addBoard(String name, LocalBoard board) {
		int index = this.addBoard(board);
		// The map is created only when the first named board arrives; boards added without a name
		// never appear in it.
		if ( namedIndex == null ) {
			namedIndex = new HashMap<String,Integer>();
		}
		// Reusing a name overwrites its index; the earlier board stays in the list but can no
		// longer be reached by name.
		namedIndex.put(name, index);
		return index;
	}
	
	/**
	 * 指定された識別子の掲示板を返します。未登録の場合は実行時例外が発生します。
	 * @param name 掲示板の識別子
	 * @return ローカル掲示板
	 * @throws NoSuchElementException 未登録の場合
	 */
	public LocalBoard getBoard(String name) {
		// Any of three cases throws: no named boards yet, an unknown name, or the name of a
		// removed board.
		if ( namedIndex == null || ! namedIndex.containsKey(name) || namedIndex.get(name) == null ) {
			throw new NoSuchElementException(name);
		}
		// The cast holds because only the LocalBoard overload puts entries into namedIndex.
		return (LocalBoard)this.board.get(namedIndex.get(name));
	}
	
	/**
	 * このオブジェクトの文字列表現を返します。
	 */
	@Override
	public String toString() {
		return this.getName();
	}
	
	/**
	 * 指定されたHTMLストリームを解析してカテゴリ一覧を構築します。
	 * 
	 * @param app 所属するアプリケーション
	 * @param in 解析対象のストリーム
	 * @param defEnc デフォルト文字コード
	 * @return カテゴリ一覧
	 * @throws IOException ストリームの解析に失敗した場合
	 */
	public static List<Category> parse(Jive2ch app, InputStream in, String defEnc) throws IOException {
		
		logger.fine("BBSメニューを解析しています...");
		Document html = null;

		try {
			
			HTMLDocumentBuilderFactory f = new HTMLDocumentBuilderFactory();
			InputSource is = f.guessInpuSource(in, defEnc, 4096);
			DocumentBuilder b = f.newDocumentBuilder();
			html = b.parse(is);

			List<Category> list = new ArrayList<Category>();
			Category cat = null;

			// local-name() matches the tags regardless of namespace, and only direct children of a
			// font element directly under body are taken.
			String expr = "/html/body/font/*[local-name()='a' or local-name()='b']";
			XPath xpath = XPathFactory.newInstance().newXPath();
			NodeList nl = (NodeList)xpath.evaluate(expr, html, XPathConstants.NODESET);
			for ( int i=0, len=nl.getLength(); i<len; i++ ) {
				Element elem = (Element)nl.item(i);
				if ( elem.getTagName().equals("b") ) {
					String name = elem.getTextContent().trim();
					cat = new Category(app, name);
					list.add(cat);
				} else if ( cat != null ) {
					Board board = create(cat, elem);
					// Links for which create returns null are skipped rather than added.
					if ( board != null ) {
						cat.addBoard(board);
					}
				}
			}

			if ( logger.isLoggable(Level.FINEST) ) {
				logger.finest("カテゴリ一覧の解析完了: " + list.toString());
			}
			return list;
			
		} catch (SAXException ex) {
			// A SAX error becomes an IOException that carries only the message text; XPath and
			// parser configuration errors are rethrown unchecked as IllegalStateException.
			throw new IOException(ex.toString());
		} catch (XPathException ex) {
			throw new IllegalStateException(ex);
		} catch (ParserConfigurationException ex) {
			throw new IllegalStateException(ex);
		}
		
	}
	
	/**
	 * Returns null when href is not a valid URI or no service recognises it; otherwise the trimmed
	 * link text becomes the board name.
	 */
	private static Board create(Category cat, Element elem) throws IOException {
		try {
			URI uri = new URI(elem.getAttribute("href"));
			Service service = Service.getService(uri);
			if ( service == null ) return null;
			String name = elem.getTextContent().trim();
			// An IOException from createBoard is not caught here and propagates out of parse.
			return service.createBoard(cat, name, uri);
		} catch ( URISyntaxException ex ) {
			logger.finer("有効な掲示板URIではありませんでした: " + ex);
			return null;
		}
	}

}
