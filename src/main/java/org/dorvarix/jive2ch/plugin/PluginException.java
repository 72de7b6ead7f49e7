package org.dorvarix.jive2ch.plugin;

/**
 * プラグインの構築やインストールに失敗したことを表す例外です。
 */
public class PluginException extends Exception {

	/** serial version uid */
	private static final long serialVersionUID = 1L;

	/**
	 * @param msg 例外メッセージ
	 */
	public PluginException(String msg) {
		super(msg);
	}

	/**
	 * @param cause 原因となった例外
	 */
	public PluginException(Throwable cause) {
		super(cause);
	}

	/**
	 * @param msg 例外メッセージ
	 * @param cause 原因となった例外
	 */
	public PluginException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
