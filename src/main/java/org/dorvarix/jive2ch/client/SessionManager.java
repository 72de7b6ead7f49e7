/*
 * Installs as a CookieHandler that keeps cookies in memory, loaded lazily from a file the first
 * time get is called. get adds a Cookie header for the stored cookies that match the URI. put
 * parses Set-Cookie and Set-Cookie2 values, replaces the cookies they override and any expired
 * ones, and then rewrites the file. The file holds one cookie string per line, and only
 * persistent, unexpired cookies are written.
 */
package org.dorvarix.jive2ch.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.RollbackOutputStream;

/**
 * Cookie 管理クラスです。スレッドで共通の Cookie が保存され、
 * 次回起動時に読み込まれ永続化処理が行われます。
 * 
 * <p>保存先ファイルの書式は以下のとおりです。
 * ・1行に1つのCookieを設定する
 * ・すでに期限が切れているCookieは保存されない
 * ・セッションCookieは保存されない
 * 
 * @see CookieHandler
 */
public class SessionManager extends CookieHandler {
	
	// ロガー
	private static final Logger logger = Logger.getLogger(SessionManager.class.getName());
	
	// 保存ファイル
	private final File file;
	
	// キャッシュされている Cookie
	private List<Cookie> cookies = null;
	
	/**
	 * SessionManager を構築します。
	 * @param file 保存ファイル
	 */
	public SessionManager(File file) {
		this.file = file;
	}
	
	/**
	 * Returns requestHeaders unchanged when nothing matches. Otherwise the map is copied
	 * shallowly, and an existing Cookie entry, found ignoring case, is extended in place or a new
	 * one is added.
	 */
	@Override
	public Map<String,List<String>> get(URI uri, Map<String,List<String>> requestHeaders)
			throws IOException {
		
		logger.finer("Cookieを設定しています");
		List<String> cookie = new ArrayList<String>();
		for( Cookie c: this.getCookie(uri) ){
			cookie.add(c.getName() + "=" + c.getValue());
			logger.finest("Cookieが送信されます: " + c.getName() + "=" + c.getValue());
		}
		if( cookie.size() == 0 )
			return requestHeaders;
		
		Map<String, List<String>> headers = new HashMap<String, List<String>>(requestHeaders);
		List<String> field = null;
		for( Map.Entry<String,List<String>> e: headers.entrySet() ){
			if( e.getKey().equalsIgnoreCase("Cookie") ){
				field = e.getValue();
				break;
			}
		}
		if( field == null ){
			field = new ArrayList<String>();
			headers.put("Cookie", field);
		}
		field.addAll(cookie);

		logger.finest(uri + ": " + headers);
		return headers;
	}

	/**
	 * The status line arrives under a null key and is skipped.
	 */
	@Override
	public void put(URI uri, Map<String,List<String>> responseHeaders)
			throws IOException {

		logger.finer("Cookieを保存しています");
		logger.finest(uri + ": " + responseHeaders);
		List<Cookie> list = new ArrayList<Cookie>();
		for( Map.Entry<String,List<String>> e: responseHeaders.entrySet() ){
			String name = e.getKey();
			if( name == null )
				continue;
			if( ! (name.equalsIgnoreCase("Set-Cookie") || name.equalsIgnoreCase("Set-Cookie2")) )
				continue;
			for( String h: e.getValue() ){
				logger.finest(name + ": " + h);
				list.addAll(Cookie.parse(h, uri));
			}
		}
		// All cookies from one response are merged under the list lock, and the file is then saved
		// once.
		if( list.size() > 0 ){
			synchronized(this.cookies){
				for( Cookie c: list )
					this.addCookie(c);
				this.save();
			}
		}
	}
	
	// 対象の URL に対する Cookie の一覧を返します。
	private synchronized List<Cookie> getCookie(URI uri) throws IOException {
		// The first call loads from the file; later calls reuse the list.
		if( this.cookies == null )
			this.load();
		List<Cookie> list = new ArrayList<Cookie>();
		synchronized(this.cookies){
			for( Cookie c: this.cookies ){
				if( c.matches(uri) )
					list.add(c);
			}
		}
		return list;
	}
	
	// Cookie を追加します。
	private void addCookie(Cookie cookie){
		
		assert Thread.holdsLock(this.cookies);
		// Removes expired entries and any entry whose canOverride accepts the new cookie (same
		// name and domain, and same path unless the stored path is null); i-- keeps the index on
		// the element shifted into place.
		for( int i=0 ; i < this.cookies.size(); i++ ){
			Cookie c = this.cookies.get(i);
			if( c.isExpired() || c.canOverride(cookie) ){
				this.cookies.remove(i);
				i--;
				logger.finest("Cookieを削除しました: " + c);
			}
		}
		
		// An already-expired cookie, such as one with Max-Age=0, is not added, but it has still
		// removed the cookie it overrides, which deletes it.
		if( ! cookie.isExpired() ){
			this.cookies.add(cookie);
			logger.finest("Cookieが追加されました: " + cookie);
		}
	}
	
	// Cookie を読み込みます。
	private synchronized void load() throws IOException {
		
		// The list is replaced before reading, so a missing file leaves it empty.
		this.cookies = new ArrayList<Cookie>();

		BufferedReader in = null;
		try{

			in = new BufferedReader(new FileReader(this.file));
			// Lines are parsed without a URI; they carry the Domain attribute that getCookieString
			// wrote.
			for( String line; (line = in.readLine()) != null; )
				this.cookies.addAll(Cookie.parse(line, null));
			
		}catch(FileNotFoundException ex){
			
			// ignore
			
		}finally{
			IO.close(in);
		}
		logger.finer("Cookieをロードしました: " + this.file);
	}

	// Cookie を保存します。
	private void save() throws IOException {
		
		assert Thread.holdsLock(this.cookies);
		PrintWriter out = null;
		try{
			IO.mkdir(this.file.getParentFile());
			// The whole file is rewritten through RollbackOutputStream; session and expired
			// cookies are dropped from it but stay in memory.
			out = new PrintWriter(new RollbackOutputStream(this.file));
			for( Cookie c: this.cookies ){
				if( c.isSession() || c.isExpired() )
					continue;
				out.println(c.getCookieString());
			}
		}finally{
			IO.close(out);
		}
		
		logger.finer("Cookieを保存しました: " + this.cookies.size() + "個");
	}
}
