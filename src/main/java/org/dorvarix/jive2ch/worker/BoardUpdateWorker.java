/*
 * Shared base for workers that refresh thread lists board by board. updateRemote downloads a
 * board's subject.txt, saves a copy into the board's directory as it is read, and parses each
 * line, decoded with IO.SJIS, into a thread through Board.parse. updateSystemBoard then passes the
 * parsed threads to the application's recent-read and recent-write boards. Subclasses supply
 * execute and sameAs, and choose whether connection progress is bypassed.
 */
package org.dorvarix.jive2ch.worker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Icon;
import org.dorvarix.jive2ch.Jive2ch;
import org.dorvarix.jive2ch.client.Connection;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.Performance;
import org.dorvarix.jive2ch.util.RollbackOutputStream;
import org.dorvarix.jive2ch.util.TeeInputStream;

/**
 * 掲示板単位でのスレッド一覧更新を行うワーカーの特性です.
 *
 * 掲示板一覧更新ワーカはスレッド一覧の更新を行うためにサブクラスで次のメソッドを実装しなければなりません。
 *
 *	1. [[#sameAs(BoardUpdateWorker)]]
 */
public abstract class BoardUpdateWorker extends Worker<org.dorvarix.jive2ch.Thread,Icon> {

	// [class members] =========================================================

	/** このクラスのロガー */
	private static final Logger logger =
			Logger.getLogger(BoardUpdateWorker.class.getName());

	// [methods] ===============================================================

	/**
	 * このワーカーと同じメインオペレーションを持つか否か判定します.
	 *
	 * @param obj 比較対象
	 * @return 同じ場合は`true`それ以外は`false`
	 */
	public abstract boolean sameAs(BoardUpdateWorker obj);

	/**
	 * 渡されたアクセス先からスレッド一覧を取得します.
	 * 接続の進捗はバイパスされます.
	 *
	 * @param board スレッド一覧の更新先
	 * @return スレッド一覧
	 * @throws IOException 何らかのエラー
	 */
	protected List<org.dorvarix.jive2ch.Thread> updateRemote(Board board) throws IOException {
		// Bypassing is the default. LocalBoardUpdateWorker calls the two-argument form with false
		// instead.
		return updateRemote(board, true);
	}

	/**
	 * 渡されたアクセス先からスレッド一覧を取得します.
	 *
	 * @param board スレッド一覧の更新先
	 * @param bypass 接続の進捗をバイパスする場合は `true`
	 * @return スレッド一覧
	 * @throws IOException 何らかのエラー
	 */
	protected List<org.dorvarix.jive2ch.Thread> updateRemote(Board board, boolean bypass) throws IOException {
		Performance pfm = Performance.start();	// パフォーマンスモニタリング開始

		// subject.txtをダウンロードしながらローカルに保存し、スレッド一覧を構築
		List<org.dorvarix.jive2ch.Thread> list = new ArrayList<org.dorvarix.jive2ch.Thread>();
		int count = 0;
		InputStream is = getSubjectInputStream(board, bypass);

		RollbackOutputStream out = null;
		boolean success = false;
		try {
			File localFile = getLocalSubjectFile(board);
			// When a local file is set, the stream is wrapped in a TeeInputStream over out. The
			// saved copy then comes from the same read loop as the parse, with no second download.
			if(localFile != null) {
				out = new RollbackOutputStream(localFile);
				is = new TeeInputStream(is, out);
			}

			BufferedReader in = new BufferedReader(
					new InputStreamReader(is, IO.SJIS));

			for(;;) {
				// This check runs once per line. Anything it throws leaves success false, so the
				// finally block rolls back the partial local file.
				IO.checkCancel();

				String line = in.readLine();
				if(line == null) break;
				logger.finest(line);

				org.dorvarix.jive2ch.Thread t = board.parse(line);
				// Numbers count only parsed lines. For lines A, then an unparsed one, then B, A
				// gets number 1 and B gets number 2.
				if(t != null) {
					t.setNumber(count+1);						// スレッド番号を設定
					list.add(t);
					count++;
				} else {
					logger.fine("未対応の行を検出: " + line);
				}
			}
			success = true;
		} finally {
			// rollback runs only when the loop did not reach its end, and always before out is
			// closed. On success, out is only closed.
			if(!success && out != null) out.rollback();
			IO.close(is);
			IO.close(out);
		}
		pfm.mark("スレッド一覧を更新しました: "+ list.size() + "スレッド");

		return list;
	}

	/**
	 * 渡されたスレッド一覧をシステム用の履歴板に反映します.
	 *
	 * @param threads システム用の板に反映を行うスレッド一覧
	 */
	protected void updateSystemBoard(List<org.dorvarix.jive2ch.Thread> threads) {
		Jive2ch app = Jive2ch.getDefault();
		for(int i=0;i<threads.size();i++) {
			app.getRecentReadBoard().update(threads.get(i));
			app.getRecentWriteBoard().update(threads.get(i));
		}
	}

	/**
	 * 渡されたBoadから`subject.txt`にアクセスする`InputStream`を取得します.
	 *
	 * @param board コネクション先
	 * @param bypass 接続の進捗をバイパスする場合は `true`
	 * @return InputStream
	 * @throws IOException 何らかのエラー
	 */
	private InputStream getSubjectInputStream(Board board, boolean bypass) throws IOException {
		// Relative resolution keeps the board's path, so for a board URI ending in /xyz/ this
		// gives .../xyz/subject.txt.
		URL url = board.getURI().resolve("subject.txt").toURL();
		UserAgent ua = UserAgent.getDefault();
		Connection con = ua.open(url);
		if(bypass) bypassProgress(con);
		return con.getInputStream();
	}

	/**
	 * ローカル保存するSubjectファイルを取得します.
	 *
	 * @param board 保存先の掲示板
	 * @return Subjectのローカルファイル
	 */
	private File getLocalSubjectFile(Board board) {
		File dir = board.getDirectory();
		return new File(dir, "subject.txt");
	}

}
