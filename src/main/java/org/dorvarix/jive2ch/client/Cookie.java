package org.dorvarix.jive2ch.client;

import java.io.Serializable;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cookie の値を保持するクラスです。
 */
class Cookie implements Serializable {

	/** シリアル ID */
	private static final long serialVersionUID = 1L;

	/** ロガー */
	private static final Logger logger = Logger.getLogger(Cookie.class.getName());
	
	/** 日付フォーマット */
	private static final String DATE_FORMAT = "EEEE',' dd-MMM-yyyy HH:mm:ss 'GMT'";

	// 名前と値の解析パターン (引用符付きの値、引用符なしの値、名前のみ)
	private static final Pattern[] NAMEVALUE = {
		Pattern.compile("([^;,\\s]*)\\s*=\\s*\"([^\"]*)\"\\s*;?"),
		Pattern.compile("([^;,\\s]*)\\s*=\\s*([^;]*)\\s*;?"),
		Pattern.compile("([^;,\\s]*)\\s*;?"),
	};

	// Cookie 名
	private String name = null;
	
	// 値
	private String value = null;
	
	// ドメイン
	private String domain = null;
	
	// パス
	private String path = null;
	
	// セキュリティ
	private boolean secure = false;
	
	// 有効時間
	private Long maxAge = null;
	
	// 追加日
	private long created = System.currentTimeMillis();

	// コンストラクタ
	private Cookie(Map<String,String> map){
		// The map holds one entry per name, so for a duplicate attribute only the last value
		// survives. created is set before this loop, so Expires is converted against it.
		for( Map.Entry<String, String> e: map.entrySet() )
			this.setAttribute(e.getKey(), e.getValue());
	}

	/**
	 * Cookie 名を返します。
	 * @return Cookie 名
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Cookie の値を返します。
	 * @return Cookie の値
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * ドメイン名を返します。
	 * @return ドメイン名
	 */
	private String getDomain() {
		return this.domain;
	}

	/**
	 * ドメイン名をセットします。
	 * @param domain ドメイン名
	 */
	private void setDomain(String domain) {
		// Lowercased because matches compares it with the lowercased request host.
		this.domain = domain.toLowerCase();
	}
	
	/**
	 * Cookie の有効期限が切れている場合 true
	 * @return 有効期限が切れている場合 true
	 */
	public boolean isExpired(){
		if( this.maxAge == null )
			return false; // session cookie
		// A negative maxAge, set when Expires cannot be parsed, counts as already expired.
		return System.currentTimeMillis() >= (this.maxAge + this.created);
	}
	
	/**
	 * セッション Cookie の場合 true
	 * @return Cookie がセッションのものの場合 true
	 */
	public boolean isSession(){
		return this.maxAge == null;
	}
	
	/**
	 * この Cookie が指定された URL にマッチする場合 trueを返します。
	 * @param uri Cookie の対象 URL
	 * @return このオブジェクトが指定された URL にマッチする場合 true
	 */
	public boolean matches(URI uri){
		
		if( this.secure && ! uri.getScheme().equalsIgnoreCase("https") )
			return false;
		
		String host = uri.getHost().toLowerCase();
		// A domain with a leading dot matches as parse accepted it: that domain itself and any host
		// ending in it. Without the dot the host must be equal.
		if( this.domain.startsWith(".") && (! domainMatches(this.domain, host)) )
			return false;
		if( (! this.domain.startsWith(".")) && (! this.domain.equals(host)) )
			return false;
		
		// With no path set, the cookie matches every path. Otherwise the path is matched by
		// prefix.
		if( (this.path != null) && (! uri.getPath().startsWith(this.path)) )
			return false;
		return true;
	}

	/**
	 * このオブジェクトがオーバーライド可能な Cookie の場合 true
	 * @param other 比較対象
	 * @return オーバーライド可能な場合 true
	 */
	public boolean canOverride(Cookie other){
		if( ! this.name.equals(other.getName()) )
			return false;
		if( ! this.getDomain().equals(other.getDomain()) )
			return false;
		// A cookie with no path overrides one with any path.
		if( (this.path != null) && (! this.path.equals(other.path)) )
			return false;
		return true;
	}
	
	/**
	 * このオブジェクトの Cookie 文字列を返します。
	 * @return Cookie 文字列
	 */
	public String getCookieString(){
		
		StringBuilder buffer = new StringBuilder();
		
		// 名前 & 値
		buffer.append(this.name + "=" + this.value);
		
		// ドメイン
		if( this.domain != null )
			buffer.append(";Domain=" + this.domain);
		
		// パス
		if( this.path != null )
			buffer.append(";Path=" + this.path);
		
		// セキュリティ
		if( this.secure )
			buffer.append(";Secure");
		
		// 有効期間
		if( this.maxAge != null ){
			Date date = new Date(this.created + this.maxAge);
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT, Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			buffer.append(";Expires=" + df.format(date));
		}
		
		return buffer.toString();
	}
	
	@Override
	public String toString() {
		return this.getCookieString();
	}

	/**
	 * Cookie 文字列から Cookie のリストを構築します。
	 * @param cookies Cookie 文字列
	 * @param uri ドメインが指定されていない場合に使用する URI
	 * @return Cookie のリスト
	 */
	public static List<Cookie> parse(String cookies, URI uri){

		List<Cookie> list = new ArrayList<Cookie>();
		
		String cookie = cookies.trim();
		
		// parseNext hands back the unparsed remainder. The loop stops at a remainder that yields
		// no cookie name.
		while( cookie.length() > 0 ){
			
			StringBuilder buffer = new StringBuilder();
			Cookie c = parseNext(cookie, buffer);
			if( c == null )
				break;
			cookie = buffer.toString();
			
			// With no Domain attribute the request host is used. With a null uri, as when loading
			// from the file, a given domain is accepted unchecked.
			if( c.getDomain() == null ){
				c.setDomain(uri.getHost());
			}else if( (uri != null) && (! domainMatches(c.getDomain(), uri.getHost())) ){
				logger.fine("ドメインが一致しない Cookie を無視: " + c.getDomain() + " (" + uri.getHost() + ")");
				continue;
			}else if( (uri != null) && (! c.getDomain().startsWith(".")) ){
				// A Domain attribute covers its subdomains too, so it is kept with the leading dot
				// that matches reads that way.
				c.setDomain("." + c.getDomain());
			}
			
			list.add(c);
		}
		
		return list;
	}
	
	// 次の Cookie を解析します。
	private static Cookie parseNext(String cookie, StringBuilder buffer){
		
		cookie = cookie.trim();
		
		Map<String,String> values = new HashMap<String, String>();
		while( cookie.length() > 0 ){
			
			// 解析パターンの適用
			Matcher m = matcher(cookie);
			// A zero-length match would never advance the loop, so it ends parsing just like a
			// failed match.
			if( (m == null) || (m.start() == m.end()) ){
				logger.finer("パターン一致に失敗しました: " + cookie);
				break;
			}
			cookie = cookie.substring(m.end()).trim();
			
			// 名前と値の取得
			String name = m.group(1);
			String value = null;
			// groupCount belongs to the pattern, not the match. It is 1 only for the name-only
			// pattern, which leaves value null.
			if( m.groupCount() >= 2 ){
				value = m.group(2);
			}
			values.put(name, value);
		}
		
		// Cookie オブジェクトの構築
		Cookie c = new Cookie(values);
		if( c.getName() == null ){
			logger.fine("名前のない Cookie を検出しました");
			return null;
		}
		buffer.append(cookie);
		
		return c;
	}

	// ドメイン属性がリクエストホストに一致する場合 true を返します。
	private static boolean domainMatches(String domain, String host){
		if( host == null )
			return false;
		String d = domain.toLowerCase();
		String h = host.toLowerCase();
		if( d.startsWith(".") ){
			if( d.indexOf('.', 1) < 0 )
				return false;
			return h.endsWith(d) || h.equals(d.substring(1));
		}
		return h.equals(d) || h.endsWith("." + d);
	}

	// cookie 文字列にマッチする matcher を返します。
	private static Matcher matcher(String cookie){
		
		for( Pattern p: NAMEVALUE ){
			Matcher m = p.matcher(cookie);
			if( m.lookingAt() )
				return m;
		}
		return null;
	}
	
	// 属性を解析し設定します。
	private void setAttribute(String name, String value){
		
		if( name.equalsIgnoreCase("domain") ){
			this.domain = (value == null) ? null : value.toLowerCase();
			return;
		}else if( name.equalsIgnoreCase("max-age") ){
			try{
				// Max-Age is in seconds, maxAge in milliseconds.
				this.maxAge = Long.parseLong(value) * 1000L;
			}catch(NumberFormatException ex){
				logger.fine("Max-Age値が不正です: " + value);				
			}
			return;
		}else if( name.equalsIgnoreCase("path") ){
			this.path = value;
			return;
		}else if( name.equalsIgnoreCase("secure") ){
			this.secure = true;
			return;
		}else if( name.equalsIgnoreCase("expires") ){
			// Both the dashed date "01-Jan-2037" and the spaced one "01 Jan 2037" are read.
			SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT.replace('-', ' '), Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			try{
				Date date = df.parse(value.replace('-', ' '));
				this.maxAge = date.getTime() - this.created;
			}catch(ParseException ex){
				logger.fine("Expires値が不正: " + value + "; " + ex.getMessage());
				this.maxAge = -1L; // expired
			}
			return;
		}else if( name.equalsIgnoreCase("version") ){
			;
		}else if( name.equalsIgnoreCase("comment") ){
			;
		}else if( name.equalsIgnoreCase("commenturl") ){
			;
		}else if( name.equalsIgnoreCase("discared") ){
			;
		}else if( name.startsWith("$") ){
			; // ignore rfc2965
		}else{
			
			// Cookie 本体
			if( this.name != null )
				logger.warning("同一 Cookie 内に複数の定義を検出しました: " + this.name + " -> " + name);
			this.name = name;
			this.value = value;
			return;
		}
			
		logger.finer("Cookie属性を無視: " + name + "=" + value);
	}
}
