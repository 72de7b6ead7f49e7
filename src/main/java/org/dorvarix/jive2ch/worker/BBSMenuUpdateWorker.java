/*
 * Downloads the board menu from one URL into one local file on a worker thread. execute opens the
 * URL through the default UserAgent, hands the connection to bypassProgress, makes sure the parent
 * directory exists, then copies the response body into the file through a BufferedOutputStream
 * over a RollbackOutputStream. Any failure propagates out of execute, because nothing here catches
 * it. The return value is always null.
 */
package org.dorvarix.jive2ch.worker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.client.Connection;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.RollbackOutputStream;

/**
 * 2ch掲示板のメニュー一覧をバックグラウンドで取得するワーカーです.
 */
public class BBSMenuUpdateWorker extends Worker<Category,Object> {

	// [class members] =========================================================

	/** このクラスのロガー */
	private static final Logger logger =
			Logger.getLogger(BBSMenuUpdateWorker.class.getName());

	// [instance members] ======================================================

	private final URL url;
	private final File localFile;

	// [constructors] ==========================================================

	/**
	 * BBSメニューのダウンロードを行うワーカーを構築します.
	 *
	 * @param url ダウンロードを行うURL
	 * @param localFile ローカルファイルの保存先
	 */
	public BBSMenuUpdateWorker(URL url, File localFile) {
		this.url = url;
		this.localFile = localFile;
	}

	// [methods] ===============================================================

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer execute() throws Exception {
		logger.fine("BBSメニューをダウンロードしています: " + url);

		InputStream in = null;
		OutputStream out = null;
		try {
			UserAgent ua = UserAgent.getDefault();
			Connection con = ua.open(this.url);
			bypassProgress(con);

			IO.mkdir(this.localFile.getParentFile());
			in = con.getInputStream();
			out = new BufferedOutputStream(new RollbackOutputStream(this.localFile));

			IO.copy(in, out);
		} finally {
			// Both streams are closed even after a failure. Closing out also flushes the last
			// buffered bytes into the file, so the copy is not complete until this point.
			IO.close(in);
			IO.close(out);
		}
		return null;
	}

}
