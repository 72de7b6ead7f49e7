/*
 * Loads one thread's responses from the local cache, by downloading its dat file, or both, and
 * streams them to the caller as rendered HTML. execute runs the local load, then the remote
 * download, and returns the number of the first new response, or the total when nothing new
 * arrived. Parsed responses are appended to the shared Thread in batches, and each batch is
 * published through processing. Work on the thread holds its monitor. cancel disconnects the open
 * connection so a blocked read ends, and the volatile flag lets updateRemote tell that failure
 * apart from a real one.
 */
package org.dorvarix.jive2ch.worker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.client.Connection;
import org.dorvarix.jive2ch.client.InvalidDatException;
import org.dorvarix.jive2ch.client.OfflineException;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.func.SkinManager;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.Performance;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.jive2ch.util.TeeInputStream;

/**
 * リモートから指定されたスレッドの更新を行います。
 * 
 */
public class ResponseUpdateWorker extends Worker<String,Integer> {

	private static final Logger logger = Logger.getLogger(ResponseUpdateWorker.class.getName());

	/**
	 * Responses per batch: 250 downloaded lines are published as 100, 100 and then 50 after the
	 * loop.
	 */
	private final int frequency = 100;							// レス処理単位

	private final boolean resume;								// 差分取得フラグ
	private final Thread thread;								// スレッド
	private final Pointer pointer;								// レスポインタ
	private final boolean local;								// ローカル更新
	private final boolean remote;								// リモート更新
	/**
	 * Set while downloading so cancel, called from another thread, can disconnect it.
	 */
	private volatile Connection con = null;						// 接続状態
	/**
	 * Set before disconnecting so the resulting IOException is recognised as a cancellation.
	 */
	private volatile boolean canceled = false;					// キャンセルフラグ

	/**
	 * インスタンスを生成します。
	 * 
	 * @param thread スレッド
	 * @param resume 差分取得の場合はtrue
	 * @param pointer レスポインタ
	 * @param local ローカル処理を実行する場合はtrue
	 * @param remote リモート処理を実行する場合はtrue
	 */
	public ResponseUpdateWorker(Thread thread, boolean resume, Pointer pointer, boolean local, boolean remote){
		this.thread = thread;
		this.resume = resume;
		this.pointer = pointer;
		this.local = local;
		this.remote = remote;
	}

	/**
	 * このワーカーが対象とするスレッドを返します。
	 * 
	 * @return スレッド
	 */
	public Thread getThread(){
		return thread;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancel() {
		canceled = true;
		super.cancel();
		// Copied to a local because the volatile field may change between the null check and the
		// call.
		Connection con = this.con;
		if( con != null ) con.disconnect();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer execute() throws Exception {
		setStatus("スレッド \"" + thread.getTitle() + "\" を更新しています...");
		int recent = 0;
		if( local ) updateLocal();
		final File file = thread.getLocalFile();
		if( remote ) recent = updateRemote(file);
        final NumberFormat nf = NumberFormat.getNumberInstance();
		int total = thread.getResponseCount();
		this.setStatus("スレッド \"" + thread.getTitle() + "\" を更新しました: 新着 " + nf.format(recent) + " レス / 全 " + nf.format(total) + " レス (" + nf.format(file.length() / 1024) + "kB)");
		this.thread.getBoard().getCategory().getJive2ch().getRecentReadBoard().addThread(thread);
		// With 250 responses in total and 10 new, this gives 241, the number of the first new
		// response; with none new it is the total.
		return total - (recent == 0 ? 0 : recent - 1);
	}

	private int updateLocal() throws Exception {
		// Guarded by the thread's monitor so a concurrent charge or download of the same thread
		// waits.
		synchronized( thread ){
			if( !thread.isCharged() ){
				logger.finer("ローカルからスレッドのデータを読み込んでいます: " + thread.getFileName());
				thread.charge();
	        	IO.checkCancel();
				List<Response> list = thread.getResponse();
				// pointer.pickup selects which of the loaded responses are sent to the view.
				list = pointer.pickup(list);
				this.notifyResponse(list);
				return list.size();
			}
		}
		logger.finer("スレッドは既にチャージ済みです");
		return 0;
	}

	/**
	 * Returns the number of lines downloaded, or 0 when offline or canceled.
	 */
	private int updateRemote(File file) throws Exception {
		final Performance pfm = Performance.start();
		final File dir = file.getParentFile();
		IO.mkdir(dir);

		int count = 0;
		synchronized( thread ){
			if( file.isFile() ){
				logger.finer("ローカルキャッシュが存在します: " + file.getName() + " (" + file.length() + "B)");
				if( !thread.isCharged() ){
					logger.fine("ローカルのdatが読み込まれていない状態でスレッド更新が行われました");
					thread.charge();
				}
			} else {
				logger.finer("ローカルキャッシュは存在しません: " + file.getName());
				// With no cache file, the in-memory data is reset so it matches the empty file
				// before the download appends to it. charge() would read an archived copy back in,
				// so the thread is charged with an empty list.
				thread.uncharge();
				thread.addResponses(new ArrayList<Response>());
			}

			// 新着チェックをクリア
			thread.clearAllNew();

			// リモート通信
			try {
				con = this.prepareConnection(file);
				count = this.download(con, file);
				this.saveMetaInfo(con);
			} catch( OfflineException ex ){
				logger.finer("オフラインです");
			} catch( IOException ex ){
				// An IOException after cancel comes from the disconnect and is dropped; any other
				// is rethrown out of execute.
				if( canceled ) logger.finer("処理のキャンセルによるI/O例外を検出しました");
				else throw ex;
			}
		}

		pfm.mark("スレッド読み込み処理");
		return count;
	}

	private Connection prepareConnection(File file) throws Exception {
		final String datFile = thread.getFileName();
		final URL url = thread.getBoard().getURI().resolve("dat/" + datFile).toURL();
		final UserAgent ua = UserAgent.getDefault();

		// HTTP通信
		final Connection con = ua.open(url);
		bypassProgress(con);

		// 差分取得に必要なパラメータを設定
		if( resume && file.isFile() && file.length() > 0 ){
			logger.finer("差分ダウンロード用のリクエストを実行");
			// Starts one byte before the cached end: a 5000-byte file asks for bytes=4999-.
			con.setRequestHeader("Range", "bytes=" + (file.length() - 1) + "-");
			Date lm = thread.getLastModified();
			if( lm != null ) con.setDateRequestHeader("If-Modified-Since", lm);
			String etag = thread.getETag();
			// saveMetaInfo stores the ETag without quotes, so they are put back for the header.
			if( etag != null ) con.setRequestHeader("If-None-Match", "\"" + etag + '"');
			// An empty Accept-Encoding asks for no content coding, so the byte range counts bytes
			// of the file as cached.
			con.setRequestHeader("Accept-Encoding", "");
		}

		// 戻り
		return con;
	}

	/**
	 * Reads the dat line by line through getDatInputStream, which is given the cache file, and
	 * returns the number of lines read.
	 */
	private int download(Connection con, File file) throws IOException {
		int count = 0;
		List<Response> list = new ArrayList<Response>();
		InputStream in = null;
		try {
			in = con.getDatInputStream(file);
			BufferedReader r = new BufferedReader(new InputStreamReader(in, IO.SJIS));
			for( int i=0; true; i++ ){
				String line = r.readLine();
				if( line == null ) break;
				logger.finest(line);

				// 1行目に <html...> があった場合は出力されたHTMLをHTMLエラーであるとみなす
				if( i == 0 && line.matches("(?i)<html\\s*.*>.*") ){
					String message = line + '\n' + IO.readFully(r);
					in.close();
					in = null;
					IO.delete(file);
					throw new InvalidDatException(message);
				}

				// 通知処理
				Response res = Response.parse(line);
				// updateRemote clears earlier new flags first, so only responses from this
				// download stay flagged.
				res.setNew(true);			// 新着フラグをセット
				list.add(res);
				count++;
				// Each full batch is added to the thread and published, then the list is emptied
				// and reused.
				if( list.size() == frequency ){
					thread.addResponses(list);
					this.notifyResponse(list);
					list.clear();
				}
	        	checkCancel();
			}
		} catch( AbortException ex ){
			// A stop leaves the cache as it was before the download began.
			if( in instanceof TeeInputStream ) ((TeeInputStream)in).rollback();
			throw ex;
		} finally {
			IO.close(in);
		}
		// The leftover partial batch is flushed after the stream ends.
		if( list.size() > 0 ){
			thread.addResponses(list);
			this.notifyResponse(list);
		}
		// The response count is taken from the thread's acquired count, which now includes the new
		// lines.
		thread.setResponseCount(thread.getAcquiredCount());
		return count;
	}

	private void notifyResponse(List<Response> list) throws IOException {
		SkinManager skin = SkinManager.getDefault();
		// Rendered with the default skin and an empty variable map.
		String html = skin.getResponseHTML(list, new HashMap<String,String>());
		List<String> proc = new ArrayList<String>();
		proc.add(html);
		proc.add(String.valueOf(list.size()));
		// The view receives two strings: the HTML and the response count.
		this.processing(proc);
	}

	private void saveMetaInfo(Connection con) throws IOException {
		Date date = con.getDateResponseHeader("Date");
		if( date != null ) thread.setRecentAccess(date);

		// スレッド情報保存
		Date lastModified = con.getDateResponseHeader("Last-Modified");
		// Falls back to the Date header, then to the current time, so a modified time is always
		// stored.
		if( lastModified == null ) lastModified = date;
		if( lastModified == null ) lastModified = new Date();
		thread.setLastModified(lastModified);
		String etag = con.getResponseHeader("ETag");
		if( etag != null ){
			// Keeps only the text between the quotes, so W/"abc" becomes abc; a value without
			// quotes is stored unchanged.
			Pattern p = Pattern.compile(".*\"([^\"]*)\".*");
			Matcher m = p.matcher(etag);
			if( m.matches() ) etag = m.group(1);
			thread.setETag(etag);
		} else {
			logger.finest("ETagが見付かりません");
		}
		// Persists the updated access time, modified time and ETag that the next differential
		// request reads.
		thread.saveMetaInfo();
	}

}
