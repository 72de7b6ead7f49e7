package org.dorvarix.jive2ch.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * プログレス表示のためのサポートクラスです。
 * 
 */
public class ProgressSupport {

	/** プログレスリスナーリスト */
	private final List<ProgressListener> listener;

	// ===================================================== Constructor
	/**
	 * インスタンスを生成します。
	 * 
	 * @param source ソース
	 */
	public ProgressSupport(Object source) {
		this.listener = new ArrayList<ProgressListener>();
	}

	// ===================================================== Public Methods
	/**
	 * リスナーを追加します。
	 * 
	 * @param l プログレスリスナー
	 */
	public void addProgressListener(ProgressListener l) {
		// Duplicates are allowed; each registration receives every event.
		listener.add(l);
	}
	
	/**
	 * リスナーを削除します。
	 * 
	 * @param l プログレスリスナー
	 */
	public void removeProgressListener(ProgressListener l) {
		// Matches by identity and removes only the first registration.
		for (int i = 0; i < listener.size(); i++) {
			if (listener.get(i) == l) {
				listener.remove(i);
				return;
			}
		}
	}
	
	/**
	 * リスナーの進捗 setProgress イベントを発火します。
	 * 
	 * @param value 進捗
	 */
	public void fireSetProgress(long value) {
		// A listener that adds or removes listeners during a fire makes the ArrayList iterator
		// throw ConcurrentModificationException.
		for (ProgressListener l : listener) {
			l.setProgress(value);
		}
	}

	/**
	 * 進捗の最大値を指定します。リスナーへ setMaximum イベントが発火されます。
	 * 
	 * @param value 進捗
	 */
	public void fireSetMaximum(long value) {
		for (ProgressListener l : listener) {
			l.setMaximum(value);
		}
	}

	/**
	 * InputStream を拡張し、読み込み済みデータ量を通知します。
	 * 
	 * @param in 割り込み入力ストリーム
	 * @param max 最大値
	 * @param cur 初期値
	 * @return 読み込み済みデータ量を通知するストリーム
	 */
	public InputStream wrap(InputStream in, long max, long cur) {
		return new IS(in, max, cur);
	}

	// ===================================================== Inner Class
	/**
	 * プログレス監視用ストリームです。
	 * 
	 */
	private class IS extends FilterInputStream {

		/** 読み込み済み件数 */
		private long current = 0;

		/**
		 * インスタンスを生成します。
		 * 
		 * @param in 入力ストリーム
		 * @param max 最大値
		 * @param current 初期値
		 */
		public IS(InputStream in, long max, long current) {
			super(in);
			// Maximum is sent before progress so scaling listeners measure progress against the
			// new maximum.
			fireSetMaximum(max);
			fireSetProgress(current);
			this.current = current;
		}

		@Override
		public int read() throws IOException {
			// A byte is counted once it has been read; the end of the stream adds nothing.
			int ch = super.read();
			if (ch >= 0) {
				current += 1L;
			}
			ProgressSupport.this.fireSetProgress(current);
			return ch;
		}

		@Override
		public int read(byte[] b) throws IOException {
			// Routed through the three-argument read, where the bytes are counted.
			return this.read(b, 0, b.length);
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			int length = super.read(b, off, len);
			// End of stream (-1) adds nothing, but progress is still fired.
			if (length > 0) {
				current += length;
			}
			ProgressSupport.this.fireSetProgress(current);
			return length;
		}

	}

}
