/*
 * Shows a ThreadBrowser in a modal, resizable dialog with a single OK button. Callers fill it with
 * HTML through setText, or use the public browser field directly.
 */
package org.dorvarix.jive2ch.gui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.gui.ThreadBrowser;

/**
 * ブラウザを埋め込んだダイアログボックスです。
 *
 */
public class BrowserDialog extends J2Dialog {

	// ******************************************************************
	// フィールド
	// ******************************************************************

	/** ブラウザ */
	public final ThreadBrowser browser;

	// ******************************************************************
	// コンストラクタ
	// ******************************************************************

	/**
	 * インスタンスを構築します。
	 *
	 * @param parent 親コンポーネント
	 */
	public BrowserDialog(final J2Component parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);

		final Composite panel = this.getMessagePane();
		final GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginTop = 5;
		panel.setLayout(layout);

		// The field is public so callers can drive the ThreadBrowser beyond setText; the hints
		// give it a 500 by 300 preferred size.
		this.browser = new ThreadBrowser(panel, SWT.NONE);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = 500;
		gd.heightHint = 300;
		this.browser.getBrowser().setLayoutData(gd);

		this.setOptionIcon(null);
		this.setOptions(Option.OK);
		this.setDefaultOption(Option.OK);
	}

	// ******************************************************************
	// パブリックメソッド
	// ******************************************************************

	/**
	 * ブラウザに本文を設定します。
	 *
	 * @param html HTML
	 */
	public void setText(final String html) {
		// Replaces the whole page with the given HTML string instead of loading a URL.
		this.browser.getBrowser().setText(html);
	}

}
