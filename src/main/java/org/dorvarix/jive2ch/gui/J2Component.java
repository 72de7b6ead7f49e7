package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.dorvarix.jive2ch.Jive2ch;
import org.dorvarix.jive2ch.gui.dialog.MessageDialog;

/**
 * Jive2ch の拡張された SWT コンポーネント項目のスーパークラスです。
 * 
 */
public class J2Component extends Composite {

	/** ロガーインスタンス **/
	private static final Logger logger = Logger.getLogger(J2Component.class.getName());

	/** アプリケーション インスタンス **/
	public final Jive2ch app;

	/** 子供の親子関係 **/
	private final List<J2Component> child = new ArrayList<J2Component>();

	/** リスナーリスト **/
	private final PropertyChangeSupport listener = new PropertyChangeSupport(this);

	/**
	 * SWT コンポーネントを作成します。
	 * @param shell 親シェル
	 * @param style スタイルコード
	 */
	protected J2Component(Shell shell, int style) {
		this((Composite)shell, style);
	}

	/**
	 * SWT コンポーネントを作成します。
	 * @param cmp 親コンポーネント
	 * @param style スタイルコード
	 */
	protected J2Component(Composite cmp, int style) {
		super(cmp, style);

		// 親子関係を設定
		final J2Component parent = findParent(cmp);
		if( parent != null ) {
			parent.child.add(this);
			this.addDisposeListener(new DisposeListener() {
				@Override
				public void widgetDisposed(DisposeEvent e) {
					parent.child.remove(J2Component.this);
				}
			});
		}

		// アプリケーションインスタンス
		this.app = Jive2ch.getDefault();

		this.setLayout(newGridLayout());
	}

	/**
	 * 親の J2Component コンポーネントを取得します。
	 * 
	 * @param parent 親コンポーネント
	 * @return 親コンポーネントが存在する場合は親となる Jive2chComponent コンポーネントが返ります。
	 */
	static J2Component findParent(Composite parent) {
		// The walk starts at the given composite itself, so callers pass the parent rather than
		// this.
		for( Composite mover = parent; mover != null; mover = mover.getParent() ) {
			if( mover instanceof J2Component ) {
				logger.finest("サブコンポーネント: "+parent.getClass().getSimpleName()+": "+mover.getClass().getSimpleName());
				return (J2Component)mover;
			}
		}
		logger.finest("トップレベルコンポーネント: "+parent.getClass().getSimpleName());
		return null;
	}

	/**
	 * このコンポーネントを初期化します。
	 */
	public void init() {
	}

	/**
	 * このコンポーネントを破棄します。
	 */
	public void destroy() {
	}

	/**
	 * このコンポーネントとそのすべての子を初期化します。
	 */
	void internalInit() {
		logger.finest("init(): "+this.getClass().getName());
		init();
		// Pre-order: the parent is initialised before its children.
		for( J2Component cmp: this.child ) cmp.internalInit();
	}

	/**
	 * このコンポーネントとそのすべての子を破棄します。
	 */
	void internalDestroy() {
		// Children are destroyed before their parent, the reverse of init. destroy must not
		// dispose a child: the dispose listener would then remove it from this list during
		// iteration, and ArrayList rejects that with ConcurrentModificationException.
		for( J2Component cmp: this.child ) cmp.internalDestroy();
		logger.finest("destroy(): "+this.getClass().getName());
		this.destroy();
	}

	/**
	 * コンポーネントを破棄します。
	 */
	void internalDispose() {
		// Checking isDisposed lets this be called more than once.
		if( !this.isDisposed() ) {
			logger.finest("dispose(): "+this.getClass().getName());
			this.dispose();
		}
	}

	/**
	 * プロパティ変更リスナーを登録します。
	 * 
	 * @param l プロパティ変更リスナー
	 */
	public void addPropertyChangeListener(PropertyChangeListener l) {
		this.listener.addPropertyChangeListener(l);
	}

	/**
	 * プロパティ変更リスナーの登録を解除します。
	 * 
	 * @param l プロパティ変更リスナー
	 */
	public void removePropertyChangeListener(PropertyChangeListener l) {
		this.listener.removePropertyChangeListener(l);
	}

	/**
	 * プロパティ変更イベントを発生させます。
	 * 
	 * @param e イベントオブジェクト
	 */
	protected void firePropertyChange(PropertyChangeEvent e) {
		this.listener.firePropertyChange(e);
	}

	/**
	 * プロパティ変更イベントを発生させます。
	 * @param propertyName プロパティ名
	 * @param oldValue 変更前の値
	 * @param newValue 変更後の値
	 */
	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		// The level check avoids building the message when FINEST logging is off.
		if( logger.isLoggable(Level.FINEST) ) logger.finest(propertyName+": "+oldValue+" -> "+newValue);
		// PropertyChangeSupport sends nothing when the old and new values are equal and non-null.
		this.listener.firePropertyChange(propertyName, oldValue, newValue);
	}

	/**
	 * アプリケーションフレームを取得します。
	 * @return アプリケーションフレーム
	 */
	public Jive2chFrame getAppFrame() {
		J2Component parent = findParent(getParent());
		if( parent != null ) return parent.getAppFrame();
		// The recursion ends at the top-level component, which must be a Jive2chFrame. With
		// assertions off, the cast below throws ClassCastException instead.
		assert( this instanceof Jive2chFrame ) : "トップレベルが J2AppFrame ではありません: "+this.getClass().getSimpleName();
		return (Jive2chFrame)this;
	}

	/**
	 * GridLayout インスタンスを生成します。
	 * @return GridLayout インスタンス
	 */
	public static GridLayout newGridLayout() {
		// One column, with zero margins and zero spacing.
		return newGridLayout(1, 0, 0, false);
	}

	/**
	 * GridLayout インスタンスを生成します。
	 * 
	 * @param cols カラム数
	 * @return GridLayout インスタンス
	 */
	public static GridLayout newGridLayout(int cols) {
		return newGridLayout(cols, 0, 0, false);
	}

	/**
	 * GridLayout インスタンスを生成します。
	 * 
	 * @param cols カラム数
	 * @param top マージン(上)
	 * @param left マージン(左)
	 * @param bottom マージン(下)
	 * @param right マージン(右)
	 * @param equalWidth 等幅にする場合は true
	 * @return GridLayout インスタンス
	 */
	public static GridLayout newGridLayout(int cols, int top, int left, int bottom, int right, boolean equalWidth) {
		GridLayout layout = new GridLayout();
		layout.marginTop = top;
		layout.marginBottom = bottom;
		layout.marginLeft = left;
		layout.marginRight = right;
		// GridLayout adds marginWidth and marginHeight to the per-side margins, so they are zeroed
		// to leave only top, left, bottom and right.
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		layout.makeColumnsEqualWidth = equalWidth;
		layout.numColumns = cols;
		return layout;
	}

	/**
	 * GridLayout インスタンスを生成します。
	 * 
	 * @param cols カラム数
	 * @param width 幅マージン
	 * @param height 高さマージン
	 * @param equalWidth 等幅にする場合は true
	 * @return GridLayout インスタンス
	 */
	public static GridLayout newGridLayout(int cols, int width, int height, boolean equalWidth) {
		GridLayout layout = new GridLayout();
		layout.marginTop = height;
		layout.marginBottom = height;
		layout.marginLeft = width;
		layout.marginRight = width;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		// One width value serves as both side margin and horizontal spacing. For example, (2, 5,
		// 3, false) gives 5 pixels left, right and between columns, and 3 pixels top, bottom and
		// between rows.
		layout.horizontalSpacing = width;
		layout.verticalSpacing = height;
		layout.makeColumnsEqualWidth = equalWidth;
		layout.numColumns = cols;
		return layout;
	}

	/**
	 * メッセージボックスを表示します。
	 * @param message メッセージ
	 */
	public static void messageBox(String message) {
		messageBox(message, "メッセージ");
	}

	/**
	 * メッセージボックスを表示します。
	 * 
	 * @param message メッセージ
	 * @param title タイトル
	 */
	public static void messageBox(String message, String title) {
		messageBox(message, title, null);
	}

	/**
	 * メッセージボックスを表示します。
	 * 
	 * @param message メッセージ
	 * @param title タイトル
	 * @param desc 詳細説明
	 */
	public static void messageBox(String message, String title, String desc) {
		Display display = Display.getDefault();

		// Dialogs are parented to GUI.getSystemComponent, not the caller, so these static methods
		// work without an instance.
		MessageDialog dialog = new MessageDialog(GUI.getSystemComponent());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setOptionIcon(display.getSystemImage(SWT.ICON_INFORMATION));
		// Only null hides the description here; an empty string is shown. confirm with a
		// description treats empty as absent too.
		if( desc == null ) {
			dialog.setDescriptionVisible(false);
		} else {
			dialog.setDescription(desc);
			dialog.setDescriptionVisible(true);
		}
		dialog.open();
	}

	/**
	 * 確認ダイアログを表示します。
	 * 
	 * @param message メッセージ
	 * @param title タイトル
	 * @return "OK" が選択された場合 true, それ以外の場合は false が返ります。
	 */
	public static boolean confirm(String message, String title) {
		Display display = Display.getDefault();

		MessageDialog dialog = new MessageDialog(GUI.getSystemComponent());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setOptionIcon(display.getSystemImage(SWT.ICON_QUESTION));
		dialog.setDescriptionVisible(false);
		dialog.setOptions(J2Dialog.Option.OK, J2Dialog.Option.CANCEL);
		dialog.setDefaultOption(J2Dialog.Option.OK);
		dialog.open();

		// Any result other than OK, including closing without a choice, yields false.
		return dialog.getSelectedOption() == J2Dialog.Option.OK;
	}

	/**
	 * 確認ダイアログを表示します。
	 * 
	 * @param message メッセージ
	 * @param title タイトル
	 * @param desc 詳細説明
	 * @return "OK" が選択された場合 true, それ以外の場合は false が返ります。
	 */
	public static boolean confirm(String message, String title, String desc) {
		Display display = Display.getDefault();

		MessageDialog dialog = new MessageDialog(GUI.getSystemComponent());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setOptionIcon(display.getSystemImage(SWT.ICON_QUESTION));
		if( desc == null || desc.length() == 0 ) {
			dialog.setDescriptionVisible(false);
		} else {
			dialog.setDescription(desc);
			dialog.setDescriptionVisible(true);
		}
		dialog.setOptions(J2Dialog.Option.OK, J2Dialog.Option.CANCEL);
		dialog.setDefaultOption(J2Dialog.Option.OK);
		dialog.open();

		return dialog.getSelectedOption() == J2Dialog.Option.OK;
	}

	/**
	 * エラーを表示します。
	 * 
	 * @param msg エラーメッセージ
	 */
	public static void error(String msg){
		error(msg, null);
	}

	/**
	 * エラーを表示します。
	 * 
	 * @param msg エラーメッセージ
	 * @param ex 例外
	 */
	public static void error(String msg, Throwable ex) {
		// The stack trace goes to standard error as well as to the dialog.
		if( ex != null ) ex.printStackTrace();

		MessageDialog dialog = new MessageDialog(GUI.getSystemComponent());
		dialog.setTitle("エラー");
		dialog.setMessage(msg);
		if( ex != null ) dialog.setStackTrace(ex);
		dialog.open();
	}

	/**
	 * エラーを表示します。
	 * 
	 * @param ex 例外
	 */
	public static void fatal(Throwable ex) {
		// ex must not be null; it is dereferenced at once.
		ex.printStackTrace();

		MessageDialog dialog = new MessageDialog(GUI.getSystemComponent());
		dialog.setTitle("Fatal Error");
		dialog.setOptionIcon(GUI.ICON_FATAL_DIALOG);
		dialog.setStackTrace(ex);
		dialog.setDescriptionVisible(true);
		dialog.open();
	}

}
