package org.dorvarix.jive2ch.gui;

import java.util.EventListener;

/**
 * 選択イベントの通知を受け取るリスナのインターフェースです。
 */
public interface SelectListener<T> extends EventListener {
	
	/**
	 * 選択項目が変化した時に呼び出されます。
	 * 
	 * @param event イベント
	 */
	public void itemSelected(SelectEvent<T> event);

}
