/*
 * Refreshes one board's thread list in the background and returns a newly downloaded favicon or
 * null. execute can read the cached subject file and can also fetch the list remotely. Remote
 * threads whose file names were not known before are flagged new. Cached dat files missing from
 * the list are added as archived threads before the list is published through processing. The set
 * of known names is shared state: the constructor fills it and the local pass replaces it, so
 * running local before remote decides what counts as new.
 */
package org.dorvarix.jive2ch.worker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Icon;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.client.Connection;
import org.dorvarix.jive2ch.client.OfflineException;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.func.Service;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.Performance;
import org.dorvarix.jive2ch.util.RollbackOutputStream;

/**
 * リモートで掲示板を更新するバックグラウンドワーカーです。
 * 
 */
public class RemoteBoardUpdateWorker extends BoardUpdateWorker {
	
	private static final Logger logger = Logger.getLogger(RemoteBoardUpdateWorker.class.getName());
	
	private final Board board;
	private final boolean local;
	private final boolean remote;
	/**
	 * Dat file names of threads already shown; a remotely fetched thread is new only if its name
	 * is missing here.
	 */
	private final Set<String> existingThreadFileNames = new HashSet<String>();
	
	/**
	 * インスタンスを生成します。
	 * 
	 */
	public RemoteBoardUpdateWorker(Board board, List<Thread> threads, boolean local, boolean remote){		
		assert board != null;
		this.board = board;
		this.local = local;
		this.remote = remote;
		// threads must be non-null, since every element is read to seed the known-name set.
		this.setExistingThreadList(threads);
		if( logger.isLoggable(Level.FINEST) ){
			logger.finest("表示中のスレッド: " + this.existingThreadFileNames);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon execute() throws Exception {
		final NumberFormat nf = NumberFormat.getNumberInstance();
		setStatus(board.getName() + "板のスレッド一覧を更新しています...");

		int count = 0;
		if( local ){
			List<Thread> list = this.updateLocal();
			// Replacing the known names with the local list means a remote thread already in the
			// cached subject file is not flagged new.
			this.setExistingThreadList(list);
			count = list.size();
		}
		try {
			if( remote ){
				List<Thread> list = this.updateRemote(board);
				for( Thread t : list ){
					// With the remote pass alone, newness is judged against the threads passed to
					// the constructor.
					t.setNew(this.isNewThread(t));
				}
				this.appendArchives(board, list);
				this.processing(list);
				this.updateSystemBoard(list);
				count = list.size();
			}
			// count is the remote size if remote ran, else the local size, else 0; an
			// OfflineException from the remote pass skips this message.
			this.setStatus(board.getName() + "板のスレッドを " + nf.format(count) + " 件取得しました");
		} catch( OfflineException ex ){
			this.setStatus("オフラインモードのためスレッド一覧のダウンロードをキャンセルしました");
		}
		
		// 掲示板設定の読み込み
		this.loadSetting();
		
		// favicon.icoの読み込み
		final long span = 259200000L;							// 72時間
		final File file = board.getDefaultIconFile();
       	// 259200000 ms is 72 hours: an icon written 24 hours ago passes this check and null is
       	// returned, so callers get an Icon only after a download; a missing file is always
       	// fetched.
       	if( file.exists() && (file.lastModified() + span >= System.currentTimeMillis()) ){
       		return null;
       	}
       	return this.loadFavicon(file);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean sameAs(BoardUpdateWorker obj) {
		if( !(obj instanceof RemoteBoardUpdateWorker) ) return false;
		RemoteBoardUpdateWorker other = (RemoteBoardUpdateWorker)obj;
		// The local flag is ignored, so two workers for the same board that differ only in local
		// reading compare as the same.
		return board.sameAs(other.board) && remote == other.remote;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + board.getName() + "]";
	}

	/**
	 * ローカルのスレッド一覧を読み込みます。
	 * 
	 */
	protected List<Thread> updateLocal() throws IOException {
		final Performance pfm = Performance.start();
        List<Thread> list = new ArrayList<Thread>();
       	File file = board.getSubjectFile();
       	BufferedReader in = null;
       	try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(file), IO.SJIS));
			for(;;){
				IO.checkCancel();
				String line = in.readLine();
				if( line == null ) break;
				
				// Lines the board cannot parse yield null and are skipped without using up a
				// number.
				Thread thread = this.board.parse(line);
				if( thread != null ){
					// Numbers are 1-based and consecutive among parsed lines: three lines with an
					// unparsable middle one give threads numbered 1 and 2.
					thread.setNumber(list.size() + 1);
					list.add(thread);
				}
			}
       	} catch( FileNotFoundException ex ){
       		// ignore
       	} finally {
       		IO.close(in);
       	}

		pfm.mark("ローカルからスレッド一覧の読み込み完了: " + list.size() + "スレッド");
		// Without a local subject.txt no cached dat is known to have dropped from the list.
		if( file.isFile() ) appendArchives(board, list);
		// processing publishes the list before it is returned to execute.
		processing(list);
		return list;
	}
	
	/**
	 * Appends each non-hidden .dat or .dat.gz file in the board directory whose name is not yet
	 * listed, numbered after the current entries and flagged archived; the list is changed in
	 * place.
	 */
	private void appendArchives(Board board, List<Thread> thread){
		logger.finer("アーカイブを検索しています: " + board.getDirectory());
		Set<String> exists = new HashSet<String>();
		for( Thread t : thread ){
			exists.add(t.getFileName());
		}
		final Service service = board.getService();
		final File dir = board.getDirectory();
		if( !dir.isDirectory() ){
			return;
		}
		String[] fs = dir.list();
		for( int i=0; (fs!=null && i<fs.length); i++ ){
			String f = fs[i];
			// A compressed copy maps to its plain name, so 123.dat.gz becomes 123.dat; since found
			// names join exists, 123.dat and 123.dat.gz together add only one thread.
			if( f.endsWith(".gz") ){
				f = f.substring(0, f.length() - 3);
			}
			if( !f.startsWith(".") && f.endsWith(".dat") && !exists.contains(f) ){
				try {
					// A failure for one file is logged and the scan moves on to the next.
					final Thread t = service.createThread(board, f, null, 0);
					t.setNumber(thread.size() + 1);
					t.setArchived(true);
					t.chargeTitle();
					thread.add(t);
					exists.add(f);
					logger.finer("アーカイブ化されたスレッドを読み込みました: " + t);
				} catch( IOException ex ){
					logger.log(Level.WARNING, "アーカイブ化されたスレッドの作成に失敗しました", ex);
				}
			}
		}
	}

	/**
	 * 表示中のスレッドのファイル名を記録します。
	 * 
	 * @param threads 表示中のスレッド
	 */
	private void setExistingThreadList(List<Thread> threads){
		existingThreadFileNames.clear();
		for( Thread t : threads ){
			existingThreadFileNames.add(t.getFileName());
		}
	}

	/**
	 * True when no recorded thread has the same file name.
	 */
	private boolean isNewThread(Thread thread){
		return !existingThreadFileNames.contains(thread.getFileName());
	}

	/**
	 * 掲示板設定ファイルのダウンロードを行います。
	 * 
	 */
	private void loadSetting(){
		// 604800000 ms is seven days; the comparison is strict, unlike the icon check, so a file
		// exactly seven days old is fetched again.
		final long span = 604800000; 	// 7日間
		final File file = board.getSettingFile();
		
		if( file.exists() && (file.lastModified() + span > System.currentTimeMillis()) ){
			logger.finest("掲示板設定はまだ更新されません");
			return;
		}
		
		URI uri = board.getURI();
		// Resolved against the board URI, so a board at /news/ reads /news/SETTING.TXT.
		uri = uri.resolve("SETTING.TXT");
		try {
			// Creates an empty file only when none exists yet.
			file.createNewFile();
			final UserAgent ua = UserAgent.getDefault();
			Connection con = ua.open(uri.toURL());
			InputStream in = con.getInputStream();
			RollbackOutputStream out = null;
			try {
				out = new RollbackOutputStream(file);
				IO.safeCopy(in, out);
				logger.finer("掲示板設定をダウンロードしました: " + uri + " (" + file.length() + "B)");
			} finally {
				IO.close(in);
				IO.close(out);
			}
			// The board reads the downloaded settings anew.
			board.setSettings(null);
		} catch( IOException ex ){
			// Download failures are logged and swallowed, and the board's settings are not reset.
			logger.finer("掲示板設定を取得できませんでした: " + ex);
		}
	}

	/**
	 * 掲示板アイコンファイルのダウンロードを行います。
	 * 
	 */
	private Icon loadFavicon(File file){
		URI uri = board.getURI();
		// The leading slash resolves against the host root, not the board path.
		uri = uri.resolve("/favicon.ico");
		try {
			file.createNewFile();
			final UserAgent ua = UserAgent.getDefault();
			Connection con = ua.open(uri.toURL());
			InputStream in = con.getInputStream();
			RollbackOutputStream out = null;
			try {
				out = new RollbackOutputStream(file);
				IO.safeCopy(in, out);
				logger.finer("掲示板アイコンをダウンロードしました: " + uri + " (" + file.length() + "B)");
			} finally {
				IO.close(in);
				IO.close(out);
			}
			return new Icon(file);
		} catch( IOException ex ){
			logger.finer("アイコンを取得できませんでした: " + ex);
			// null on failure, the same result execute gives for a fresh icon.
			return null;
		}
	}
	
}
