package org.dorvarix.jive2ch.gui;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 選択イベントのディスパッチをサポートするクラスです。
 */
public class SelectSupport<T> implements Serializable {

	/** serial version uid */
	private static final long serialVersionUID = 1L;
	
	/** イベントを発行するソースオブジェクト */
	private final Object source;
	
	/** listener */
	private final List<SelectListener<T>> listener = new ArrayList<SelectListener<T>>();

	/**
	 * 指定されたソースオブジェクトを持つ新しいインスタンスを構築します。
	 * 
	 * @param source イベントを送信するソースオブジェクト
	 */
	public SelectSupport(Object source) {
		this.source = source;
		return;
	}
	
	/**
	 * 選択の通知を受け取るリスナを登録します。
	 * 
	 * @param l 登録するリスナ
	 */
	public void addSelectionListener(SelectListener<T> l) {
		this.listener.add(l);
		return;
	}
	
	/**
	 * 選択の通知を受け取るリスナの登録を解除します。
	 * 
	 * @param l 登録を解除するリスナ
	 */
	public void removeSelectionListener(SelectListener<T> l) {
		this.listener.remove(l);
		return;
	}
	
	/**
	 * 指定された項目で選択イベントを通知します。
	 * 
	 * @param item 選択された項目
	 */
	public void fireSelection(T item) {
		SelectEvent<T> e = new SelectEvent<T>(source, item);
		// Every listener receives the same event object, in registration order. A listener added
		// twice is called twice. A copy is walked, so a listener may add or remove listeners.
		for ( SelectListener<T> l : new ArrayList<SelectListener<T>>(this.listener) ) {
			l.itemSelected(e);
		}
		return;
	}

}
