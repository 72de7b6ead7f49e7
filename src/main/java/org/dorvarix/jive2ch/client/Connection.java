/*
 * Wraps one URLConnection for a single request and hands back its body as a stream or reader.
 * doRequest sets the method, connects, reads the length headers into entityLength and
 * responseLength, and estimates the server clock offset for UserAgent. getInputStream0 then layers
 * progress reporting, gzip decoding and a close that disconnects. getDatInputStream uses the
 * status code to drive an incremental file download. Request headers must be set before any stream
 * method, since each stream method connects first; UserAgent's connection counts rise on connect
 * and fall in disconnect.
 */
package org.dorvarix.jive2ch.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.ProgressListener;
import org.dorvarix.jive2ch.util.ProgressSupport;
import org.dorvarix.jive2ch.util.RollbackOutputStream;
import org.dorvarix.jive2ch.util.TeeInputStream;
import org.dorvarix.xml.Xml;

/**
 * サーバーへの接続を表すクラスです。
 */
public class Connection {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(Connection.class.getName());
	
	// 数値フォーマット
	private final NumberFormat nf = NumberFormat.getNumberInstance();

	// ユーザーエージェント
	private final UserAgent userAgent;
	
	// 接続先 URL
	private final URLConnection con;
	
	// 全エンティティ長
	private long entityLength = -1L;
	
	// レスポンスエンティティ長
	private long responseLength = -1L;

	// デフォルト文字セット
	private Charset defaultCharset = IO.SJIS;
	
	// サーバーに接続中の場合 true
	private boolean connecting = false;
	
	// リスナー
	private final ProgressSupport listener = new ProgressSupport(this);
	
	/**
	 * コンストラクタです。
	 * @param ua ユーザーエージェント
	 * @param con 接続先リソース
	 */
	Connection(UserAgent ua, URLConnection con){
		this.userAgent = ua;
		this.con = con;
	}
	
	/**
	 * The connecting guard means a Connection that is dropped while still connected releases its
	 * HttpURLConnection and its share of UserAgent's active count, and does nothing if disconnect
	 * already ran.
	 */
	@Override
	protected void finalize() throws Throwable {
		if( this.connecting )
			this.disconnect();
		super.finalize();
	}

	/**
	 * デフォルト文字セットを設定します。
	 * @param defaultCharset デフォルト文字セット
	 */
	public void setDefaultCharset(Charset defaultCharset) {
		assert defaultCharset != null;
		this.defaultCharset = defaultCharset;
	}

	/**
	 * リクエストヘッダを設定します。
	 * @param name ヘッダ名
	 * @param value ヘッダ値
	 */
	public void setRequestHeader(String name, String value){
		// Only takes effect before a stream method is called, because doRequest connects and the
		// request can't change afterwards.
		this.con.setRequestProperty(name, value);
		logger.finest(name + ": " + value);
	}

	/**
	 * 日付リクエストヘッダを設定します。
	 * @param name ヘッダ名
	 * @param value ヘッダ値
	 */
	public void setDateRequestHeader(String name, Date value){
		// The Date is sent as text in UserAgent's HTTP date format.
		String date = UserAgent.getHttpDateFormat().format(value);
		this.con.setRequestProperty(name, date);
		logger.finest(name + ": " + date);
	}

	/**
	 * レスポンスヘッダを取得します。
	 * @param name ヘッダ名
	 * @return ヘッダ値
	 */
	public String getResponseHeader(String name){
		return this.con.getHeaderField(name);
	}

	/**
	 * 日付レスポンスヘッダを取得します。
	 * @param name ヘッダ名
	 * @return ヘッダ値
	 */
	public Date getDateResponseHeader(String name){
		// getHeaderFieldDate yields the -1 default when the header is absent or unparseable, and
		// that case becomes null.
		long date = this.con.getHeaderFieldDate(name, -1L);
		if( date >= 0L )
			return new Date(date);
		return null;
	}
	
	/**
	 * サーバーとの接続を切断します。
	 */
	public void disconnect(){
		// Because connecting is cleared here, repeated calls (close, finalize, error paths) lower
		// UserAgent's active count only once per connect.
		if( this.connecting ){
			if( this.con instanceof HttpURLConnection )
				((HttpURLConnection)this.con).disconnect();
			this.userAgent.addConnectionCount(true, -1);
			this.connecting = false;
		}
	}

	/**
	 * リソースをリクエストします。
	 * @return リクエストに対する入力ストリーム
	 * @throws IOException リクエストに失敗した場合
	 */
	public InputStream getInputStream() throws IOException {
		return this.getInputStream(null);
	}

	/**
	 * リソースをリクエストします。
	 * @param query 問い合わせ文字列
	 * @return リクエストに対する入力ストリーム
	 * @throws IOException リクエストに失敗した場合
	 */
	public InputStream getInputStream(String query) throws IOException {
		
		// A null query means GET; any other string, even an empty one, is sent as a POST body.
		if( query == null ){
			// GET リクエスト
			this.doRequest(false, null);
		}else{
			// POST リクエスト
			this.doRequest(true, query);
		}

		// The position is 0, so progress always counts from the start of the entity. An error
		// status makes opening the body throw, and the connection is released at once.
		try{
			return this.getInputStream0(0L);
		}catch(IOException ex){
			this.disconnect();
			throw ex;
		}
	}
	
	/**
	 * リーダーを返します。
	 * @return リーダー
	 * @throws IOException
	 */
	public Reader getReader() throws IOException {
		return this.getReader(null);
	}

	/**
	 * リーダーを返します。
	 * @param query 要求メッセージ
	 * @return リーダー
	 * @throws IOException
	 */
	public Reader getReader(String query) throws IOException {
		
		InputStream in = this.getInputStream(query);
		// The charset parameter of Content-Type wins; without one, the default charset (IO.SJIS
		// unless set) decodes the body.
		Charset charset = Xml.getCharset(this.con.getContentType());
		if( charset == null )
			charset = this.defaultCharset;
		return new InputStreamReader(in, charset);
	}
	
	/**
	 * DAT ファイル用の入力ストリームを返します。
	 * @param file 保存ファイル
	 * @return DAT ファイル用の入力ストリーム
	 * @throws IOException
	 */
	public InputStream getDatInputStream(File file) throws IOException {
		
		// GET リクエスト
		this.doRequest(false, null);

		// レスポンスコードの確認
		int code = 200; // for Non-HTTP
		// A non-HTTP connection has no status, so it is treated as a full 200 download.
		if( this.con instanceof HttpURLConnection )
			code = ((HttpURLConnection)this.con).getResponseCode();
		logger.finest("レスポンスコード: " + code);
		
		// 304 Not Modified means the local file is current; an empty stream lets the caller run
		// its normal read loop and append nothing.
		if( code == 304 ){
			
			// 新着なし
			logger.finer("ローカルデータは最新のようです: " + file.getName());
			this.disconnect();
			return new ByteArrayInputStream(new byte[0]);
			
		}else if( code == 416 ){
			
			// あぼん
			logger.finer("スレッドにあぼーんが含まれているようです: " + file.getName());
			// 416 means the server can't serve the requested range, which this code reads as the
			// thread having been cut back.
			this.disconnect();
			throw new AboneException();
			
		}else if( code >= 300 ){
			
			// エラー
			try{
				// Opening the body of an error response makes HttpURLConnection throw with the
				// status; finally disconnects either way, and if nothing is thrown the status line
				// becomes the message.
				this.con.getInputStream(); // force
			}finally{
				this.disconnect();
			}
			throw new IOException(this.con.getHeaderField(null));
		}
		
		// 開始位置の決定
		boolean partial = code == 206; // partial
		long position;
		// For 206, progress starts at the local file's length. For example, with a 10,000-byte
		// file and a 12,000-byte entity, listeners see 10,000 of 12,000 at the first byte.
		if( partial ){
			// 差分取得
			logger.finer("差分のダウンロード: " + file.getName());
			position = file.length();
		}else{
			// 全体取得
			logger.finer("全サイズダウンロード: " + file.getName());
			position = 0L; 
		}
		
		// ストリームの構築
		boolean success = false;
		OutputStream out = null;
		InputStream in = this.getInputStream0(position);
		try{
			if( partial ){
				// The first byte of a partial body must be a newline. Any other byte means the
				// remote data no longer lines up with the local file. This byte is read before the
				// tee is built, so it is never written to the file.
				int ch = in.read();
				if( ch != '\n' ){
					this.disconnect();
					throw new AboneException();
				}
			}
			// Bytes the caller reads from here on are copied into the file through the tee;
			// partial tells RollbackOutputStream whether this is a differential download.
			out = new RollbackOutputStream(file, partial);
			in = new TeeInputStream(in, out);
			success = true;
		}finally{
			// On failure both streams are closed; closing in runs the wrapper's close, which also
			// disconnects.
			if( ! success ){
				IO.close(out);
				IO.close(in);
			}
		}

		// The caller must close this stream, both to finish the file write and to disconnect.
		return in;
	}

	// リクエストのヘッダを構築します。
	private void doRequest(boolean post, String query) throws IOException {
		
		// The body is encoded as UTF-8 first so Content-Length counts bytes, not characters; "あ"
		// counts as 3.
		byte[] binary = null;
		
		// リクエストオプション構築
		if( post ){
			// POST リクエスト
			binary = query.getBytes(IO.UTF8.name());
			this.con.setDoOutput(true);
			this.con.setDoInput(true);
			this.con.setUseCaches(false);
			this.con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			this.con.setRequestProperty("Content-Length", String.valueOf(binary.length));
		}else{
			// GET リクエスト
			this.con.setUseCaches(true);
			this.con.setDoOutput(false);
			this.con.setDoInput(true);
		}
		
		logger.finer((post ? "POST" : "GET") + " " + this.con.getURL().getFile() + " HTTP/1.1");
		if( logger.isLoggable(Level.FINEST) )
			logger.finest(this.con.getRequestProperties().toString());
		
		// サーバーに接続
		logger.finer("接続しています...: " + this.con.getURL());
		long start, end;
		// The pending count covers only connect() and is undone in finally even if connect throws.
		// The active count is raised only after a successful connect and is paired with the
		// decrement in disconnect.
		this.userAgent.addConnectionCount(false, 1);
		try{
			this.con.connect();
		}finally{
			this.userAgent.addConnectionCount(false, -1);
		}
		this.connecting = true;
		this.userAgent.addConnectionCount(true, 1);
		
		// 問い合わせ文字列を出力
		if( post ){
			// The POST body can be written only after connect and before any response header is
			// read.
			OutputStream os = this.con.getOutputStream();
			if( binary != null ){
				os.write(binary);
			}
			os.flush();
		}
		
		// 応答を検査
		start = System.currentTimeMillis();
		// getHeaderField(null) returns the status line and forces the response to be read, so
		// start and end bracket when the server stamped its Date header.
		logger.finer(this.con.getHeaderField(null));
		end = System.currentTimeMillis();
		if( logger.isLoggable(Level.FINEST) )
			logger.finest(this.con.getHeaderFields().toString());
		
		// 応答データ長を取得
		if( this.con.getHeaderField("Content-Range") != null ){
			// For "bytes 1000-1999/5000", entityLength becomes 5000 and responseLength 1000 (1999
			// − 1000 + 1); a malformed value leaves both at -1.
			Pattern p = Pattern.compile("bytes\\s+(\\d+)-(\\d+)/(\\d+)", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(this.con.getHeaderField("Content-Range").trim());
			if( m.matches() ){
				try{
					long p1 = Long.parseLong(m.group(1));
					long p2 = Long.parseLong(m.group(2));
					long t = Long.parseLong(m.group(3));
					this.entityLength = t;
					this.responseLength = p2 - p1 + 1;
					logger.finer("Content-Range: bytes " + p1 + "-" + p2 + "/" + t);
				}catch(NumberFormatException ex){
					; // ignore
				}
			}
		}else if( this.con.getHeaderField("Content-Length") != null ){
			try{
				// Without Content-Range, Content-Length is both the entity and response length.
				this.entityLength = Long.valueOf(this.con.getHeaderField("Content-Length"));
				this.responseLength = this.entityLength;
				logger.finer("Content-Length: " + this.entityLength);
			}catch(NumberFormatException ex){
				// ignore
			}
		}
		if( (this.responseLength < 0L) && (this.entityLength < 0L) ){
			logger.finer("レスポンスデータ長は不明です");
		}else{
			logger.finer("全データ長: " + this.nf.format(this.entityLength));
			logger.finer("レスポンスデータ長: " + this.nf.format(this.responseLength));
		}

		// サーバー時間との差を決定
		if( (end - start) < 1000L ){
			// Only waits under a second are trusted. Date has one-second resolution, so 500 ms is
			// added to reach the middle of that second, and it is compared with the local
			// midpoint. For example, with start 1,000,000 and end 1,000,400, local is 1,000,200; a
			// Date of 1,001,000 becomes 1,001,500, so diff is 1,300 ms.
			Date date = this.getDateResponseHeader("Date");
			if( date != null ){
				date = new Date(date.getTime() + 500L);
				String host = this.con.getURL().getHost();
				long local = start + (end - start) / 2L; // 中間時点
				long diff = date.getTime() - local;
				try{
					// The difference is recorded per resolved address; a host that doesn't resolve
					// records nothing.
					InetAddress addr = InetAddress.getByName(host);
					this.userAgent.setTimeDifference(addr, diff);
				}catch(UnknownHostException ex){
					logger.fine("ホスト名が不明です: " + host);
				}
				DateFormat df = new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss.SSS");
				// The average is null when the host does not resolve; the measured difference stands in.
				Long average = this.userAgent.getTimeDifference(host);
				logger.finer("サーバ予想時刻  : " + df.format(new Date(local + (average != null ? average : diff))));
				logger.finer("サーバ基準時刻  : " + df.format(date));
				logger.finer("ローカル基準時刻: " + df.format(new Date(local)));
				logger.finer("ローカル基準幅: " + (end-start) + "ms");
				logger.finer("サーバ時差設定: " + host + ": " + diff);
			}
		}
	}

	// 入力ストリームを開きます。
	private InputStream getInputStream0(long current) throws IOException {

		// Only a 206 response starts progress mid-entity; any other status counts from 0 even if a
		// position was passed.
		if( this.con instanceof HttpURLConnection ){
			HttpURLConnection hcon = (HttpURLConnection)this.con;
			if( hcon.getResponseCode() != 206 ) // not Partial Content
				current = 0L;
		}
		InputStream in = this.con.getInputStream();
		in = this.listener.wrap(in, this.entityLength, current);
		if( this.isGZIPCompressed() )
			in = new GZIPInputStream(in);
		in = new FilterInputStream(in){
			@Override
			public void close() throws IOException {
				super.close();
				Connection.this.disconnect();
			}
		};
		return in;
	}

	// GZIP 圧縮されているかを返します。
	private boolean isGZIPCompressed(){

		// Both "gzip" and "x-gzip" are accepted, ignoring case.
		String ce = this.con.getHeaderField("Content-Encoding");
		if( ce != null ){
			if( ce.equalsIgnoreCase("gzip") || ce.equalsIgnoreCase("x-gzip") )
				return true;
		}
		return false;
	}
	
	/**
	 * 処理状態リスナーを追加します。
	 * @param l リスナー
	 */
	public void addProgressListener(ProgressListener l){
		this.listener.addProgressListener(l);
	}
	
	/**
	 * 処理状態リスナーを削除します。
	 * @param l リスナー
	 */
	public void removeProgressListener(ProgressListener l){
		this.listener.removeProgressListener(l);
	}
}
