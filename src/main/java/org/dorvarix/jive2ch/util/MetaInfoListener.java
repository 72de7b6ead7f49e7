package org.dorvarix.jive2ch.util;

/**
 * メタ情報のイベントリスナです。
 */
public interface MetaInfoListener {
	
	/**
	 * 設定の修正がコミットされたことを示すイベントを処理します。
	 * @param e イベント
	 */
	void metaInfoCommitted(MetaInfoEvent e);

}
