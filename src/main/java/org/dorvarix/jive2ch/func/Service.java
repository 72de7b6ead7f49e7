package org.dorvarix.jive2ch.func;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.Kakiko;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.xml.Html;

/**
 * サービスの共通情報を提供します。
 * 
 */
public abstract class Service {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(Service.class.getName());
	
	/** インストールされている Service のリスト */
	private static final List<Service> services = new ArrayList<Service>();
	
	/** ハンドルするURI */
	private final List<Pattern> pattern = new ArrayList<Pattern>();
	
	/**
	 * 標準で使用可能なサービスを構築します。
	 */
	static {
		// install() puts each service at the front, so MachiBBSService is tried before Ch2Service.
		Service.install(new Ch2Service());
		Service.install(new MachiBBSService());
	}
	
	/**
	 * 新しいインスタンスを構築します。
	 */
	protected Service(){
		// 処理なし
	}
	
	/**
	 * このサービスが受け付ける URI の識別パターンを追加します。
	 * 
	 * @param pattern 識別パターン (正規表現)
	 */
	protected void addAcceptPattern(String pattern){
		// Patterns are tested with matches(), so each must cover the whole URI string.
		this.pattern.add(Pattern.compile(pattern));
	}

	/**
	 * 指定の URI をハンドルすることができる場合 true を返します。
	 * 
	 * @param url 判定対象となる URL
	 * @return 判定結果
	 */
	public boolean accept(URI url) {
		String u = url.toString();
		for(Pattern p : this.pattern){
			if(p.matcher(u).matches()){
				return true;
			}
		}
		return false;
	}

	/**
	 * このサービスに対応する板を構築します。
	 * @param category カテゴリ
	 * @param name 板名
	 * @param uri 板を参照することができる URI
	 * @return 板
	 */
	public Board createBoard(Category category, String name, URI uri){
		// The board keeps the URI returned by getDataURI, so a read.cgi URI becomes its .dat URI.
		uri = getDataURI(uri);
		return new Board(this, category, name, uri);
	}

	/**
	 * このサービスに対応するスレッドを構築します。
	 * @param board 親板
	 * @param fileName ファイル名
	 * @param title タイトル
	 * @param res レス数
	 * @return スレッド
	 */
	public Thread createThread(Board board, String fileName, String title, int res) throws IOException {
		// created is null when the file name does not match the file name parser.
		Date created = parseDate(fileName);
		return new Thread(board, fileName, title, res, created);
	}
	
	/**
	 * 当該スレッドのブラウザ表示のための URI をサービス別に構築して返します。
	 * @param thread スレッド
	 * @return URI
	 */
	public URI getBrowserURI(Thread thread){
		URI base = thread.getBoard().getURI();
		String bpath = base.getPath();
		String path = "?";
		if(thread.getCreated() != null){
			// Seconds since the epoch, e.g. 1234567890000 ms gives "1234567890". The path is "?"
			// when no creation date is known.
			path = String.valueOf(thread.getCreated().getTime() / 1000);
		}
		return base.resolve("/test/read.cgi/" + bpath + "/" + path + "/").normalize();
	}

	/**
	 * 当該スレッドのファイル取得に使用する URI をサービス別に構築して返します。
	 * @param uri 同サービスの任意のスレッドを参照する URI
	 * @return URI
	 */
	public URI getDataURI(URI uri){
		logger.finest("getDataURI(" + uri + ")");
		// E.g. "/test/read.cgi/news/1234567890/50" gives "/news/dat/1234567890.dat". lookingAt
		// ignores anything after the second segment, and paths that don't match are returned
		// unchanged.
		Pattern pattern = Pattern.compile("/test/read.cgi/([^/]*)/([^/]*)");
		Matcher matcher = pattern.matcher(uri.getPath());
		if(matcher.lookingAt()){
			String path = "/" + matcher.group(1) + "/dat/" + matcher.group(2) + ".dat";
			return uri.resolve(path);
		}
		return uri;
	}
	
	/**
	 * 当該スレッドを含む板を参照する URI を返します。
	 * @param thuri スレッドを参照することができる URI
	 * @return 板を参照する URI
	 */
	public URI getBoardURI(URI thuri) {
		logger.finest("getBoardURI(" + thuri + ")");
		thuri = getDataURI(thuri);
		// Keeps the first path segment, e.g. "/news/dat/1234567890.dat" gives "/news/".
		Pattern pattern = Pattern.compile("/([^/]*).*");
		Matcher matcher = pattern.matcher(thuri.getPath());
		if(matcher.lookingAt()){
			String path = "/" + matcher.group(1) + "/";
			return thuri.resolve(path);
		}
		return thuri;
	}

	/**
	 * 当該スレッドのファイル名を取得します。
	 * @param uri 当該スレッドを参照する URI
	 * @return ファイル名
	 */
	public String getFileName(URI uri){
		logger.finest("getFileName(" + uri + ")");
		uri = getDataURI(uri);
		String path = uri.getPath();
		// Takes the last path segment, e.g. "1234567890.dat". A path ending in "/" gives "".
		int sep = path.lastIndexOf('/');
		if(sep >= 0){
			return path.substring(sep + 1);
		}
		else {
			return path;
		}
	}
	
	/**
	 * 表示対象のポインタを取得する。
	 * 
	 * 2ch の場合は read.cgi/{BBS}/{dat ファイル名}/{ポインタ} のような形式になるため
	 * 対応するポインタを抜き出して返す。
	 * 
	 * @param uri URI
	 * @return ポインタ
	 */
	public Pointer getResponsePointer(URI uri){
		logger.finest("getResponsePointer(" + uri + ")");
		Pattern pattern = Pattern.compile("/test/read\\.cgi/([^/]*)/([^/]*)/?([^/]*)");
		Matcher matcher = pattern.matcher(uri.getPath());
		if(matcher.lookingAt()){
			// The text after the file name segment, e.g. "50-60" in
			// "/test/read.cgi/news/1234567890/50-60". The result is null when there is none.
			String p = matcher.group(3);
			if(p.length() > 0){
				return Pointer.compile(p);
			}
		}
		return null;
	}

	/**
	 * 書き込みを行います。
	 * 
	 * @param thread スレッド
	 * @param kakiko 書き込み内容
	 * @return 書き込みが成功した場合 true
	 * @throws IOException IO エラーが発生した場合
	 */
	public boolean contribute(Thread thread, Kakiko kakiko) throws IOException {
		// Posting always fails here unless a subclass overrides this method.
		throw new IOException("書き込みは実装されていません");
	}
	
	/**
	 * subject.txt からのスレッド取り出しを行います。
	 * 基本構造は 2ch subject.txt 互換を想定しています。
	 * 
	 * @param board スレッドに対応する板
	 * @param line subject.txt の行
	 * @return パースに成功した場合はスレッド、失敗した場合は null
	 * @throws IOException IO エラーが発生した場合
	 */
	public Thread parseSubject(Board board, String line) throws IOException {
		String[] elem = getSubjectParser().parse(line);
		// null means the line did not match the subject parser.
		if(elem == null){
			return null;
		}
		String fileName = elem[0];
		String title = Html.unescape(elem[1]);			// HTML の文字参照を元の文字に戻す
		// Throws NumberFormatException if the count does not fit in an int.
		int res = Integer.parseInt(elem[2]);
		return createThread(board, fileName, title, res);
	}

	/** 開始日をパース */
	private Date parseDate(String fileName){
		String[] elem = getFileNameParser().parse(fileName);
		if(elem != null){
			try {
				// The file name digits are seconds, e.g. "1234567890.cgi" gives 1234567890000 ms.
				// Too many digits for a long makes parseLong throw, and null is returned.
				long tm = Long.parseLong(elem[0]) * 1000;
				return new Date(tm);
			} catch(NumberFormatException ex){
				logger.fine("datファイル名から作成日時の取得に失敗: " + fileName);
			}
		}
		return null;
	}
	
	protected abstract Parser getSubjectParser();
	protected abstract Parser getFileNameParser();
	
	/**
	 * サービスをインストールします。
	 * 
	 * 後からインストールされたサービスほど先に検索されます。
	 * 
	 * @param s サービス
	 */
	public static void install(Service s){
		// Later installs take precedence over earlier ones for URIs both accept.
		services.add(0, s);
	}
	
	/**
	 * 指定のサービスの使用を終了します。
	 * 
	 * @param s サービス
	 */
	public static void uninstall(Service s){
		services.remove(s);
	}

	/**
	 * 当該リソースの取得に適したサービスを取得します。
	 * 
	 * @param uri リソースのURI
	 * @return サービス
	 */
	public static Service getService(URI uri){
		// The first accepting service wins, and null is returned when none accepts.
		for(Service s : services){
			if(s.accept(uri)){
				return s;
			}
		}
		logger.finer("ハンドル可能なサービスがありません: " + uri);
		return null;
	}
	
	/**
	 * 正規表現を使用して行パースを行うパーサです。
	 * 
	 */
	public static class PatternParser implements Parser {
		
		private final Pattern pattern;
		private final int[] map;
		
		/**
		 * 新しいインスタンスを構築します。
		 * @param pattern 正規表現
		 * @param groupIndex マッチグループのインデックス列
		 */
		public PatternParser(String pattern, int... groupIndex){
			this.pattern = Pattern.compile(pattern);
			// The order of groupIndex gives the order of the returned array.
			this.map = groupIndex;
		}

		/**
		 * マッチした行情報を配列にして返します。
		 * @param text 行テキスト
		 * @return マッチした結果
		 */
		public String[] parse(String text){
			Matcher matcher = this.pattern.matcher(text);
			// The whole text must match, not just a prefix.
			if(!matcher.matches()){
				return null;
			}
			String[] elem = new String[this.map.length];
			for(int i = 0; i < this.map.length; i++){
				// A group that took no part in the match yields null.
				elem[i] = matcher.group(this.map[i]);
			}
			return elem;
		}

	}
	
	/**
	 * subject.txt の行をパースするパーサを提供します。
	 * 
	 */
	public interface Parser {
		
		/**
		 * 行テキストをパースして配列にして返します。
		 * @param text subject.txt の行
		 * @return パース結果
		 */
		String[] parse(String text);
		
	}
}
