package org.dorvarix.jive2ch.util;

/**
 * プログレス表示するためのインターフェイスです。
 * 
 */
public interface ProgressListener {

	/**
	 * 何も行わない{@link ProgressListener}です。
	 */
	public static final ProgressListener NOOP = new ProgressListener() {
		// Stateless, so this one instance can serve any source that needs a listener but has
		// nothing to report.
		@Override
		public void setProgress(long progress) {
			// do nothing
		}

		@Override
		public void setMaximum(long maximum) {
			// do nothing
		}
	};

	// ===================================================== Public Methods

	/**
	 * 進捗を指定されます。
	 * 
	 * @param progress 進捗
	 */
	public void setProgress(long progress);

	/**
	 * 進捗の最大値を指定します。
	 * 
	 * @param maximum 進捗数
	 */
	public void setMaximum(long maximum);

}
