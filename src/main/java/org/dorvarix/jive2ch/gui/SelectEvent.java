package org.dorvarix.jive2ch.gui;

import java.util.EventObject;

/**
 * 項目が選択されたことを通知するイベントです。
 */
public class SelectEvent<T> extends EventObject {

	/** serial version uid */
	private static final long serialVersionUID = 1L;

	/** 選択された項目 */
	private final T item;

	/**
	 * 指定されたソースオブジェクトと選択項目でイベントを構築します。
	 *
	 * @param source イベントを送信するソースオブジェクト
	 * @param item 選択された項目
	 */
	public SelectEvent(Object source, T item) {
		super(source);
		this.item = item;
	}

	/**
	 * 選択された項目を返します。
	 *
	 * @return 選択された項目
	 */
	public T getItem() {
		return item;
	}

}
