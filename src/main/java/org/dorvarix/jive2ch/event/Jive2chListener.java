package org.dorvarix.jive2ch.event;

import java.util.EventListener;

/**
 * Jive2ch イベントリスナです。
 *
 */
public interface Jive2chListener extends EventListener {

	/**
	 * 板が選択された事を通知します。
	 * @param e イベント
	 */
	void boardSelected(Jive2chEvent e);

	/**
	 * スレッドが選択された事を通知します。
	 * @param e イベント
	 */
	void threadSelected(Jive2chEvent e);

	/**
	 * 汎用 URL が選択された事を通知します。
	 * @param e イベント
	 */
	void generalURLSelected(Jive2chEvent e);

}
