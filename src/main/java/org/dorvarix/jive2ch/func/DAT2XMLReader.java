package org.dorvarix.jive2ch.func;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.dorvarix.jive2ch.util.IO;

/**
 * DAT 形式のストリームを XML 形式に変換しながら読み取る {@link Reader} クラスです。
 */
public class DAT2XMLReader extends  Reader {

	// ********************************************************************************
	// 変数
	
	/** データの入力元となる {@link Reader} */
	private final BufferedReader in;
	
	/** 
	 * 現在読み込みデータの生成に利用しているバッファ
	 * データは変換したまま保持する
	 */
	private StringBuilder buffer = new StringBuilder();
	
	/** レス数 */
	private int responseCount = 0;
	
	/**
	 * スレッドの終端に到達した場合に {@code true} が設定されます。
	 */
	private boolean eof = false;
	
	// ********************************************************************************
	// コンストラクタ
	
	/**
	 * 指定された入力ストリームを入力元とする DAT2XMLReader を構築します。
	 * @param in 
	 * @throws IOException
	 */
	public DAT2XMLReader(InputStream in) throws IOException {
		// Input defaults to the IO.SJIS charset.
		this(in, IO.SJIS.name());
	}
	
	/**
	 * 指定された入力ストリームを入力元とする DAT2XMLReader を構築します。
	 * @param in 
	 * @throws IOException
	 */
	public DAT2XMLReader(InputStream in, String charset) throws IOException {
		this(new InputStreamReader(in, charset));
	}
	
	/**
	 * 指定された入力ストリームを入力元とする DAT2XMLReader を構築します。
	 * @param in 
	 * @throws IOException
	 */
	public DAT2XMLReader(Reader in) throws IOException {
		super();
		this.in = new BufferedReader(in);
		// The header and the opening tag are queued before any line, so the first read returns
		// them.
		buffer.append("<?xml version=\"1.0\"?>\n");
		buffer.append("<thread>\n");
	}
	
	// ********************************************************************************
	// オペレーション
	
	/**
	 * 呼び出し前に読み込んだレス数を返す。
	 * @return
	 */
	public int getResponseCount() {
		// This counts the DAT lines read so far, including a line whose conversion threw.
		return responseCount;
	}
	
	/* (non-Javadoc)
	 * @see java.io.Reader#close()
	 */
	@Override
	public void close() throws IOException {
		in.close();
	}

	/* (non-Javadoc)
	 * @see java.io.Reader#read()
	 */
	@Override
	public int read() throws IOException {
		if(!fill()) return -1;
		int ch = buffer.charAt(0);
		buffer.delete(0, 1);
		return ch;
	}

	/* (non-Javadoc)
	 * @see java.io.Reader#read(char[], int, int)
	 */
	@Override
	public int read(char[] cbuf, int off, int len) throws IOException {
		// Each call returns at most what is buffered, usually one converted line, so short reads
		// are normal.
		if(!fill()) return -1;
		int length = Math.min(len, buffer.length());
		for(int i=0; i<length; i++) {
			cbuf[off + i] = buffer.charAt(i);
		}
		buffer.delete(0, length);
		return length;
	}
	
	/**
	 * このストリームでの DAT 形式から XML 形式に変換したデータのバッファリングをおこないます。
	 *
	 * @return データが読み出し可能な場合は {@code true} が、
	 * それ以外の場合は {@code false} を返します。(例えば EOF 通知済み)
	 */
	private boolean fill() throws IOException {
		if(buffer.length() != 0) return true;
		if(eof) return false;
		String line = in.readLine();
		if(line == null) {
			// eof is known to be false here, so the closing tag is appended exactly once; after it
			// drains, fill returns false.
			if(!eof) {
				buffer.append("</thread>");
				eof = true;
			}
			return true;
		} else {
			responseCount++;
			// A line that cannot be converted throws out of read, in the middle of the XML stream.
			DAT2XML.convert(line, buffer);
			return true;
		}
	}

}
