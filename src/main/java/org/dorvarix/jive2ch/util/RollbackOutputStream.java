package org.dorvarix.jive2ch.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.logging.Logger;

/**
 * ファイルへの書き込み中に失敗した場合にロールバック可能な {@link java.io.OutputStream} です。
 * 
 */
public class RollbackOutputStream extends FilterOutputStream {

	/** 自クラスのロガー */
	private static final Logger logger = Logger.getLogger(RollbackOutputStream.class.getName());

	/** ファイルオブジェクト */
	private final File file;

	/** 書き込み先の一時ファイル */
	private final File temp;

	/** ロールバックする場合は true */
	private boolean rollback = false;

	/** close 済みを表すフラグ */
	private boolean closed = false;

	/**
	 * 指定された対象に対する出力ストリームを生成します。
	 * 
	 * @param file 対象ファイル
	 * @throws IOException
	 * @see #RollbackOutputStream(File, boolean)
	 */
	public RollbackOutputStream(File file) throws IOException {
		this(file, false);
	}

	/**
	 * 指定された対象に対する出力ストリームを生成します。
	 * 
	 * @param file 対象ファイル
	 * @param append 追記モードの場合は true
	 * @throws IOException
	 */
	public RollbackOutputStream(File file, boolean append) throws IOException {
		// The target stream is assigned only after the temp file is ready; writes go there, and
		// the target file is replaced only on a clean close.
		super(null);
		if (file.isDirectory()) {
			throw new IOException(file + " はディレクトリです");
		}
		this.file = file;
		this.temp = IO.mktemp(file);
		// 一時ファイルを作成
		FileOutputStream os = null;
		boolean success = false;
		try {
			os = new FileOutputStream(temp);
			// 追記モードの場合は既存ファイルをコピー
			if (append) {
				FileInputStream is = null;
				try {
					long length = file.length();
					is = new FileInputStream(file);
					FileChannel ifc = is.getChannel();
					// The shared lock covers the first Integer.MAX_VALUE bytes during the copy and
					// ends when the input stream is closed.
					ifc.lock(0, Integer.MAX_VALUE, true); // 共有ロック
					// One transfer may move fewer bytes than asked, so it goes on until all are
					// copied or none move.
					for( long pos = 0, n = 1; pos < length && n > 0; pos += n ){
						n = ifc.transferTo(pos, length - pos, os.getChannel());
					}
					logger.finer("追加モード: " + length + "B をコピー");
				} catch (FileNotFoundException ex) {
					logger.finest("追加モードですが対象ファイルが存在しません; 新規ファイルです");
				} finally {
					IO.close(is);
				}
			}
			success = true;
		} finally {
			if (!success) {
				IO.close(os);
				os = null;
			}
		}
		// Buffered, so a write error may only surface in close when the buffer is flushed.
		this.out = new BufferedOutputStream(os);
	}

	@Override
	public void write(int b) throws IOException {
		boolean success = false;
		try {
			out.write(b);
			success = true;
		} finally {
			// A failed write marks the stream for rollback for good.
			rollback = (rollback || !success);
		}
	}

	@Override
	public void write(byte[] b) throws IOException {
		boolean success = false;
		try {
			out.write(b);
			success = true;
		} finally {
			rollback = (rollback || !success);
		}
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		boolean success = false;
		try {
			out.write(b, off, len);
			success = true;
		} finally {
			rollback = (rollback || !success);
		}
	}

	@Override
	public void close() throws IOException {
		// Close runs once; rollback() closes through here, so later closes do nothing.
		if (closed) {
			return;
		}
		closed = true;
		boolean success = false;
		try {
			out.close();
			success = true;

		} catch (Throwable e) {
			// The target is left as it was either way; the failure is thrown on unless a rollback
			// was asked for. rollback 済みの場合はサイレントにします
			IO.delete(temp);
			logger.warning("ジャーナルファイルを削除しました: " + temp.getName());
			if (!rollback) {
				throw e;
			}
			return;
		}
		// Reached only after the buffer was flushed and closed; the temp file replaces the target
		// unless a write failed or rollback was requested.
		if (rollback || !success) {
			IO.delete(temp);
			logger.warning("ジャーナルファイルを削除しました: " + temp.getName());
		} else {
			if (!rollback) {
				IO.rename(temp, file);
			}
		}
	}

	/**
	 * ロールバックします。
	 */
	public void rollback() {
		// After close the target has already been replaced or the temp file deleted, so this does
		// nothing.
		if (!closed) {
			logger.warning("ロールバック処理を行っています...: " + file.getName());
			// Set before closing so close deletes the temp file instead of renaming it.
			rollback = true;
			IO.close(this);
		}
	}

}
