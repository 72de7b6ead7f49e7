package org.dorvarix.jive2ch.worker;

/**
 * バックグラウンド処理が中断されたことを表す例外です.
 */
public class AbortException extends RuntimeException {

	// [instance members] ======================================================

	/**
	 * 直列化ID.
	 */
	private static final long serialVersionUID = 1L;

}
