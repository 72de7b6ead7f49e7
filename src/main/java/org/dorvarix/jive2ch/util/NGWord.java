package org.dorvarix.jive2ch.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.dorvarix.jive2ch.Response;
import org.dorvarix.xml.Xml;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * NG ワードに関する情報を保持するクラスです。
 */
public class NGWord implements Serializable {

	/** シリアルバージョン **/
	private static final long serialVersionUID = 1L;
	
	/** ログ出力用クラス **/
	private static final Logger logger = Logger.getLogger(NGWord.class.getName());
	
	/** 名前欄フラグ **/
	public static final int NAME = 1 << 0;

	/** メール欄フラグ **/
	public static final int MAIL = 1 << 1;

	/** ID (連鎖ID) 欄フラグ **/
	public static final int ID = 1 << 2;

	/** BE 欄フラグ **/
	public static final int BE = 1 << 3;

	/** 本文フラグ **/
	public static final int CONTENT = 1 << 4;

	/** 全選択 **/
	public static final int ALL = NAME | MAIL | ID | BE | CONTENT;

	/** 属性 (有効) **/
	private boolean enabled = true;

	/** NG ワード **/
	private String ngword = "";

	/** 正規表現パターン (パターンでない場合は null) **/
	private Pattern pattern = null;

	/** 検査対象 **/
	private int field = ALL;
	
	/**
	 * この NG ワードが有効かを返します。
	 * @return 有効な場合 true
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * この NG ワードが有効かを設定します。
	 * @param enable 有効場合は true
	 * @see #isEnabled()
	 */
	public void setEnabled(boolean enable) {
		this.enabled = enable;
	}

	/**
	 * NG ワードを設定します。
	 * @param ngword NG ワード
	 * @see #getNGWord()
	 */
	public void setNGWord(String ngword) {
		this.ngword = ngword;
		// Replacing the word drops the compiled pattern, so setRegex must be called after
		// setNGWord, as load does.
		this.pattern = null;
	}
	
	/**
	 * NG ワードを返します。
	 * @return NG ワード
	 * @see #setNGWord(String)
	 */
	public String getNGWord() {
		return ngword;
	}
	
	/**
	 * NG ワードとして設定された情報が正規表現かを返します。
	 * @return 正規表現の場合 true
	 */
	public boolean isRegex() {
		return pattern != null;
	}
	
	/**
	 * NG ワードを正規表現と解釈して設定するかを指定します。
	 * @param regex NG ワードを正規表現と解釈する場合 true
	 * @see #isRegex()
	 */
	public void setRegex(boolean regex) {
		if( regex ){
			try {
				this.pattern = Pattern.compile(this.ngword);
			} catch (PatternSyntaxException ex) {
				logger.log(Level.WARNING, "NGワードは正規表現ではありません: " + this.ngword, ex);
				// An invalid regex is logged, and the word falls back to plain substring matching.
				this.pattern = null;
			}
		} else {
			this.pattern = null;
		}
	}
	
	/**
	 * チェック対象とするフィールド値を設定します。デフォルトでは ALL が設定されています。設定する値は
	 * NG 値のビット OR である必要があります。
	 * @param field フィールド値
	 * @see #getField()
	 */
	public void setField(int field) {
		this.field = field;
	}
	
	/**
	 * チェック対象とするフィールド値を返します。
	 * @return フィールド値
	 * @see #setField(int)
	 */
	public int getField() {
		return field;
	}
	
	/**
	 * このワードに該当するレスであるかを返します。
	 * @param res 対象となるレス
	 * @return 該当する場合 true
	 */
	public boolean isNG(Response res) {
		
		// 属性判定
		if( ! this.enabled ){
			// A disabled word matches nothing, whatever its fields.
			return false;
		}
		
		// 名前欄
		if( (field & NAME) != 0 && isNG(res.getAuthor()) ){
			return true;
		}
		
		// メール欄
		if( (field & MAIL) != 0 && isNG(res.getMail()) ){
			return true;
		}
		
		// 連鎖ID
		if( (field & ID) != 0 && isNG(res.getId()) ){
			return true;
		}
		
		// 本文
		if( (field & CONTENT) != 0 && isNG(res.getPlainText()) ){
			return true;
		}
		
		// BE
		if( (field & BE) != 0 && isNG(res.getBe()) ){
			return true;
		}

		// BE 指定時は ID も対象
		if( (field & BE) != 0 && isNG(res.getId()) ){
			return true;
		}
		
		return false;
		
	}

	@Override
	public String toString() {
		return getNGWord();
	}

	/**
	 * 指定された文字列が NG ワードに合致するかを返します。
	 * @param text 対象文字列
	 * @return NG ワードに合致する場合 true, それ以外 false
	 */
	private boolean isNG(String text){
		// A null field never matches. A regex matches any part of the text through find, while an
		// empty plain word matches nothing.
		if( text == null ){
			return false;
		} else if( this.pattern != null ){
			return pattern.matcher(text).find();
		} else {
			return this.ngword.length() != 0 && text.indexOf(this.ngword) >= 0;
		}
	}

	/**
	 * ファイルをリストに読み込みます。
	 * @param file 保存先のファイル
	 * @return ロード済みの NG ワードの配列
	 */
	public static ArrayList<NGWord> load(File file) throws IOException {
		final ArrayList<NGWord> list = new ArrayList<NGWord>();
		InputStream in = null;
		// A missing file yields an empty list instead of an error.
		try {
			in = new BufferedInputStream(new FileInputStream(file));
			Document doc = XML.read(in);
			for( Node node : XML.evalList("ngword", doc.getDocumentElement()) ){
				Element elem = (Element)node;
				NGWord w = new NGWord();
				// An absent attribute reads as "", which parseBoolean treats as false.
				w.setEnabled(Boolean.parseBoolean(elem.getAttribute("enabled")));
				w.setNGWord(elem.getTextContent());
				w.setRegex(Boolean.parseBoolean(elem.getAttribute("regex")));
				try {
					// Integer.decode reads the "0x" form written by store. An invalid value keeps
					// the default ALL.
					w.setField(Integer.decode(elem.getAttribute("field")));
				} catch (NumberFormatException ex) {
					logger.log(Level.WARNING, "NGワードのフィールド値が不正です: " + elem.getAttribute("field"), ex);
				}
				list.add(w);
			}
		} catch( FileNotFoundException ex ){ // ファイルがない場合はエラーにしない
		} finally {
			IO.close(in);
		}
		logger.finer("NGワードを復元しました: " + file);
		return list;
	}
	
	/**
	 * NG ワードを指定されたファイルに保存します。
	 * @param file 保存先のファイル
	 * @param list NG ワードリスト
	 */
	public static void store(File file, List<NGWord> list) throws IOException {
		PrintWriter out = null;
		try {
			OutputStream os = new BufferedOutputStream(new RollbackOutputStream(file));
			out = new PrintWriter(new OutputStreamWriter(os, IO.UTF8));
			// The declaration names no encoding, which fits the UTF-8 writer because UTF-8 is the
			// XML default.
			out.println("<?xml version=\"1.0\"?>");
			out.println("<ngwords>");
			for( NGWord w : list ){
				out.print("\t<ngword");
				out.print(" enabled=\"" + w.isEnabled() + "\"");
				// isRegex reflects whether the pattern compiled, so a word whose regex failed is
				// stored with regex="false".
				out.print(" regex=\"" + w.isRegex() + "\"");
				// Written in hex, for example ALL (31) as "0x1f".
				out.print(" field=\"0x" + Integer.toHexString(w.getField()) + "\"");
				out.print(">");
				out.print(Xml.escape(w.getNGWord()));
				out.println("</ngword>");
			}
			out.println("</ngwords>");
			out.flush();
		} finally {
			IO.close(out);
		}
		logger.finer("NGワードを保存しました: " + file);
	}

}
