/*
 * Unchecked exception for a popup that was closed while it was being shown.
 */
package org.dorvarix.jive2ch.gui.popup;

/**
 * スレッドポップアップウィンドウ表示処理において、既に本オブジェクトが閉じられている場合にスローされる例外
 * です。
 *
 */
public class PopupDisposeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

}
