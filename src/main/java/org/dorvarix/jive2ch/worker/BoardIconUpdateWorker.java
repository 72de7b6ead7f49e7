/*
 * Refreshes the icons of every board in a list of categories, either by loading icon files already
 * on disk or by first downloading each board's favicon.ico. Both paths start from getFileBoardMap,
 * which groups boards by the icon file they share, so each file is fetched and checked once per
 * group rather than once per board. For each group whose file yields an image through Icon, the
 * boards reset their icon and the whole group is passed to processing. The remote path also
 * deletes files that yield no image.
 */
package org.dorvarix.jive2ch.worker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.Icon;
import org.dorvarix.jive2ch.client.Connection;
import org.dorvarix.jive2ch.client.OfflineException;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.RollbackOutputStream;

/**
 * 渡されたカテゴリ配下の掲示板のアイコンを更新するワーカーです.
 *
 * ### ローカル更新について
 *
 * ローカルにアイコン画像が存在する場合、その画像を使用する板のアイコンをリセットします。
 *
 * ### リモートダウンロードについて
 *
 *	1. 板の`favicon.ico`を取得し、ファイルに保存
 *	2. ファイルから[[Icon]]の画像を取得
 *	3. 画像が存在する場合、そのファイルを使用する板のアイコンをリセット
 *	4. 画像が存在しない場合、ファイルを削除し、空になったディレクトリも削除
 */
public class BoardIconUpdateWorker extends Worker<Board,Object> {

	// [class members] =========================================================

	/** このクラスのロガー */
	private static final Logger logger =
			Logger.getLogger(BoardIconUpdateWorker.class.getName());

	// [instance members] ======================================================

	private final List<Category> category;
	private final boolean remote;

	// [constructors] ==========================================================

	/**
	 * アイコンの更新を行うワーカーを構築します.
	 *
	 * @param category 更新を行う掲示板のカテゴリ一覧
	 * @param remote リモートから取得する場合は `true`ローカルの変更のみを行う場合は`false`
	 */
	public BoardIconUpdateWorker(List<Category> category, boolean remote) {
		this.category = category;
		this.remote = remote;
	}

	// [methods] ===============================================================

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer execute() {
		if(this.remote) return remoteDownload();
		else return localUpdate();
	}

	/**
	 * アイコンファイルごとに`favicon.ico`をダウンロードし、板のアイコンを更新します.
	 *
	 * @return 常に `0`
	 */
	private int remoteDownload() {
		logger.fine("掲示板のアイコンをダウンロードしています");
		Map<File,List<Board>> fileBoardMap = getFileBoardMap();
		logger.finer(fileBoardMap.size() + " 個のアイコンをダウンロードします");

		UserAgent ua = UserAgent.getDefault();
		for(File iconFile : fileBoardMap.keySet()) {
			List<Board> boards = fileBoardMap.get(iconFile);

			URI uri = boards.get(0).getURI().resolve("/favicon.ico");
			InputStream in = null;
			OutputStream out = null;
			try {
				Connection con = ua.open(uri.toURL());
				bypassProgress(con);

				IO.mkdir(iconFile.getParentFile());
				in = con.getInputStream();
				out = new BufferedOutputStream(new RollbackOutputStream(iconFile));

				IO.copy(in, out);
				logger.finest("アイコンダウンロード完了: " + uri);
			} catch(OfflineException ex) {
				logger.finer("オフラインモードのためアイコンをダウンロード出来ません");
			} catch(IOException ex) {
				logger.log(Level.FINE, "アイコンのダウンロードに失敗しました: " + uri, ex);
			} finally {
				IO.close(in);
				IO.close(out);
			}

			Icon icon = new Icon(iconFile);
			if(icon.getImage() != null) {
				for(Board b : boards) b.resetIcon();
				processing(boards);
			} else {
				// A file with no readable image is removed, and its directory is removed too once
				// list() reports it empty. list() returns null when the path is not a readable
				// directory, which leaves the directory in place.
				iconFile.delete();
				String[] remaining = iconFile.getParentFile().list();
				if(remaining != null && remaining.length == 0) iconFile.getParentFile().delete();
			}
		}
		return 0;
	}

	/**
	 * ローカルのアイコンファイルから板のアイコンを更新します.
	 *
	 * @return 常に `0`
	 */
	private int localUpdate() {
		logger.fine("ローカルの掲示板アイコンをロードしています");
		Map<File,List<Board>> fileBoardMap = getFileBoardMap();
		for(File iconFile : fileBoardMap.keySet()) {
			List<Board> boards = fileBoardMap.get(iconFile);

			Icon icon = new Icon(iconFile);
			if(icon.getImage() != null) {
				for(Board b : boards) b.resetIcon();
				processing(boards);
			}
		}
		return 0;
	}

	/**
	 * アイコンファイルとそのファイルを使用する板リストのマップを取得します.
	 *
	 * @return アイコンファイルとそのファイルを使用する板リスト
	 */
	private Map<File,List<Board>> getFileBoardMap() {
		Map<File,List<Board>> fileBoardMap = new HashMap<File,List<Board>>();
		for(Category c : this.category) {
			for(Board b : c.getBoards()) {
				// Keys are File objects, so boards land in one list only when getDefaultIconFile
				// returns equal paths.
				List<Board> list = fileBoardMap.get(b.getDefaultIconFile());
				if(list == null) {
					list = new ArrayList<Board>();
					fileBoardMap.put(b.getDefaultIconFile(), list);
				}
				list.add(b);
			}
		}
		return fileBoardMap;
	}

}
