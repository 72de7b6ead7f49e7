package org.dorvarix.jive2ch.client;

import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.xpath.XPathConstants;

import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.Jive2ch;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.XML;
import org.dorvarix.xml.parser.HTMLDocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Jive2ch が使用する HTTP クライアントです。
 * ユーザが使用する一般的な HTTP クライアント的な機能に対して、
 * 2ちゃんねる固有の対応が付け加えられています。
 * インスタンスは必ず {@link #getDefault()} メソッドを使用して取得して下さい。
 *
 */
public class UserAgent {

	// ==================================================================
	/** ロガー */
	private static final Logger logger = Logger.getLogger(UserAgent.class.getName());

	// ==================================================================
	/**
	 * 既定のユーザ・エージェント文字列
	 */
	public static final String DEFAULT_USER_AGENT = "Monazilla/1.00 (Jive2ch/" + Jive2ch.APP_VER + "_" + Jive2ch.APP_SUBVER + ")";
	/**
	 * HTTP ヘッダの日付書式
	 */
	private static final String HTTP_DATE_FORMAT = "EEE',' dd MMM yyyy HH:mm:ss 'GMT'";
	/**
	 * 標準のユーザ・エージェント
	 */
	private static final UserAgent USER_AGENT = new UserAgent();

	// ==================================================================
	/** 送信ユーザ・エージェント名 */
	private String userAgent = DEFAULT_USER_AGENT;
	/** デフォルトの接続タイムアウト・ミリ秒 */
	private int connectionTimeout = 5000;
	/** デフォルトの読み込みタイムアウト・ミリ秒 */
	private int readTimeout = 30000;
	/** プロキシ */
	private Proxy proxy = null;
	/** 時刻差 */
	private final Map<InetAddress, Long[]> timeDiff = Collections.synchronizedMap(new HashMap<InetAddress, Long[]>());
	/** 送信データ量 */
	private volatile int transmitCount = 0;
	/** 受信データ量 */
	private volatile int receiveCount = 0;
	/** UserAgent リスナ */
	private final List<UserAgentListener> listener = new ArrayList<UserAgentListener>();

	/**
	 * インスタンスを構築します。
	 */
	private UserAgent() {
		// do nothing
	}

	// ==================================================================
	/**
	 * 標準のUserAgent を取得します。
	 * @return 標準の UserAgent
	 */
	public static UserAgent getDefault() {
		// Instances come only from here because the constructor is private, so all callers share
		// one set of timeouts, proxy, counters and listeners.
		return USER_AGENT;
	}

	/**
	 * 現在までに送信したデータ量を取得します。
	 * @return データ量
	 */
	public int getTransmitCount() {
		return transmitCount;
	}

	/**
	 * 現在までに受信したデータ量を取得します。
	 * @return データ量
	 */
	public int getReceiveCount() {
		return receiveCount;
	}

	/**
	 * 既定の接続タイムアウトを設定します。
	 * @param timeout 接続タイムアウト
	 */
	public void setConnectionTimeout(int timeout) {
		this.connectionTimeout = timeout;
	}

	/**
	 * 既定の読み込みタイムアウトを設定します。
	 * @param timeout 読み込みタイムアウト
	 */
	public void setReadTimeout(int timeout) {
		this.readTimeout = timeout;
	}

	/**
	 * プロキシを設定します。
	 * 認証プロキシを使用する場合は Authenticator を使用して下さい。
	 * @param host ホスト名またはIPアドレス
	 * @param port ポート番号
	 */
	public void setProxy(String host, int port) {
		logger.finer("setProxy(" + host + "," + port + ")");
		// A null host clears the proxy, and open() then connects directly.
		if ( host != null )
			this.proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
		else
			this.proxy = null;
	}

	/**
	 * 送信ユーザ・エージェント名を設定します。
	 * @param userAgent ユーザ・エージェント名
	 */
	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * 指定した URL への接続を開いて返します。
	 * @param url URL
	 * @return 接続
	 */
	public Connection open(URL url) throws IOException {
		// Offline mode is checked before any connection is created, so nothing is sent.
		if ( Config.getDefault().isOfflineMode() ) {
			throw new OfflineException();
		}

		// open connection
		URLConnection con = null;
		if ( this.proxy == null )
			con = url.openConnection();
		else
			con = url.openConnection(this.proxy);
		con.setConnectTimeout(this.connectionTimeout);
		con.setReadTimeout(this.readTimeout);
		con.setRequestProperty("User-Agent", this.userAgent);
		// Responses may come back gzip-compressed.
		con.setRequestProperty("Accept-Encoding", "gzip");

		return new Connection(this, con);
	}

	/**
	 * 指定した {@link URI} のベース URI を使用して HTML フォームのサブミットを行います。
	 * 内容は HTML Document Tree として返します。
	 * @param base ベースとなる URI
	 * @param node form ノード
	 * @param param パラメータのオーバライド
	 * @return サブミット後のデータを HTML としてパースした Document オブジェクト
	 */
	public Document submit(URI base, Node node, Map<String,String> param) throws IOException {
		logger.finer("フォームサブミットの実行: " + base);

		// form 要素の取得
		Element form = (Element)XML.evaluate("//form", node, XPathConstants.NODE);
		if ( form == null ) {
			logger.warning("指定されたノードに form 要素が含まれていません");
			return null;
		}
		// The caller's map is copied because entries are removed below.
		param = new HashMap<String,String>(param);

		// POST データの作成
		final String action = form.getAttribute("action");
		StringBuilder query = new StringBuilder();
		// The path is relative to the form, so only the chosen form's inputs are posted.
		for ( final Node n : XML.evalList(".//input", form) ) {
			final Element input = (Element)n;
			final String name = input.getAttribute("name");
			String value = input.getAttribute("value");
			if ( query.length() > 0 ) {
				query.append("&");
			}
			// An override replaces the form's value. A key mapped to null drops that input from
			// the query.
			if ( param.containsKey(name) ) {
				value = param.get(name);
			}
			if ( value != null ) {
				// Values are encoded with IO.SJIS, but names are appended as they are.
				query.append(name).append("=").append(URLEncoder.encode(value, IO.SJIS.name()));
				logger.finest("クエリー: " + name + "=" + value);
			}
			// Removing matched names leaves only the parameters with no form input for the next
			// loop.
			param.remove(name);
		}
		// Extra parameters go after the form inputs in HashMap order, which is unspecified. Null
		// values are skipped.
		for ( final Map.Entry<String,String> e : param.entrySet() ) {
			if ( e.getValue() != null ) {
				if ( query.length() > 0 ) {
					query.append("&");
				}
				query.append(e.getKey());
				query.append("=");
				query.append(URLEncoder.encode(e.getValue(), IO.SJIS.name()));
				logger.finest("クエリー: " + e.getKey() + "=" + e.getValue() + " (パラメータで追加)");
			}
		}
		logger.finest("再実行用クエリー文字列: " + query);

		// URI の解決
		final URI uri = base.resolve(action);

		// コネクションの生成
		final Connection con = open(uri.toURL());
		// The Referer is the base URI, not the resolved action URI.
		con.setRequestHeader("Referer", base.toString());

		// 実行と転送
		final Reader in = con.getReader(query.toString());
		Document html = null;
		try {
			final HTMLDocumentBuilderFactory factory = new HTMLDocumentBuilderFactory();
			final DocumentBuilder b = factory.newDocumentBuilder();
			html = b.parse(new InputSource(in));
		} catch (Exception ex) {
			// I/O errors pass through unchanged. Parser setup or parse errors are wrapped as
			// unchecked.
			if ( ex instanceof IOException )
				throw (IOException)ex;
			throw new IllegalStateException(ex);
		}

		// 終了
		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest(html.getDocumentElement().getTextContent());
		}
		return html;
	}

	/**
	 * 指定したホストについて記録された時刻差の平均を取得します。
	 * @param host ホスト名
	 * @return 時刻差、取得できない場合は null
	 */
	public Long getTimeDifference(String host) {

		// アドレスの解決
		InetAddress addr = null;
		try {
			addr = InetAddress.getByName(host);
		} catch (UnknownHostException ex) {
			logger.finer("IPアドレスの取得に失敗しました: " + host);
			return null;
		}

		// 計算
		Long[] array = this.timeDiff.get(addr);
		if ( array == null )
			return null;
		long sum = 0;
		int count = 0;
		// Samples fill from index 0, so the first null marks the end of the recorded ones.
		for ( int i=0; i<array.length && array[i] != null; i++ ) {
			sum += array[i];
			count++;
		}
		if ( count == 0 )
			return null;

		// This is the mean minus 500 ms. For samples 1200 and 1800 the mean is 1500 and the result
		// is 1000.
		return (sum / count) - 500;
	}

	/**
	 * 指定したアドレスとの時刻差を記録します。直近の 60 件を保持します。
	 * @param addr アドレス
	 * @param diff 時刻差
	 */
	void setTimeDifference(InetAddress addr, long diff) {
		// Locking the synchronized map itself keeps the get, put and shift atomic as one step.
		synchronized ( this.timeDiff ) {
			Long[] array = this.timeDiff.get(addr);
			if ( array == null ) {
				array = new Long[60];
				this.timeDiff.put(addr, array);
			}
			// Everything shifts one slot right, so index 0 holds the newest sample and the
			// 61st-oldest falls off the end.
			System.arraycopy(array, 0, array, 1, array.length - 1);
			array[0] = diff;
		}
	}

	// ==================================================================
	/**
	 * UserAgent 通信イベントのリスナを追加します。
	 * @param l リスナ
	 */
	public synchronized void addUserAgentListener(UserAgentListener l) {
		this.listener.add(l);
	}

	/**
	 * UserAgent 通信イベントのリスナを削除します。
	 * @param l リスナ
	 */
	public synchronized void removeUserAgentListener(UserAgentListener l) {
		// Listeners are matched by identity, not equals(). The index steps back after a removal so
		// a duplicate that moves into the slot is removed too. The method lock is the one
		// addConnectionCount holds while it calls the listeners.
		for ( int i=0; i<this.listener.size(); i++ ) {
			if ( l == this.listener.get(i) ) {
				this.listener.remove(i--);
			}
		}
	}

	/**
	 * 通信されたデータ量を加算します。
	 * @param recv 受信データであれば true
	 * @param diff 加算する通信量
	 */
	synchronized void addConnectionCount(boolean recv, int diff) {
		// The method lock serialises updates, and volatile lets the getters read without it.
		if ( recv ) {
			this.receiveCount += diff;
		} else {
			this.transmitCount += diff;
		}
		// Listeners are called on every count change, for both sending and receiving, while this
		// lock is held.
		UserAgentEvent e = new UserAgentEvent(this);
		for ( UserAgentListener l : this.listener ) {
			l.connecting(e);
		}
	}

	/**
	 * HTTP ヘッダ用の日付出力書式を取得します。
	 * @return HTTP ヘッダ用の日付書式
	 */
	public static DateFormat getHttpDateFormat() {
		// A new instance is made on each call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps day and month names in English.
		DateFormat df = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df;
	}

}
