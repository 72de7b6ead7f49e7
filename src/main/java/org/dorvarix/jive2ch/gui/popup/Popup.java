/*
 * Declares the popup window: a J2Window that stays above other windows and can be resized.
 */
package org.dorvarix.jive2ch.gui.popup;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.dorvarix.jive2ch.gui.J2Window;

/**
 * ポップアップウィンドウを実装するクラスです。
 *
 */
public class Popup extends J2Window {

	/**
	 * このオブジェクトを構築します。
	 * @param parent 親ウィンドウ
	 */
	public Popup(Composite parent) {
		super(parent, SWT.ON_TOP | SWT.RESIZE);
	}

}
