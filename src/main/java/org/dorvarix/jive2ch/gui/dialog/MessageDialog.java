/*
 * Shows an error-style modal dialog with a bold message, a detail toggle and a read-only detail
 * text area that starts collapsed. setMessage, setDescription and setStackTrace fill in the
 * content; a null message hides the message label, and a null description hides the toggle.
 * Clicking the toggle flips the detail area and repacks the shell to its new height. Both
 * constructors call initialize, one with a parent composite and one on the default Display, and
 * open beeps before showing the dialog.
 */
package org.dorvarix.jive2ch.gui.dialog;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Dialog;

/**
 * メッセージを表示するシンプルなダイアログボックスです。
 *
 */
public class MessageDialog extends J2Dialog {

	/** メッセージ表示部分の横幅です。 */
	private static final int MESSAGE_WIDTH = 320;

	// ******************************************************************
	// フィールド
	// ******************************************************************

	/** メッセージ */
	private Label message = null;

	/** 詳細表示トグル */
	private Label show = null;

	/** 詳細 */
	private Text desc = null;

	// ******************************************************************
	// コンストラクタ
	// ******************************************************************

	/**
	 * インスタンスを構築します。
	 */
	public MessageDialog() {
		// With no parent the dialog is built on the default Display.
		super(Display.getDefault(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		this.initialize();
	}

	/**
	 * インスタンスを構築します。
	 *
	 * @param parent 親コンポーネント
	 */
	public MessageDialog(final Composite parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		this.initialize();
	}

	/**
	 * インスタンスを初期化します。
	 */
	private void initialize() {

		final Composite panel = this.getMessagePane();
		final GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.marginTop = 5;
		panel.setLayout(layout);

		// 上部のラベル (メッセージ)
		this.message = new Label(panel, SWT.BORDER);
		this.message.setFont(GUI.deriveStyle(this.message.getFont(), SWT.BOLD));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Both the width hint and the minimum width are 320, so a short message cannot narrow the
		// dialog.
		gd.widthHint = MESSAGE_WIDTH;
		gd.minimumWidth = MESSAGE_WIDTH;
		this.message.setLayoutData(gd);

		// 詳細表示トグル
		this.show = new Label(panel, SWT.NONE);
		this.show.setToolTipText("詳細");
		gd = new GridData();
		gd.horizontalAlignment = SWT.RIGHT;
		this.show.setLayoutData(gd);

		// 詳細表示テキストエリア
		this.desc = new Text(panel, SWT.MULTI | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		this.desc.setFont(GUI.deriveFontSize(this.desc, 0.98f));
		this.desc.setTabs(2);
		this.desc.setEditable(false);
		// The shared key listener is attached so the read-only area gets the application's common
		// key handling.
		this.desc.addKeyListener(GUI.DEFAULT_KEY_LISTENER);
		gd = new GridData(GridData.FILL_BOTH);
		gd.widthHint = MESSAGE_WIDTH;
		this.desc.setLayoutData(gd);

		this.show.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(final MouseEvent e) {
				// The toggle decides from the detail area's current visibility, so each click
				// reverses the last state.
				MessageDialog.this.setDescriptionVisible(!MessageDialog.this.desc.isVisible());
			}
		});

		this.setOptionIcon(GUI.ICON_ERROR_DIALOG);
		this.setOptions(Option.OK);
		this.setDefaultOption(Option.OK);

		// Starts with the message hidden, no description, the toggle hidden and the details
		// collapsed.
		this.setMessage(null);
		this.setDescription(null);
		this.setDescriptionVisible(false);

	}

	// ******************************************************************
	// パブリックメソッド
	// ******************************************************************

	/**
	 * メッセージを設定します。
	 *
	 * @param message 設定するメッセージ
	 */
	public void setMessage(final String message) {
		if( !this.message.isDisposed() ) {
			if( message == null ) {
				// With a null message the text is a single space, the height hint is 0 and the
				// label is hidden. An invisible control still takes up space in a GridLayout, so
				// the zero height hint keeps the empty label from leaving a blank band.
				this.message.setText(" ");
				final GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				gd.heightHint = 0;
				this.message.setLayoutData(gd);
				this.message.setVisible(false);
			} else {
				this.message.setText(message);
				final GridData gd = new GridData(GridData.FILL_HORIZONTAL);
				// SWT.DEFAULT restores the label's natural height.
				gd.heightHint = SWT.DEFAULT;
				this.message.setLayoutData(gd);
				this.message.setVisible(true);
			}
		}
	}

	/**
	 * 詳細メッセージを設定します。
	 *
	 * @param desc 詳細メッセージ
	 */
	public void setDescription(final String desc) {
		// A null description also hides the toggle so an empty area cannot be expanded; the area's
		// own visibility is left as it was.
		if( desc != null ) {
			this.desc.setText(desc);
			this.show.setVisible(true);
		} else {
			this.desc.setText("");
			this.show.setVisible(false);
		}
	}

	/**
	 * スタックトレースを設定します。
	 *
	 * @param ex 例外
	 */
	public void setStackTrace(final Throwable ex) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		// printStackTrace writes the full trace, including causes, into the writer; the flush
		// makes sure it is all in the StringWriter before it is read.
		ex.printStackTrace(pw);
		pw.flush();
		this.setDescription(sw.toString());
	}

	/**
	 * 詳細メッセージの表示状態を設定します。
	 *
	 * @param visible 表示される場合は true
	 */
	public void setDescriptionVisible(final boolean visible) {
		this.desc.setVisible(visible);
		// Edits the GridData set in initialize in place, so the new height hint takes effect at
		// the pack below.
		final GridData gd = (GridData)this.desc.getLayoutData();
		if( visible ) {
			// Expanded details get 120 pixels. Collapsing sets 0 because a hidden Text would
			// otherwise keep its space.
			gd.heightHint = 120;
			this.show.setImage(GUI.ICON_NODE_COLLAPSE);
		} else {
			gd.heightHint = 0;
			this.show.setImage(GUI.ICON_NODE_EXPAND);
		}
		// pack resizes the shell to its new preferred size, growing or shrinking with the detail
		// area.
		this.getShell().pack();
	}

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.gui.J2Dialog#open()
	 */
	@Override
	public void open() {
		// The beep sounds before the dialog appears.
		this.getDisplay().beep();
		super.open();
	}

}
