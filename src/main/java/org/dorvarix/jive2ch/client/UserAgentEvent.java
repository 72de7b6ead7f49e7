package org.dorvarix.jive2ch.client;

import java.util.EventObject;

/**
 * ユーザ・エージェント通信イベントです。
 * ファイルの取得や投稿などの通信イベントを表します。
 * このイベントは {@link UserAgentListener} インタフェースで配布されます。
 *
 */
public class UserAgentEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * イベントを構築します。
	 * @param source イベント発生源
	 */
	UserAgentEvent(UserAgent source) {
		super(source);
	}

	/**
	 * イベント発生源の UserAgent を取得します。
	 * @return UserAgent
	 */
	public UserAgent getUserAgent() {
		// This cast always succeeds because the only constructor takes a UserAgent.
		return (UserAgent)getSource();
	}

}
