package org.dorvarix.jive2ch.util;

/**
 * スレッドフィルタです。
 * 
 */
public interface ThreadFilter {

	/**
	 * このフィルタを通過する場合に <code>true</code> を返します。
	 * 
	 * @param thread スレッドオブジェクト
	 * @return フィルタ判定結果
	 */
	boolean accept(org.dorvarix.jive2ch.Thread thread);
	
	/** すべて不許可とします。 */
	public static ThreadFilter DENY_ALL = new ThreadFilter() {
		// Rejects every thread; one shared instance without state serves all callers.
		@Override
		public boolean accept(org.dorvarix.jive2ch.Thread thread) { return false; }
	};
	
}
