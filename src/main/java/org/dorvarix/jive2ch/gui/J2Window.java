package org.dorvarix.jive2ch.gui;

import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * 各種ダイアログやフレーム等の親ウィンドウを表現するクラス。
 *
 */
public class J2Window extends J2Component {

	/** シェル終了時にコンポーネントも終了するモード */
	private boolean defaultClose = true; // クローズボタンを押したときにclose()が呼ばれる

	/** 親コンポーネント */
	private Composite parent = null; // 親コンポーネント

	private static final Logger logger = Logger.getLogger(J2Window.class.getName());

	/**
	 * 指定されたウィンドウを表現するトップコンポーネントを構築する。
	 *
	 * @param display
	 *            このコンポーネントを表示するディスプレイ
	 * @param style
	 *            シェルスタイル
	 */
	public J2Window(Display display, int style) {
		// Each window owns a new shell, and this component fills it.
		this(new Shell(display, style), SWT.NONE);
	}

	/**
	 * 指定されたウィンドウを表現するトップコンポーネントを構築する。
	 *
	 * @param cmp
	 *            親コンポーネント
	 * @param style
	 *            シェルスタイル
	 */
	public J2Window(Composite cmp, int style) {
		// The parent's shell becomes the owner, and a null cmp gives a top-level shell. cmp is
		// kept for getAppFrame.
		this(new Shell(cmp != null ? cmp.getShell() : null, style), SWT.NONE);
		this.parent = cmp;
	}

	/**
	 * 指定されたウィンドウを表現するトップコンポーネントを構築する。
	 *
	 * @param shell
	 *            シェルウィンドウ
	 * @param style
	 *            スタイル
	 */
	protected J2Window(Shell shell, int style) {
		super(shell, style);

		shell.setLayout(newGridLayout());
		setLayoutData(new GridData(GridData.FILL_BOTH));

		shell.addShellListener(new ShellAdapter() {

			@Override
			public void shellClosed(ShellEvent e) {
				// When defaultClose is off, the native close request is vetoed. When it is on,
				// close() disposes the shell itself.
				if (isDefaultClose()) {
					close();
				}
				else {
					e.doit = false;
				}
			}

		});

	}

	/**
	 * 所属しているアプリケーションフレームを返す。
	 *
	 * @return アプリケーションフレーム
	 */
	@Override
	public Jive2chFrame getAppFrame() {
		// The frame is resolved in order: this window, then the component found from the parent,
		// then the inherited lookup.
		if (this instanceof Jive2chFrame) {
			return (Jive2chFrame) this;
		}
		else if (this.parent != null) {
			J2Component cmp = findParent(parent);
			if (cmp != null) {
				return cmp.getAppFrame();
			}
		}
		return super.getAppFrame();
	}

	/**
	 * Returns the title of this dialog window.
	 *
	 * @return the dialog title
	 */
	public String getTitle() {
		return getShell().getText();
	}

	/**
	 * ウィンドウタイトルを設定する。
	 *
	 * @param title
	 *            ウィンドウタイトル
	 */
	public void setTitle(String title) {
		String oldValue = getTitle();
		String newValue = title;
		getShell().setText(title);
		firePropertyChange("title", oldValue, newValue);
	}

	/**
	 * Returns icon of this window.
	 *
	 * @return the window icon, or <tt>null</tt> if there is no icon.
	 */
	public Image getIcon() {
		return getShell().getImage();
	}

	/**
	 * Specifies the icon image for this window.
	 *
	 * @param icon
	 *            the image
	 */
	public void setIcon(Image icon) {
		Image oldValue = getIcon();
		Image newValue = icon;
		getShell().setImage(icon);
		firePropertyChange("icon", oldValue, newValue);
	}

	/**
	 * Returns state of request from native system to close the window.
	 * <tt>true</tt> will be returned if {@link #close()} method will be
	 * called.
	 *
	 * @return <tt>true</tt> if default close enabled
	 */
	public boolean isDefaultClose() {
		return this.defaultClose;
	}

	/**
	 * Specifies how a request from native system to close the window is
	 * handled. If set to <tt>true</tt> then {@link #close()} will be called,
	 * otherwise the request is ignored.
	 *
	 * @param defaultClose
	 *            if <tt>true</tt> then it will close the window
	 */
	public void setDefaultClose(boolean defaultClose) {
		boolean oldValue = isDefaultClose();
		boolean newValue = defaultClose;
		this.defaultClose = defaultClose;
		firePropertyChange("defaultClose", oldValue, newValue);
	}

	public void open() {
		this.open(true);
	}

	public void open(boolean modal) {
		Shell shell = getShell();
		// Components are initialized before the shell becomes visible.
		internalInit();
		shell.open();
		if (!modal) {
			return;
		}
		// The loop runs until the shell is disposed. Runtime exceptions go to fatal and the loop
		// continues, so one failing handler does not end the window.
		while (!shell.isDisposed()) {
			try {
				if (!shell.getDisplay().readAndDispatch()) {
					shell.getDisplay().sleep();
				}
			}
			catch (RuntimeException ex) {
				fatal(ex);
			}
		}
	}

	/**
	 * クライアントからの要求によりウィンドウを閉じる。
	 */
	public void close() {

		// Repeated calls do nothing.
		if (isDisposed()) {
			return;
		}

		Shell shell = getShell();
		if (shell.isDisposed()) {
			logger.fine("dispose(): シェルは既に破棄されています");
			return;
		}

		// Components are destroyed while the shell still exists, and only then disposed.
		internalDestroy();

		logger.finer("ウィンドウを閉じています");

		internalDispose();
		shell.dispose();

	}

	/**
	 * このウィンドウをデフォルトディスプレイの中央に移動する。
	 */
	public void moveCenterOfDisplay() {
		Shell shell = getShell();
		Display display = shell.getDisplay();
		// Display bounds of width 1920 and a shell width of 400 give x = 760.
		int x = (display.getBounds().width - shell.getSize().x) / 2;
		int y = (display.getBounds().height - shell.getSize().y) / 2;
		shell.setLocation(x, y);
	}

}
