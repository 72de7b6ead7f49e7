/*
 * Posts one message to a thread on a worker thread and records it. execute asks the board's
 * service to contribute. Only when that returns true does it append an entry to the posting log
 * file and add the thread to the recent-write board. It returns whether the post went through. A
 * failure while writing the log propagates and skips the recent-write update.
 */
package org.dorvarix.jive2ch.worker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.dorvarix.jive2ch.Kakiko;
import org.dorvarix.jive2ch.util.IO;
import org.xml.sax.SAXException;

public class ContributeWorker extends Worker<Object,Boolean> {

	// [class members] =========================================================

	/** このクラスのロガー */
	private static final Logger logger =
			Logger.getLogger(ContributeWorker.class.getName());

	// [instance members] ======================================================

	private final org.dorvarix.jive2ch.Thread thread;
	private final Kakiko kakiko;

	// [constructors] ==========================================================

	/**
	 * 書き込みを行うワーカーを構築します.
	 *
	 * @param thread 書き込み先のスレッド
	 * @param kakiko 書き込み内容
	 */
	public ContributeWorker(org.dorvarix.jive2ch.Thread thread, Kakiko kakiko) {
		this.thread = thread;
		this.kakiko = kakiko;
	}

	// [methods] ===============================================================

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean execute() throws Exception {
		logger.fine("書き込みを行っています: ");
		if(!this.thread.getBoard().getService().contribute(this.thread, this.kakiko)) {
			return false;
		}
		saveLog();

		this.thread.getBoard().getCategory().getJive2ch().
			getRecentWriteBoard().addThread(this.thread);
		setStatus("書き込みが完了しました: " + this.thread.getTitle());
		return true;
	}

	/**
	 * Appends one entry: a dashed separator, the date, the browser URL, the title, the name, the
	 * mail, a blank line and the message body.
	 */
	private void saveLog() throws IOException, SAXException, ParserConfigurationException {

		// 書き込みログファイルを開いてロック
		File file = thread.getBoard().getCategory().getJive2ch().repository.kakikomiFile;
		FileOutputStream os = null;
		try {
			// The file is opened in append mode, so earlier entries stay. The lock on its channel
			// is held until os is closed in the finally block, which releases the lock together
			// with the channel.
			os = new FileOutputStream(file, true);
			os.getChannel().lock();

			// 情報を生成
			PrintWriter out = new PrintWriter(os);
			URI uri = thread.getBoard().getService().getBrowserURI(thread);
			DateFormat df = DateFormat.getDateTimeInstance();
			Date date = new Date();

			// 書式定義に従って排出
			out.println("--------------------------------------------------------");
			out.println("日時: " + df.format(date));
			out.println("URL: " + uri);
			out.println("タイトル: " + thread.getTitle());
			out.println("名前: " + this.kakiko.getName());
			out.println("メール: " + this.kakiko.getMail());
			out.println();
			out.println(this.kakiko.getContent());
			// The PrintWriter itself is never closed, so this flush is what moves the text into os
			// before os is closed.
			out.flush();

		} finally {
			IO.close(os);
		}
		logger.finer("書き込みログを保存しました");
	}

}
