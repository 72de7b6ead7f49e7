/*
 * Asks for a new favourites group name inside dir. OK is enabled only when the name would create a
 * new entry directly in that directory. Every edit of the text field runs verify, which tests the
 * name by creating a trial file and deleting it again. The text is copied into input only when the
 * dialog closes with OK, so getNewName returns null after a cancel or before closing.
 */
package org.dorvarix.jive2ch.gui.dialog;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.util.IO;

/**
 * お気に入りのグループ名を入力するダイアログボックスです。
 *
 */
public class FavouriteDialog extends J2Dialog {

	// ******************************************************************
	// クラス変数
	// ******************************************************************

	/** ロガーです。 */
	private static final Logger logger = Logger.getLogger(FavouriteDialog.class.getName());

	// ******************************************************************
	// フィールド
	// ******************************************************************

	/** ディレクトリ */
	private final File dir;

	/** 入力欄 */
	private final Text name;

	/** メッセージ */
	private final Label msg;

	/** OKボタン */
	private final Button ok;

	/** 入力名前 */
	private String input = null;

	// ******************************************************************
	// コンストラクタ
	// ******************************************************************

	/**
	 * インスタンスを構築します。
	 *
	 * @param parent 親コンポーネント
	 * @param dir ディレクトリ
	 */
	public FavouriteDialog(final J2Component parent, final File dir) {
		super(parent);
		this.dir = dir;

		// The directory is created up front so that verify's trial file can be created. A failure
		// is only logged, and verify then reports each name as not creatable.
		try {
			IO.mkdir(dir);
		} catch( final IOException ex ) {
			logger.log(Level.WARNING, "掲示板ディレクトリの作成に失敗しました: " + dir, ex);
		}

		this.setTitle("お気に入りグループ");

		final Composite panel = this.getMessagePane();
		final GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		panel.setLayout(layout);

		this.name = new Text(panel, SWT.SINGLE | SWT.BORDER);
		this.name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.msg = new Label(panel, SWT.NONE);
		this.msg.setText("名前を入力してください");
		this.msg.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.setOptions(Option.OK, Option.CANCEL);
		this.setDefaultOption(Option.OK);
		this.ok = this.getOptionButton(Option.OK);
		// OK starts disabled because the field starts empty, which is not a valid name.
		this.ok.setEnabled(false);

		this.name.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(final ModifyEvent e) {
				final String text = ((Text)e.widget).getText();
				FavouriteDialog.this.verify(text);
			}
		});

	}

	// ******************************************************************
	// 受信メソッド
	// ******************************************************************

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.gui.J2Dialog#onClose(java.lang.Object)
	 */
	@Override
	protected void onClose(final Object option) {
		// Only OK stores the name; any other way of closing leaves input null.
		if( option == Option.OK ) {
			this.input = this.name.getText();
		}
	}

	// ******************************************************************
	// パブリックメソッド
	// ******************************************************************

	/**
	 * 新しい名前を返します。
	 *
	 * @return 新しい名前
	 */
	public String getNewName() {
		return this.input;
	}

	/**
	 * 名前を検証します。
	 *
	 * @param text 入力テキスト
	 */
	private void verify(final String text) {
		final File dir = new File(this.dir, text);
		logger.finest(text + ": " + dir);
		try {
			if( text.length() == 0 ) {
				this.ok.setEnabled(false);
				this.msg.setText("名前を入力してください");
			} else if( !dir.getParentFile().equals(this.dir) ){
				this.ok.setEnabled(false);
				this.msg.setText("ディレクトリは指定出来ません");
			} else if( dir.exists() ) {
				this.ok.setEnabled(false);
				this.msg.setText("既に同じ名前のオブジェクトが存在します");
			} else if( dir.createNewFile() ) {
				this.ok.setEnabled(true);
				dir.delete();
				this.msg.setText("");
			} else {
				this.ok.setEnabled(false);
				this.msg.setText("ディレクトリを作成できません");
			}
		} catch( final IOException ex ) {
			this.ok.setEnabled(false);
			// The exception's own message, for example a rejected file name, is shown instead of a
			// fixed text.
			this.msg.setText(ex.getMessage());
		}
	}

}
