package org.dorvarix.jive2ch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.dorvarix.jive2ch.client.Connection;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.NGWord;
import org.dorvarix.jive2ch.util.Performance;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.jive2ch.util.RollbackOutputStream;
import org.dorvarix.jive2ch.util.TeeInputStream;

/**
 * 2ch のスレッドを表すクラスです。
 * <p>
 * 本クラスは 2ch 掲示板のスレッド単体を表すクラスです。メタ情報やローカルキャッシュの保存先など、スレッドに関する
 * 諸情報が含まれています。
 * <p>
 * スレッドは板の管理するローカルディレクトリのスレッドファイルをロケーションとして作成されます。スレッドには
 * スレ保存ファイルごとに「メタ情報」ファイルが存在し、既読位置や HTTP インタラクションの最新値、更新日時などについて
 * 記録されています。
 * <h4>スレッドのステータス</h4>
 * スレッドの取得状態には「キャッシュ済み」「アーカイブ済み」「未取得」の 3 つの状態があります。それぞれのステータス
 * 判定は {@link #isKidoku} {@link #isArchived} で行え、その操作は {@link #setArchived} で行います。
 * <ol>
 *   <li>キャッシュ済み : スレッドのファイルはキャッシュされており、直ちに読み込むことができる。
 *   <li>アーカイブ済み : スレッドのファイルはアーカイブされており、読み込むことはできるが読み出しには展開コストがかかる。
 *   <li>未取得 : スレッドのファイルはキャッシュされていないか、内容が空である。
 * </ol>
 * <h4>スレッドのデータ</h4>
 * スレッドは、キャッシュされているスレッドのデータ部分を読み込むことにより、レス一覧を表現することができます。
 * 各レスは {@link org.dorvarix.jive2ch.Response} として提供されています。
 * <p>
 * スレッドには大まかに
 * {@link #charge} など外部から直接スレッドの状態を操作するメソッドと、
 * {@link #getReader} や {@link #getResponse()} など読み込んだ情報を参照するメソッドが
 * 用意されています。
 */
public class Thread extends J2Bean {
	
	// ------------------------------------------------------------------------
	// Class fields
	
	/** 本クラスのロガー */
	private static final Logger logger = Logger.getLogger(Thread.class.getName());
	
	/** 本クラスのバージョンを表す数値 */
	private static final long serialVersionUID = 1L;
	
	// ------------------------------------------------------------------------
	// Instance fields

	/** スレッドの所属する板 */
	private final Board board;
	
	/** ローカルのファイル名 */
	private final String fileName;

	/** スレッドのタイトル */
	private String title = "";
	
	/** スレッドの作成日 */
	private final Date created;
	
	/** スレッドのレス一覧 */
	private List<Response> res = null;
	
	/** スレッドの番号 */
	private int number = 0;
	
	/** スレッドの新着フラグ */
	private boolean recent = false;
	
	/** スレッドのローカルファイル */
	private final File localFile;

	// ------------------------------------------------------------------------
	// Constructor
	
	/**
	 * スレッドの新しいインスタンスを構築します。 
	 * @param board 親板
	 * @param fileName スレッドのファイル名
	 * @param title スレッドのタイトル
	 * @param res レスの数
	 * @param created スレッドの立った日時
	 * @throws IOException 入出力エラーが発生した場合
	 */
	public Thread(Board board, String fileName, String title, int res, Date created) throws IOException {
		this.board    = board;
		this.fileName = fileName;
		this.title    = title;
		this.created = created;
		
		// retrieve local name
		this.localFile = new File(board.getDirectory(), fileName);
		// The meta file is a dot-prefixed file beside the thread file. It must be set before
		// setResponseCount, which writes meta info.
		setMetaFile(new File(this.getBoard().getDirectory(), "." + this.getFileName()));
		
		this.setResponseCount(res);
	}
	
	// ------------------------------------------------------------------------
	// Property accessors
	
	/**
	 * このスレッドの保持する板を返します。
	 * @return 板
	 */
	public Board getBoard() {
		return this.board;
	}
	
	/**
	 * このスレッドのファイル名を返します。
	 * @return ファイル名
	 */
	public String getFileName() {
		return fileName;
	}
	
	/**
	 * このスレッドのタイトルを返します。
	 * @return タイトル
	 */
	public String getTitle() {
		return title;
	}
	
	/**
	 * このスレッドのタイトルを設定します。
	 * @param title タイトル
	 */
	public void setTitle(String title) {
		assert title != null;
		Object oldValue = this.title;
		Object newValue = this.title = title;
		this.firePropertyChange("title", oldValue, newValue);
	}
	
	/**
	 * このスレッドのメタ情報に記録されたレスの数を返します。
	 * <p>
	 * 未読数を計算する場合などで用いられる値です。
	 * @return スレッドのレス数
	 */
	public int getResponseCount() {
		// 0 when nothing is recorded.
		return this.getMetaInfo("responseCount", 0);
	}
	
	/**
	 * このスレッドのレス数を設定します。
	 * @param responseCount レス数
	 */
	public void setResponseCount(int responseCount) {
		Object oldValue = this.getResponseCount();
		Object newValue = responseCount;
		this.setMetaInfo("responseCount", responseCount);
		this.firePropertyChange("responseCount", oldValue, newValue);
	}
	
	
	/**
	 * このスレッドのメタ情報に記録された取得済みレスの数を返します。
	 * <p>
	 * 新着レスの判定などで用いられる値です。
	 * @return 取得済みのレス数
	 */
	public int getAcquiredCount() {
		// Reading and writing must use this same key spelling, or the stored count is lost.
		return this.getMetaInfo("aquiredCount", 0);
	}
	
	/**
	 * このスレッドの取得済みレスの数を設定します。
	 * @param acquiredCount 取得済みのレス数
	 */
	private void setAcquiredCount(int acquiredCount) {
		Object oldValue = this.getAcquiredCount();
		Object newValue = acquiredCount;
		this.setMetaInfo("aquiredCount", String.valueOf(acquiredCount));
		this.firePropertyChange("acquiredCount", oldValue, newValue);
	}
	
	
	/**
	 * このスレッドへの書き込み日時を返します。
	 * @return このスレッドへの書き込み日時
	 */
	public Date getContributeDate() {
		return this.getMetaInfo("contributeDate", (Date)null);
	}
	
	/**
	 * このスレッドの最後の書き込み日時を設定します。
	 * @param c 書き込み日時
	 */
	public void setContributeDate(Date c) {
		Object oldValue = this.getContributeDate();
		Object newValue = c;
		this.setMetaInfo("contributeDate", c);
		this.firePropertyChange("contributeDate", oldValue, newValue);
	}
	
	/**
	 * このスレッドの作成日時を返します。
	 * @return スレッドの作成日時 (不明な場合は null)
	 */
	public Date getCreated() {
		return this.created;
	}

	/**
	 * このスレッドに関して BBS サーバが返送した最後のアクセス日を返します。
	 * @return スレッドの最終アクセス日
	 */
	public Date getRecentAccess() {
		return this.getMetaInfo("header.date", (Date)null);
	}
	
	/**
	 * BBS サーバが返送した最後のアクセス日を記録します。
	 * @param date アクセス日
	 */
	public void setRecentAccess(Date date) {
		Object oldValue = this.getRecentAccess();
		Object newValue = date;
		this.setMetaInfo("header.date", date);
		this.firePropertyChange("recentAccess", oldValue, newValue);
	}
	
	/**
	 * このスレッドに関して BBS サーバが返した過去の hit レスポンスの Last-Modified
	 * の値を返します。
	 * @return Last-Modified ヘッダの値
	 * @see #setLastModified
	 */
	public Date getLastModified() {
		return this.getMetaInfo("header.last-modified", (Date)null);
	}
	
	/**
	 * このスレッドに関して BBS サーバが返した過去の hit レスポンスの Last-Modified
	 * の値を設定します。
	 * @param date 更新された日付
	 * @see #getLastModified
	 */
	public void setLastModified(Date date) {
		Object oldValue = this.getLastModified();
		Object newValue = date;
		this.setMetaInfo("header.last-modified", date);
		this.firePropertyChange("lastModified", oldValue, newValue);
	}
	
	/**
	 * このスレッドに関して BBS サーバが返した過去の hit レスポンスの ETag
	 * の値を返します。
	 * @return ETag ヘッダの値
	 * @see #setETag
	 */
	public String getETag() {
		return this.getMetaInfo("header.etag");
	}

	/**
	 * このスレッドに関して BBS サーバが返した過去の hit レスポンスの ETag
	 * の値を設定します。
	 * @param etag 設定するべき ETag の値
	 * @see #getETag
	 */
	public void setETag(String etag) {
		Object oldValue = this.getETag();
		Object newValue = etag;
		this.setMetaInfo("header.etag", etag);
		this.firePropertyChange("ETag", oldValue, newValue);
	}
	
	/**
	 * このスレッドの活性を返します。
	 * @return スレッドの活性
	 */
	public double getEnergy() {
		Date c = this.getCreated();
		// NaN when the creation date is unknown or the thread is archived.
		if( ( c== null)||this.isArchived()){
			return Double.NaN;
		}
		long span = System.currentTimeMillis()-c.getTime();
		if( span <= 0){
			return Double.NaN; // 現在より作成時間が未来の場合はNaN
		}
		// 活性の単位：24時間での書き込み数
		return (double)getResponseCount()/span * 24 * 60 * 60 * 1000;
		
	}

	/**
	 * このスレッドの表示番号を返します。
	 * @return スレッドの表示番号
	 */
	public int getNumber() {
		return this.number;
	}
	
	/**
	 * このスレッドの表示番号を設定します。
	 * @param number スレッドの表示番号
	 */
	public void setNumber(int number) {
		Object oldValue = this.number;
		Object newValue = this.number = number;
		this.firePropertyChange("number", oldValue, newValue);
	}
	
	/**
	 * このスレッドが新着でありアーカイブされていない場合に true を返します。
	 * @return 新着スレッドの場合 true
	 */
	public boolean isNew() {
		return this.recent && !this.isArchived();
	}
	
	/**
	 * このスレッドの新着フラグを設定します。
	 * @param newThread 新着の場合 true
	 */
	public void setNew(boolean newThread) {
		Object oldValue = this.recent;
		Object newValue = this.recent = newThread;
		this.firePropertyChange("new", oldValue, newValue);
	}
	
	/**
	 * このスレッドが一度でも読み込まれ、スレッドの内容が一つでも存在する場合に true を返します。
	 * 
	 * @return このスレッドが一度でも読み込まれスレッド内容が存在する場合 true (0 サイズのファイルは含めない)
	 * @see #isNew
	 */
	public boolean isKidoku() {
		// An archived thread counts as read even though the local file is gone.
		if( this.isArchived()){
			return true;
		}
		File file = this.getLocalFile();
		return file.isFile() && (file.length() > 0);
	}
	
	/**
	 * このスレッドに新着があれば true を返します。
	 * @return このスレッドに新着があれば true
	 */
	public boolean isShinchaku() {
		// Example: 120 recorded and 100 acquired means new responses. A never-read thread is never
		// counted as having new ones.
		return this.isKidoku() && (this.getResponseCount() > this.getAcquiredCount());
	}
	
	/**
	 * このスレッドがアーカイブされている場合に true を返します。
	 * @return スレッドがアーカイブされている場合 true
	 */
	public boolean isArchived() {
		File archive = this.getArchiveFile();
		File local = this.getLocalFile();
		// An empty local file counts as missing, so a zero-length file next to an existing .gz
		// archive still reports archived.
		return ( !local.isFile() || (local.length() == 0)) && archive.isFile();
	}
	
	/**
	 * このスレッドのアーカイブ状態を設定します。
	 * @param archived アーカイブの場合 true
	 * @throws IOException 入出力エラーが発生した場合
	 */
	public void setArchived(boolean archived) throws IOException {
		boolean oldValue = this.isArchived();
		boolean newValue = archived;
		File archive = this.getArchiveFile();
		File local = this.getLocalFile();
		
		// Compressing or decompressing runs before the delete, so if it throws, the source file is
		// still there.
		if( !oldValue && newValue){
			// アーカイブする
			IO.compress(local, archive);
			IO.delete(local);
			
		} else if( oldValue && !newValue){
			// 解凍する
			IO.decompress(archive, local);
			IO.delete(archive);
			
		}

		this.firePropertyChange("archived", oldValue, newValue);
		
	}
		
	/**
	 * このスレッドのローカルファイルを返します。
	 * <p>
	 * 本メソッドは返送されるファイルが存在しているかどうか判定しません。必要に応じて呼び出し元が判定してからアクセスして
	 * ください。
	 * @return スレッドのファイルオブジェクト
	 * @see #getMetaFile
	 * @see #getEntityFile
	 */
	public File getLocalFile(){
		return this.localFile;
	}
	
	/**
	 * このスレッドのアーカイブファイルを返します。
	 * @return スレッドキャッシュのアーカイブ先ファイルオブジェクト
	 */
	private File getArchiveFile(){
		File file = this.getLocalFile();
		// For "123.dat" this is "123.dat.gz" in the same directory.
		return new File(file.getParentFile(), file.getName() + ".gz" );
	}
	
	/**
	 * このスレッドのデータファイルを返します。
	 * <p>
	 * スレッドがアーカイブされている場合は圧縮アーカイブ <tt>.gz</tt> ファイルを、
	 * そうでない場合は通常のローカルファイルを返します。
	 * @return スレッド情報のファイルオブジェクト
	 * @see #getMetaFile
	 * @see #getLocalFile
	 */
	public File getEntityFile(){
		if( this.isArchived()){
			return this.getArchiveFile();
		} else {
			return this.getLocalFile();
		}
	}
	
	/**
	 * このスレッドのレス情報を文字列として読み込むための BufferedReader を返します。
	 * この Reader に対し <code>IO.close</code> で充分なクローズ処理を行うようにしてください。
	 * <p>
	 * ローカルファイルが存在しない場合はアーカイブファイルの内容をデコードした形で返します。
	 * @return このスレッドのレス情報を読み込むためのリーダ
	 * @throws FileNotFoundException データファイルが存在しない場合
	 */
	public BufferedReader getReader() throws IOException {
		// The archive is tried only when the local file cannot be opened. An existing but empty
		// local file is read as is. If both are missing, the exception for the local file is
		// rethrown.
		InputStream in = null;
		try {
			File file = this.getLocalFile();
			in = new FileInputStream(file);
			logger.finest("\u8aad\u307f\u8fbc\u307f\u7528\u306e\u30b9\u30c8\u30ea\u30fc\u30e0\u3092\u30aa\u30fc\u30d7\u30f3: " + file.length());
		} catch( FileNotFoundException ex){
			try {
				File file = this.getArchiveFile();
				in = new GZIPInputStream(new FileInputStream(file));
				logger.finest("\u8aad\u307f\u8fbc\u307f\u7528\u306e\u30b9\u30c8\u30ea\u30fc\u30e0\u3092\u30aa\u30fc\u30d7\u30f3: " + file.length() +" (GZIP)");
			} catch( FileNotFoundException ex2){
				throw ex;
			}
		}
		// Data is decoded with the IO.SJIS charset, in both the plain and the gzip case.
		return new BufferedReader(new InputStreamReader(in, IO.SJIS));
	}
	
	/**
	 * このスレッドのローカルキャッシュを削除します。このスレッドをローカルに保存済みの状態から未取得へ変更します。
	 */
	public synchronized void deleteLocalCache(){
		logger.fine("\u30ed\u30fc\u30ab\u30eb\u30ad\u30e3\u30c3\u30b7\u30e5\u3092\u524a\u9664\u3057\u3066\u3044\u307e\u3059");
		// The old state is read before anything is deleted, for the event below.
		boolean oldValue = this.isKidoku();
		this.setAcquiredCount(0);
		this.clearMetaInfo();
		// Each deletion has its own try so that one failure is only logged and does not stop the
		// others.
		try {
			IO.delete(this.getLocalFile());
		} catch( IOException ex){
			logger.warning("\u30ed\u30fc\u30ab\u30eb\u30ad\u30e3\u30c3\u30b7\u30e5\u306e\u524a\u9664\u306b\u5931\u6557\u3057\u307e\u3057\u305f: " + this.getLocalFile().getName());
		}
		try {
			IO.delete( this.getArchiveFile());
		} catch( IOException ex){
			logger.warning("\u30a2\u30fc\u30ab\u30a4\u30d6\u306e\u524a\u9664\u306b\u5931\u6557\u3057\u307e\u3057\u305f: " + this.getArchiveFile().getName());
		}
		try {
			this.deleteMetaFile();
		} catch( IOException ex){
			logger.warning("\u30e1\u30bf\u30d5\u30a1\u30a4\u30eb\u306e\u524a\u9664\u306b\u5931\u6557\u3057\u307e\u3057\u305f: " + this.getMetaFile().getName());
		}
		logger.fine("\u30ed\u30fc\u30ab\u30eb\u30ad\u30e3\u30c3\u30b7\u30e5\u3092\u524a\u9664\u3057\u307e\u3057\u305f");
		this.firePropertyChange("kidoku", oldValue, false);
	}
	
	/**
	 * このスレッドの読み込み済みレス情報を破棄し、メタ情報を保存します。
	 * @throws IOException メタ情報の保存に失敗した場合
	 */
	public synchronized void flush() throws IOException {
		// After this, charge must be called again before getResponse.
		this.res = null;
		this.saveMetaInfo();
	}
	
	/**
	 * このスレッドに含まれる {@link Response} のリストを返します。
	 * <p> 返されるリストは内部で使用しているオブジェクト参照ではないこと (つまり呼び出し側はリストを自由に書き換え可
	 *     能であること) には注意してください。
	 * @return スレッドのレスポンス Response のリスト
	 */
	public synchronized List<Response> getResponse() {
		// With assertions disabled, an uncharged thread reaches new ArrayList(null) and throws
		// NullPointerException.
		assert this.isCharged() : "thread not charged!";
		return new ArrayList<Response>(this.res);
	}

	/**
	 * このスレッドにレスを追記します。
	 * <p> 追記するレスにはレス番と NG 状態が設定されます。
	 * @param list 追記する {@link Response} のリスト
	 */
	public synchronized void addResponses(List<Response> list){
		
		if( this.res == null){
			this.res = new ArrayList<Response>();
		}
		
		// レス番を書き換え
		int size = this.res.size();
		
		for( int i=0; i<list.size(); i++){
			list.get(i).setNumber(size+i+1);
			this.setNGStatus(list.get(i));
		}
		
		this.res.addAll(list);
		// Both counts are only ever raised here, never lowered.
		if( this.getAcquiredCount() < this.res.size()){
			this.setAcquiredCount(this.res.size());
		}
		if( this.getResponseCount() < this.res.size()){
			this.setResponseCount(this.res.size());
		}
		// Title comes from the first response only when the list was empty before this call and
		// something was added.
		if( (this.res.size() == list.size()) && (this.res.size() > 0)){
			this.setTitle(this.res.get(0).getTitle());
		}
		
		// Runs after setNGStatus, which may have cleared the flag, so local NG can only add NG to
		// the new responses, never remove it.
		for (Response res : this.getLocalNG().pickup(list)) {
			res.setNG(true);
		}
		
	}

	/**
	 * このスレッドのスレタイを読み込みます。既にスレタイが読み込まれていた場合には処理を行いません。
	 * @throws IOException 入出力エラーが発生した場合
	 */
	public synchronized void chargeTitle() throws IOException {
		// charge(1) parses just the first line for its title; uncharge then drops that single
		// response.
		if( this.title == null){
			this.charge(1);
			this.uncharge();
		}
	}
	
	/**
	 * このスレッドのローカルデータから全てのレス情報を読み込みます。
	 * このメソッドは読み込んだデータを内部のデータとして保持するため、
	 * かなり多くのコストが発生する場合があります。
	 * @throws IOException スレッドの読み込みに失敗した場合
	 */
	public synchronized void charge() throws IOException {
		this.charge(Integer.MAX_VALUE);
		// The cache may hold fewer responses than were counted, after a stopped download was rolled
		// back.
		if( this.getAcquiredCount() > this.res.size()) this.setAcquiredCount(this.res.size());
	}
	
	/**
	 * このスレッドからスレ内容の先頭から指定の行数だけ読み込みます。
	 * 
	 * @param lines 読み込む数
	 * @throws IOException 入出力エラーが発生した場合
	 */
	private void charge(int lines) throws IOException {
		// At least one line must be requested; charge() passes Integer.MAX_VALUE to read
		// everything.
		assert lines > 0;
		Performance pfm = Performance.start();
		logger.finer("charge(): \u30ed\u30fc\u30ab\u30eb\u306e\u30b9\u30ec\u30c3\u30c9\u30c7\u30fc\u30bf\u3092\u8aad\u307f\u8fbc\u3093\u3067\u3044\u307e\u3059...: " + this.getFileName());
		
		List<Response> list = new ArrayList<Response>();
		BufferedReader in = null;
		try {
			in = this.getReader();
			for( int i = 0; i < lines; i++){
				// キャンセルの確認
				IO.checkCancel();
				
				// read line
				String line = in.readLine();
				if( line == null){
					break;
				}
				
				// parse
				Response res = Response.parse(line);
				res.setNumber(i+1);
				
				// Only the first line reconciles titles. A parsed title wins, otherwise the thread
				// title is copied onto the response, otherwise both get the fixed placeholder.
				// When both titles exist, the thread title is left unchanged.
				if( i == 0
						&& (res.getTitle() == null || this.getTitle() == null)){
					if( res.getTitle() != null){
						this.setTitle(res.getTitle());
					} else if( this.getTitle() != null){
						res.setTitle(this.getTitle());
					} else {
						this.setTitle("\u4e0d\u660e");
						res.setTitle("\u4e0d\u660e");
					}
				}
				
				list.add(res);
			}
			// Reached after an empty file, whose loop adds no responses.
			if( this.getTitle() == null){
				this.setTitle("\u4e0d\u660e");
			}
		} catch( FileNotFoundException ex){
			// データファイルが存在しない場合は空のまま
		} finally {
			IO.close(in);
		}
		// Clearing the list first makes addResponses number from 1 and replace, not append. A
		// missing data file leaves the list empty, so the thread still ends up charged, with zero
		// responses.
		this.res = null;
		this.addResponses(list);
		pfm.mark("\u30ed\u30fc\u30ab\u30eb\u306e\u30b9\u30ec\u30c3\u30c9\u30c7\u30fc\u30bf\u3092\u8aad\u307f\u8fbc\u307f\u307e\u3057\u305f: " + this.getFileName() + ": " + list.size() + " \u30ec\u30b9");

	}
		
	/**
	 * このスレッドからレス情報を放棄します。
	 */
	public synchronized void uncharge(){
		this.res = null;
		logger.finer("uncharge(): \u30ad\u30e3\u30c3\u30b7\u30e5\u3055\u308c\u3066\u3044\u308b\u30b9\u30ec\u30c3\u30c9\u30c7\u30fc\u30bf\u3092\u7834\u68c4\u3057\u307e\u3057\u305f");
	}
	
	/**
	 * このスレッドのデータが読み込まれている場合にのみ true を返します。
	 * @return レスが読み込み済みの場合 true
	 */
	public boolean isCharged(){
		return this.res != null;
	}
	
	/**
	 * このスレッドに含まれる全てのレスの New フラグをリセットします。
	 */
	public synchronized void clearAllNew() {
		if( this.res != null){
			for( Response r : res){
				r.setNew(false);
			}
		}
	}
	
	/**
	 * このスレッドのローカル NG を返します。
	 * @return ローカル NG
	 */
	public Pointer getLocalNG() {
		String ng = this.getMetaInfo("localNG");
		// An absent or empty pattern means no local NG.
		return ( ng == null) || (ng.length() == 0) ? Pointer.EMPTY : Pointer.compile(ng);
	}
	
	/**
	 * このスレッドのローカル NG を設定します。
	 * @param ng ローカル NG
	 */
	public void setLocalNG(Pointer ng) {
		this.setMetaInfo("localNG", ng.toPattern());
		if( this.res != null){
			int total = this.getResponseCount();
			// Every loaded response in this pointer is NG; the others take their flag from the
			// global NG words again, as in addResponses. The total response count resolves
			// relative positions.
			for( Response r: this.res){
				if( ng.contains(total, r.getNumber())){
					r.setNG(true);
				} else {
					this.setNGStatus(r);
				}
			}
		}
	}
	
	/**
	 * このスレッドと同じスレッドかどうかを判定します。
	 * @param other 判定対象スレッド
	 * @return 同一のスレッドの場合 true
	 */
	public boolean sameAs(Thread other){
		return this.getFileName().equals(other.getFileName()) 
			&& this.getBoard().sameAs(other.getBoard());
	}
	
	/**
	 * このスレッドを閲覧するための URI を返します。
	 * @return ブラウザで閲覧するための URI
	 */
	public URI getBrowserURI() {
		return this.getBoard().getService().getBrowserURI(this);
	}
	
	/**
	 * 指定されたスレッドから、ポインタで選択されるレスを読み込みます。
	 * <p>
	 * ローカルキャッシュから該当するレスが得られればそれを利用します。
	 * 得られない場合は板のサーバに接続し取得を試みます。取得したログデータは
	 * ローカルキャッシュに保存されます。先頭のレスにはスレッドのタイトルが設定されます。
	 * @param t 対象のスレッド
	 * @param p 読み込むレスを選択するポインタ
	 * @return 選択されたレスのリスト (該当するレスがない場合は null)
	 * @throws IOException BBS サーバへの接続に失敗した場合
	 */
	public static List<Response> quicklook(Thread t, Pointer p) throws IOException {
		
		InputStream is = null;
		RollbackOutputStream os = null;
		try {
			Board board = t.getBoard();
			Jive2ch app = board.getCategory().getJive2ch();
			String fileName = t.getFileName();
			
			File dir = app.repository.getBoardDirectory(board.getURI());
			File file = new File( dir, fileName);
			
			// ローカルリポジトリから読み込む
			if( file.isFile() && file.length() > 0){
				is = new FileInputStream( file);

				// top response
				List<Response> list = readTopResponse(is, p);
				if( list != null){
					logger.finer("\u30ed\u30fc\u30ab\u30eb\u30ea\u30dd\u30b8\u30c8\u30ea\u304b\u3089\u30af\u30a4\u30c3\u30af\u30eb\u30c3\u30af: " + file);
					return list;
				}
				is.close();
				
			}
			
			// 読み込めない場合はリモートから読み込む
			URI base = board.getURI();
			// A board path "/news" gives "/news/dat/" followed by the file name.
			URI uri = base.resolve(base.getPath() + "/dat/" + fileName);

			UserAgent ua = UserAgent.getDefault();
			Connection con = ua.open(uri.toURL());
			is = con.getInputStream();
			
			// local file
			IO.mkdir(file.getParentFile());
			// The copy replaces the local file only once a read that selects something has ended;
			// a failed read rolls it back through the TeeInputStream.
			os = new RollbackOutputStream(file);
			is = new TeeInputStream(is, os);

			// top response
			List<Response> list = readTopResponse(is, p);
			if( list != null){
				logger.finer("\u30ea\u30e2\u30fc\u30c8\u304b\u3089\u30af\u30a4\u30c3\u30af\u30eb\u30c3\u30af: " + uri);
				return list;
			}
			// Nothing selected, as for a dat-fallen line: the local file stays as it was.
			os.rollback();
			is.close();

			logger.finer("\u30af\u30a4\u30c3\u30af\u30eb\u30c3\u30af\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f");
			
		} finally {
			IO.close(is);
			IO.close(os);
		}
		
		return null;
		
	}
	
	/**
	 * The first matching NG word marks the response; when none matches, the flag is explicitly
	 * cleared.
	 */
	private void setNGStatus(Response res) {
		Config config = Config.getDefault();
		for (NGWord n : config.getNGWords()) {
			if (n.isNG(res)) {
				res.setNG(true);
				return;
			}
		}
		res.setNG(false);
	}
	
	/**
	 * InputStream からスレッドを読み込み、ポインタで選択されるレスを返します。該当するレスがない場合は null を返します。
	 */
	private static List<Response> readTopResponse(InputStream is, Pointer p) throws IOException {

		String title = null;
		List<Response> list = new ArrayList<Response>();

		// スレッド本体を読み込み
		BufferedReader in = new BufferedReader( new InputStreamReader(is, IO.SJIS));
		int i = 0;
		for(;;){
			String line = in.readLine();
			if( line == null){
				break;
			}
			
			Response res = Response.parse(line);
			// A first line that isDamepo stops reading with nothing collected.
			if( i == 0 && res.isDamepo()){
				break;
			}
			res.setNumber(i+1);
			list.add(res);
			
			if( i == 0 && res.getTitle() != null){
				title = res.getTitle();
			}
			
			i++;
		}

		// traverse
		List<Response> f = new ArrayList<Response>();
		// The selector is sized to the number of parsed responses so that positions in the pointer
		// are resolved against it.
		p.newSelector(list.size()).pickup(list, f);
		if( f.size() == 0){
			return null;
		}
		
		// Title を入れ直し
		f.get(0).setTitle(title);
		
		return f;
		
	}
	
	@Override
	public String toString(){
		return this.title +" (" + this.getResponseCount()+")";
	}
	
}
