package org.dorvarix.jive2ch.gui.dialog;

import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.J2Dialog;

/**
 * オプション設定画面を表示します。
 */
@Deprecated
public class OptionDialog extends J2Dialog {

	/**
	 * インスタンスを構築します。
	 *
	 * @param parent ウィンドウの親コンポーネント
	 */
	public OptionDialog(J2Component parent) {
		// This class adds no content; both constructors only pass through to J2Dialog.
		super(parent);
	}

	/**
	 * インスタンスを構築します。
	 *
	 * @param parent ウィンドウの親コンポーネント
	 * @param style 描画スタイル
	 */
	public OptionDialog(J2Component parent, int style) {
		super(parent, style);
	}

}
