/*
 * Copies every byte read from the wrapped input into out, so whatever is read is also written. A
 * read or write that throws, or a call to rollback, sets error. close then rolls out back if it is
 * a RollbackOutputStream, or else only logs a warning, and closes both streams.
 */
package org.dorvarix.jive2ch.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Logger;

/**
 * 読み込んだデータを別ストリームに書き込むための {@link InputStream} です。
 * 
 */
public class TeeInputStream extends FilterInputStream {

	/** 自クラスのロガー */
	private static final Logger logger = Logger.getLogger(TeeInputStream.class.getName());
	
	/** 出力ストリーム */
	private final OutputStream out;
	
	/** 失敗フラグ */
	private boolean error = false;
	
	/**
	 * インスタンスを生成します。
	 * 
	 * @param in 読み込み用ストリーム
	 * @param out 読み込んだデータを書き込むストリーム
	 */
	public TeeInputStream(InputStream in, OutputStream out) {
		super(in);
		this.out = out;
	}
	
	/**
	 * 読み込みを中断したものとして、閉じる際に出力をロールバックさせます。
	 */
	public void rollback() {
		this.error = true;
	}
	
	// ========================================================== InputStream Methods

	@Override
	public int read() throws IOException {
		boolean success = false;
		try {
			int ch = super.read();
			if (ch >= 0) {
				out.write(ch);
			}
			success = true;
			return ch;
		} finally {
			// Set in finally, so an exception from either the read or the copy marks the copy
			// incomplete; the flag is never cleared.
			error = (error || !success);
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		boolean success = false;
		try {
			int length = super.read(b, off, len);
			if (length > 0) {
				out.write(b, off, length);
			}
			success = true;
			return length;
		} finally {
			error = (error || !success);
		}
	}

	@Override
	public void close() throws IOException {
		if (this.error) {
			logger.finer("ストリームからの読み込みに失敗しています");
			if (out instanceof RollbackOutputStream) {
				((RollbackOutputStream)out).rollback();
			} else {
				logger.warning("出力ストリームがロールバック可能ではありません; データは不完全な状態で書き込まれています");
			}
		}
		// After a rollback, out is already closed, and RollbackOutputStream returns at once from a
		// second close.
		IO.close(out);
		super.close();
	}

}
