package org.dorvarix.jive2ch.func;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.Jive2ch;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.RollbackOutputStream;
import org.dorvarix.xml.Xml;

/**
 * ローカルに保存してあるスレッド情報を保持する板の実装を表します。
 * 
 * このクラスでは、実際のサーバからの情報取得を行わず、ローカルに保存してある subject.txt を参照します。
 * 
 */
public class LocalBoard extends Board {

	/** シリアルID */
	private static final long serialVersionUID = 1L;
	
	/** ロガー */
	private static final Logger logger = Logger.getLogger(LocalBoard.class.getName());
	
	/** subject.txt ファイル */
	private final File subject;
	
	/** スレッドのキャッシュを保持するリスト */
	private List<Thread> threads = null;
	
	/** 未読に戻されたスレッドを板から削除するかどうか */
	private boolean cascadeDelete = false;

	/** 板に追加したスレッドが未読に戻されたことを受け取るリスナ */
	private final PropertyChangeListener kidokuListener = new PropertyChangeListener(){
		public void propertyChange(PropertyChangeEvent e) {
			if(e.getPropertyName().equals("kidoku")){
				if((Boolean)e.getNewValue() == false && cascadeDelete){
					Thread t = (Thread)e.getSource();
					// The event comes on any thread, so the list is changed under the
					// board's lock.
					synchronized(LocalBoard.this){
						LocalBoard.this.threads.remove(t);
					}
					t.removePropertyChangeListener(this);
					logger.finer("ローカル掲示板から削除されました: " + t);
				}
			}
		}
	};
	
	/**
	 * ローカル板の新しいインスタンスを構築します。
	 * @param category 接続先となるカテゴリ
	 * @param name 板の名称
	 * @param id 個別の ID
	 */
	public LocalBoard(Category category, String name, String id){
		// Uses "_" as the category ID, so boards built this way are stored under the "_" server
		// directory of the repository.
		this(category, name, "_", id);
	}
	
	/**
	 * ローカル板の新しいインスタンスを構築します。
	 * @param category 接続先となるカテゴリ
	 * @param name 板の名称
	 * @param categoryId カテゴリの個別の ID
	 * @param boardId 板の個別の ID
	 */
	public LocalBoard(Category category, String name, String categoryId, String boardId){
		// No service is passed. The board directory is boardId + "/" under the server directory
		// chosen by categoryId.
		super(null, category, name, LocalBoard.getLocalFile(category, categoryId, boardId + "/"));
		this.subject = new File(getDirectory(), "subject.txt");
		try {
			// Creates an empty subject.txt when none exists. A failure is only logged, and read()
			// then treats a missing file as holding no threads.
			this.subject.createNewFile();
		} catch (IOException ex) {
			LocalBoard.logger.log(Level.WARNING, this.subject.getName() + " の作成に失敗しました: " + getDirectory(), ex);
		}
	}

	/**
	 * 削除フラグのセッター
	 * @param cascadeDelete 未読のスレッドを削除する場合 true
	 */
	public void setCascadeDelete(boolean cascadeDelete){
		this.cascadeDelete = cascadeDelete;
	}
	
	/**
	 * subject.txt ファイルを返します。
	 */
	@Override
	public File getSubjectFile(){
		return this.subject;
	}
	
	/**
	 * ローカル保存された板にスレッドを追加します。すでにスレッドが存在している場合は先頭へ移動します。
	 * @param thread 板に追加するスレッド
	 */
	public synchronized void addThread(Thread thread){
		try {
			if(this.threads == null){
				// The list is loaded from subject.txt once and then served from memory, so later
				// edits to the file are not seen.
				read();
			}
			// Drops every entry that is sameAs the new thread, so adding it again moves it to the
			// head. With cascadeDelete, unread entries are dropped too. i-- revisits the element
			// that shifted into the freed slot.
			for(int i = 0; i < this.threads.size(); i++){
				Thread t = this.threads.get(i);
				if(t.sameAs(thread)){
					t.removePropertyChangeListener(this.kidokuListener);
					this.threads.remove(i);
					i--;
				}
				else{
					if(cascadeDelete && !this.threads.get(i).isKidoku()){
						t.removePropertyChangeListener(this.kidokuListener);
						this.threads.remove(i);
						i--;
					}
				}
			}
			// The head of the list is the most recently added thread, which getThreads numbers 1.
			this.threads.add(0, thread);
			// cascadeDelete is read when the event fires, not when the thread is added. Removal
			// touches only the cached list; subject.txt reflects it at the next write().
			// One listener serves every thread, so adding a thread again does not stack another.
			thread.removePropertyChangeListener(this.kidokuListener);
			thread.addPropertyChangeListener(this.kidokuListener);
			// The whole list is rewritten after each add.
			write();
		} catch (IOException ex) {
			LocalBoard.logger.log(Level.WARNING, "ローカル掲示板の書き込みに失敗しました", ex);
		}
	}
	

	/**
	 * 板からスレッドを削除します。
	 * @param thread
	 */
	public synchronized void removeThread(Thread thread){
		try {
			if(this.threads == null){
				read();
			}
			// Only the first match is removed, and the file is written only when something was
			// removed.
			for(int i = 0; i < this.threads.size(); i++){
				if(thread.sameAs(this.threads.get(i))){
					this.threads.remove(i).removePropertyChangeListener(this.kidokuListener);
					write();
					break;
				}
			}
			logger.finer("スレッドを削除しました: " + thread.getTitle());
		} catch (IOException ex) {
			LocalBoard.logger.log(Level.WARNING, "ローカル掲示板の書き込みに失敗しました", ex);
		}
	}

	/**
	 * 板のスレッドリストを取得します。
	 * @return スレッドリスト
	 */
	public synchronized List<Thread> getThreads(){
		try {
			if(this.threads == null){
				read();
			}
			for(int i = 0; i < this.threads.size(); i++){
				// Numbers are 1-based positions in the current order and are reassigned on every
				// call.
				this.threads.get(i).setNumber(i + 1);
			}
			// Returns a copy, so callers cannot change the cached list.
			return new ArrayList<Thread>(this.threads);
		} catch (IOException ex) {
			logger.log(Level.WARNING, "ローカル掲示板の読み込みに失敗しました", ex);
			// On a read failure callers get an empty list and the cache stays unloaded, so the
			// next call reads again.
			return Collections.emptyList();
		}
	}
	
	/**
	 * スレを更新します。
	 * @param thread
	 */
	public synchronized void update(Thread thread){
		try {
			if(this.threads == null){
				read();
			}
			for(int i = 0; i < this.threads.size(); i++){
				if(thread.sameAs(this.threads.get(i))){
					// Replaces the entry in memory only; subject.txt is not rewritten here. A
					// thread not yet on the board is ignored.
					this.threads.set(i, thread);
					return;
				}
			}
		} catch (IOException ex) {
			LocalBoard.logger.log(Level.WARNING, "ローカル掲示板の書き込みに失敗しました", ex);
		}
	}

	/**
	 * ローカル掲示板を削除します。
	 * @throws IOException IO エラーが発生した場合
	 */
	public void deleteLocal() throws IOException {
		IO.rmdir(getDirectory());
	}
	
	/**
	 * 指定のスレッドが板にすでに含まれているかどうかを判定します。
	 * @param thread スレッド
	 * @return 含まれる場合は true
	 */
	public boolean contains(Thread thread) {
		// Goes through getThreads, so it loads the list if needed and renumbers the threads.
		for(Thread t : getThreads()){
			if(t.sameAs(thread)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * subject.txt からスレッド情報を読み込みます。
	 * 読み込んだ結果は threads に設定します。
	 * @throws IOException IO エラーが発生した場合
	 */
	private void read() throws IOException {

		// subject.txt の各行を読み込む
		List<String[]> list = new ArrayList<String[]>();
		// A set, so each distinct board URI is resolved only once.
		Set<String> uris = new HashSet<String>();
		File file = getSubjectFile();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(file));
			// Each line is boardURI<>fileName<>escaped title<>response count, as write() produces
			// it. Fields past the fourth are ignored.
			for(;;){
				String line = in.readLine();
				if(line == null){
					break;
				}
				String[] elem = line.split("<>");
				try {
					if(elem.length < 4){
						// Sends short lines down the same warn-and-skip path as other bad lines.
						throw new RuntimeException();
					}
					uris.add(elem[0]);
					list.add(elem);
				} catch(RuntimeException ex){
					logger.log(Level.WARNING, file + " に不正な行が含まれています: " + line, ex);
				}
			}
		} catch (FileNotFoundException ex){
			logger.finer("ファイルが存在しませんでした: " + file);
		}
		finally {
			IO.close(in);
		}
		
		// board URI 文字列をオブジェクトに変換
		Map<String, Board> boards = new HashMap<String, Board>();
		for(String uri : uris){
			Board board = getCategory().getJive2ch().getBoardByURI(URI.create(uri));
			if(board != null){
				boards.put(uri, board);
			}
		}
		
		// スレッド情報の読み込み
		List<Thread> threads = new ArrayList<Thread>();
		for(int i = 0; i < list.size(); i++){
			String[] elem = list.get(i);
			Board board = boards.get(elem[0]);
			// Lines whose board is no longer known are skipped.
			if(board == null){
				logger.warning("掲示板が見付かりません: " + elem[0]);
				continue;
			}
			String fileName = elem[1];
			String title = Xml.unescape(elem[2]);
			// A count that is not an int, or a runtime failure in createThread, skips only that
			// line. An IOException from createThread aborts the whole read.
			try {
				int count = Integer.parseInt(elem[3]);
				Thread t = board.getService().createThread(board, fileName, title, count);
				// With cascadeDelete, unread threads are not loaded, matching what addThread
				// drops.
				if(cascadeDelete && !t.isKidoku()){
					logger.finer("ローカル削除されているスレッドを読み飛ばしました: " + t);
					continue;
				}
				threads.add(t);
			} catch(RuntimeException ex){
				logger.log(Level.WARNING, "不正な数値が含まれています: " + elem[3]);
			}
		}
		
		// スレッドの読み込み結果を反映する
		this.threads = threads;
		logger.finer(threads.size() + " 件のスレッドを読み込みました");
	}
	
	/**
	 * 内部に保持してあるスレッド情報を subject.txt として書き込みを行います。
	 * @throws IOException IO エラーが発生した場合
	 */
	private void write() throws IOException {
		File file = getSubjectFile();
		
		PrintWriter out = null;
		RollbackOutputStream os = null;
		boolean success = false;
		try {
			// The finally block calls rollback() on this stream when the write did not complete.
			os = new RollbackOutputStream(file);
			out = new PrintWriter(os);
			for(int i = 0; i < this.threads.size(); i++){
				Thread t = this.threads.get(i);
				// Field order must match what read() splits. The title is escaped here and
				// unescaped there.
				out.print(t.getBoard().getURI());
				out.print("<>");
				out.print(t.getFileName());
				out.print("<>");
				out.print(Xml.escape(t.getTitle()));
				out.print("<>");
				out.print(t.getResponseCount());
				out.println();
			}
			out.flush();
			// PrintWriter keeps its write errors to itself; one of them leaves the file as it was.
			if(out.checkError()){
				throw new IOException("ローカル掲示板の書き込みに失敗しました: " + file);
			}
			success = true;
			logger.finer("ローカル掲示板を保存しました");
		}
		finally {
			if(!success && os != null){
				// Reached when an exception escapes before success is set.
				os.rollback();
			}
			IO.close(out);
		}
		
	}

	/**
	 * ローカルストレージのファイルを返します。
	 * @param cat カテゴリ
	 * @param catId カテゴリ ID
	 * @param fileName ファイル名
	 * @return ファイルオブジェクト
	 */
	private static File getLocalFile(Category cat, String catId, String fileName) {
		Jive2ch app = cat.getJive2ch();
		// catId picks the server directory in the repository, and fileName is resolved under it.
		File dir = app.repository.getServerDirectory(catId);
		return new File(dir, fileName);
	}
	
}
