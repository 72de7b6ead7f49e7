package org.dorvarix.jive2ch.client;

import java.util.EventListener;

/**
 * ユーザ・エージェント通信イベントリスナインタフェースです。
 * ファイルの取得や投稿などの通信イベントを受け取ります。
 * このインタフェースにより受け取られるイベント {@link UserAgentEvent} を参照して下さい。
 *
 */
public interface UserAgentListener extends EventListener {

	/**
	 * 通信イベントを受け取ります。
	 * @param e ユーザ・エージェントイベント
	 */
	public void connecting(UserAgentEvent e);

}
