/*
 * Refreshes the thread list of a local board made of threads drawn from many boards. Without
 * remote, it passes the stored threads to processing and returns. With remote, it collects the
 * distinct boards of those threads, groups them by host, and starts one daemon thread per host
 * that runs update over that host's boards in turn. Hosts are thus fetched in parallel and each
 * host serially. execute waits for all of these threads before reporting completion.
 */
package org.dorvarix.jive2ch.worker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Icon;
import org.dorvarix.jive2ch.func.LocalBoard;
import org.dorvarix.jive2ch.util.Performance;

/**
 * ローカル掲示板のスレッド一覧更新を行うワーカーです.
 *
 * リモート更新の場合はスレッドが属する各板の`subject.txt`をホスト毎に並列にダウンロードして更新します。
 *
 * それ以外の場合はローカルのスレッド一覧の読み込みのみを実行します。
 */
public class LocalBoardUpdateWorker extends BoardUpdateWorker {

	// [instance members] ======================================================

	/** 更新を行う掲示板 */
	private final LocalBoard board;

	/** リモートから取得する場合は`true`ローカルのデータのみを読み込む場合は`false` */
	private final boolean remote;

	/** 処理済みの板数 */
	private volatile int count = 0;

	// [constructor] ===========================================================

	/**
	 * ローカル板のスレッド一覧更新を行うワーカーを構築します.
	 *
	 * @param board 更新を行う掲示板
	 * @param remote リモートから取得する場合は `true`ローカルのデータのみを読み込む場合は`false`
	 */
	public LocalBoardUpdateWorker(LocalBoard board, boolean remote) {
		this.board = board;
		this.remote = remote;
	}

	// [methods] ===============================================================

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Icon execute() throws Exception {
		List<org.dorvarix.jive2ch.Thread> threads = this.board.getThreads();
		if(!this.remote) {
			processing(threads);
			return null;
		}

		Performance pfm = Performance.start();		// パフォーマンスモニタリング開始

		// スレッドが属する板を列挙
		setMaximum(-1);
		List<Board> boards = new ArrayList<Board>();	// スレッドリストの各板を取得
		for(org.dorvarix.jive2ch.Thread t : threads) {
			// List.contains compares with equals, so a board shared by several threads is fetched
			// once.
			if(!boards.contains(t.getBoard())) boards.add(t.getBoard());
		}

		// 板をホスト別にグルーピングする
		Map<String,List<Board>> map = new HashMap<String,List<Board>>();
		for(Board b : boards) {
			List<Board> list = map.get(b.getURI().getHost());
			if(list == null) {
				list = new ArrayList<Board>();
				map.put(b.getURI().getHost(), list);
			}
			list.add(b);
		}

		// ホスト毎に処理を並列実行する
		List<List<Board>> bd = new ArrayList<List<Board>>(map.values());
		setProgress(0);
		setMinimum(0);
		// Progress counts boards, not hosts. For example, three boards on one host and two on
		// another start two threads with a maximum of 5.
		setMaximum(boards.size());
		Thread[] ts = new Thread[bd.size()];
		for(int i=0;i<bd.size();i++) {
			final List<Board> bs = bd.get(i);
			Runnable r = new Runnable() {
				@Override
				public void run() {
					try {
						update(bs);
					} catch(AbortException ex) {
						// Do nothing.
					}
				}
			};
			ts[i] = new Thread(r, "PARUPDT " + i);
			ts[i].setDaemon(true);
			ts[i].start();
		}

		// 全スレッドの終了待ちを行う
		try {
			for(int i=0;i<ts.length;i++) {
				ts[i].join();
			}
		} catch(InterruptedException ex) {
			// Each host thread then returns at its next interrupted check in update.
			for(int i=0;i<ts.length;i++) ts[i].interrupt();
			throw new AbortException();
		}

		setProgress(0);
		pfm.mark("全" + boards.size() + "板のスレッド一覧更新完了");
		setStatus("スレッド一覧を更新しました");
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean sameAs(BoardUpdateWorker obj) {
		if(!(obj instanceof LocalBoardUpdateWorker)) return false;
		LocalBoardUpdateWorker other = (LocalBoardUpdateWorker)obj;
		return this.board.sameAs(other.board) && this.remote == other.remote;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + this.board.getName() + "]";
	}

	/**
	 * 渡された板の更新を行います.
	 *
	 * @param boards 更新を行う板一覧
	 */
	private void update(List<Board> boards) {
		for(Board b : boards) {
			try {
				setStatus(b.getName() + "板のスレッド一覧を更新しています...");
				// Passing false keeps connection progress from being bypassed, unlike the
				// one-argument updateRemote.
				List<org.dorvarix.jive2ch.Thread> list = updateRemote(b, false);
				// Thread.interrupted also clears the flag. An interrupted host thread returns here
				// without processing or counting the board it just fetched.
				if(Thread.interrupted()) return;
				processing(list);

				// Host threads finish boards at the same time, so the count goes up under a lock.
				synchronized(this) {
					this.count++;
				}
				setProgress(this.count);

				updateSystemBoard(list);
			} catch(IOException ex) {
				setStatus(b.getName() + "のスレッド一覧の更新に失敗しました");
			}
		}
	}

}
