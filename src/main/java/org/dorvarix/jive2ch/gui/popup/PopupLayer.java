/*
 * Manages a chain of popup layers: a root layer wraps an existing control, and each child layer is
 * scheduled with a hotspot on its parent. scheduleOpen closes any earlier child, links the new
 * layer as the parent's only child, and after a delay opens a Popup on the UI thread, where
 * listeners supply the control to show. Moving the pointer outside the hotspot, or leaving a
 * childless layer's control, closes layers; closing recurses through descendants, unlinks from the
 * parent and returns focus to the parent's control. Meta-key state is tracked in one static flag
 * fed by key and mouse events from every layer's control.
 */
package org.dorvarix.jive2ch.gui.popup;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.gui.GUI;

/**
 * ポップアップ表示を制御するクラスです。
 *
 */
class PopupLayer extends MouseTrackAdapter
                                implements MouseMoveListener, KeyListener {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(PopupLayer.class.getName());

	/** メタキーが押下されているかどうかのフラグ */
	private static boolean metaKeyPressed = false;

	/** プライベートフィールド */
	private final String name;
	/**
	 * Null only for the root layer; every other layer requires a parent.
	 */
	private final PopupLayer parent;
	private Popup popup = null;
	private Control control = null;
	/**
	 * At most one child per layer, and hotspot is set together with it, so a non-null hotspot
	 * implies a child.
	 */
	private PopupLayer child = null;
	private Rectangle hotspot = null;
	/**
	 * Pending open; cleared when open runs or when close cancels it.
	 */
	private GUI.SWTTimerTask timerTask = null;
	/**
	 * Set by close so that a scheduled open that still fires does nothing.
	 */
	private boolean closed = false;
	private final List<Listener> listener = new ArrayList<Listener>();

	/**
	 * このオブジェクトを構築します。
	 * 本コンストラクタはトップレベルのポップアップを構築します。
	 * @param control 親コントロール
	 */
	public PopupLayer(Control control) {
		// The root takes its control's mouse and key events immediately, while a child gets its
		// control only when it opens.
		this.parent = null;
		this.control = control;
		this.name = "root";
		this.setEventListener(control);
	}

	/**
	 * このオブジェクトを構築します。
	 * 本コンストラクタはすでに構築されている親レイヤーを元に子レイヤーを構築します。
	 * @param parent 親レイヤー
	 * @param name レイヤー名
	 */
	public PopupLayer(PopupLayer parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	/**
	 * スケジュールしたポップアップを実行します。
	 * 本メソッドは指定されたホットスポットから指定時間経過後にポップアップを表示するようスケジュール
	 * します。
	 *
	 * @param interval ポップアップ実行までの待機時間
	 * @param hotspot ホットスポット
	 */
	public void scheduleOpen(long interval, Rectangle hotspot) {
		assert (this.parent != null) : "ルートのレイヤーはオープンできません";
		logger.finest("scheduleOpen(" + interval + "," + hotspot + ")");

		// A sibling still waiting on its timer only has its closed flag set here, because close
		// returns before unlinking when no popup exists; its pending open then sees the flag and
		// stops.
		if(this.parent.child != null) {
			this.parent.child.close();
		}
		this.parent.setChild(hotspot, this);
		// Logs the chain from root down: the first loop counts the depth, the second walks upward
		// with falling indexes, so a layer two below root prints [2] itself, [1] its parent, [0]
		// root.
		if(logger.isLoggable(Level.FINEST)) {
			int count = 0;
			for(PopupLayer mover = this; mover != null; mover = mover.getParent()) count++;
			for(PopupLayer mover = this; mover != null; mover = mover.getParent()) {
				count--;
				logger.finest("PopupLayer[" + count + "] " + mover);
			}
		}

		// The task calls open, and a PopupDisposeException from it is logged at FINER rather than
		// propagated.
		this.timerTask = new GUI.SWTTimerTask(){
			public void asyncExec() {
				try {
					PopupLayer.this.open();
				} catch(PopupDisposeException ex) {
					logger.finer("ポップアップ表示中にクローズされました");
				}
			}
		};
		GUI.schedule(this.timerTask, interval);
	}

	/**
	 * 実際のポップアップの表示処理を実行します。
	 */
	private void open() {
		assert GUI.isEventDispatchThread();
		// The task is cleared first so that a later close does not cancel a task that has already
		// run.
		this.timerTask = null;
		if(this.closed) {
			logger.finer("レイヤーは既にクローズされています");
			return;
		}
		this.popup = new Popup(this.parent.popup);
		// Listeners may store a control through Event.setControl, which writes this layer's own
		// field, so the read afterwards sees the last value set; without one a plain label is
		// shown instead.
		Event e = new Event();
		for(Listener l : this.listener) l.popupOpening(e);
		this.control = e.getControl();
		if(this.control != null) {
			// The shown control gets this layer's listeners, so pointer moves over it drive this
			// layer's own child.
			this.setEventListener(this.control);
		} else {
			Label label = new Label(this.popup, SWT.NONE);
			label.setText("control not specified");
			this.control = label;
		}
		this.popup.open();
	}

	/**
	 * ポップアップを閉じます。
	 */
	public void close() {
		assert GUI.isEventDispatchThread();
		assert (this.parent != null) : "ルートのレイヤーはクローズできません";
		// The flag is set before the early return so that a layer whose popup was never created
		// still blocks its pending open.
		this.closed = true;
		if(this.popup == null || this.popup.isDisposed()) return;
		// Descendants are closed first, depth-first. The listeners hear of the close while the
		// popup and its control still stand.
		if(this.child != null) this.child.close();
		Event e = new Event();
		for(Listener l : this.listener) l.popupClosing(e);
		if( this.popup != null && ! this.popup.isDisposed() ) {
			this.popup.close();
		}
		// The popup must be null before unlinking, because setChild closes the current child,
		// which is this layer, and the re-entered close returns at once on the null popup.
		this.popup = null;
		this.control = null;

		assert (this.parent.child == this);
		this.parent.setChild(null, null);

		if(this.timerTask != null) {
			this.timerTask.cancel();
			this.timerTask = null;
		}
		// Focus goes back to the parent's control later on the UI thread, and only if that control
		// is not disposed.
		final Control control = this.parent.control;
		Display.getDefault().asyncExec(new Runnable(){
			public void run() {
				if(! control.isDisposed()) {
					control.setFocus();
				}
			}
		});
		if(logger.isLoggable(Level.FINEST)) {
			logger.finest("ポップアップをクローズしました");
		}
	}

	/**
	 * 親要素のポップアップレイヤーを返します。
	 *
	 * @return 親ポップアップレイヤー
	 */
	public PopupLayer getParent() {
		return this.parent;
	}

	/**
	 * 子ポップアップオブジェクトを返します。
	 *
	 */
	public PopupLayer getChild() {
		return this.child;
	}

	/**
	 * このレイヤーに表示されているグラフィックオブジェクトを持っているかどうかを判定します。
	 *
	 * @return グラフィックオブジェクトを持っている場合
	 */
	public boolean hasShowingChild() {
		// A child that is scheduled but not yet opened, or that is hidden, does not count as
		// showing.
		return this.child != null && this.child.popup != null && this.child.popup.isVisible();
	}

	/**
	 * レイヤー名を返します。
	 * 本メソッドは主にダンプログ出力に用いられます。
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * ポップアップウィンドウオブジェクトを返します。
	 *
	 * @return ポップアップウィンドウオブジェクト
	 */
	public Popup getPopup() {
		return this.popup;
	}

	/**
	 * このレイヤーを所有するコントロールを返します。
	 *
	 * @return コントロール
	 */
	public Control getControl() {
		return this.control;
	}

	/**
	 * ホットスポットを返します。
	 *
	 * @return ホットスポット
	 */
	public Rectangle getHotspot() {
		return this.hotspot;
	}

	/**
	 * 子オブジェクトを設定します。
	 *
	 * @param hotspot ホットスポット
	 * @param child 子オブジェクト
	 */
	private void setChild(Rectangle hotspot, PopupLayer child) {
		assert GUI.isEventDispatchThread();
		// Any previous child is closed before being replaced.
		if(this.child != null) {
			this.child.close();
		}
		this.child = child;
		this.hotspot = hotspot;
	}

	/**
	 * メタキーの状態を再確認します。
	 * 本メソッドは引数 stateMask の値から、メタキーが押下されているかどうかを判定し、メンバー変数の
	 * 値を更新します。
	 *
	 * @param stateMask stateMask フィールド
	 */
	private static void initMetaKeyPressed(int stateMask) {
		boolean old = PopupLayer.metaKeyPressed;
		// All bits of Platform.META must be set, and the static flag is shared by every layer.
		PopupLayer.metaKeyPressed = (stateMask & Platform.META) == Platform.META;
		if(logger.isLoggable(Level.FINEST) && old != PopupLayer.metaKeyPressed) {
			if(PopupLayer.metaKeyPressed) {
				logger.finest("メタキーの押下を検知しました");
			} else {
				logger.finest("メタキーの解放を検知しました");
			}
		}
	}

	/**
	 * メタキーが押下されているかどうかを返します。
	 *
	 * @return メタキーが押下されている場合
	 */
	public static boolean isMetaKeyPressed() {
		return PopupLayer.metaKeyPressed;
	}

	/**
	 * ホットスポットの外側にマウスカーソルが動いた場合、表示している子レイヤーをクローズするため、本
	 * メソッドはそれを検知します。
	 *
	 */
	@Override
	public void mouseMove(MouseEvent e) {
		assert GUI.isEventDispatchThread();
		// Coordinates are relative to this layer's control, where the listener is registered;
		// leaving the hotspot closes the child it belongs to.
		if(this.hotspot != null && ! this.hotspot.contains(e.x, e.y)) {
			assert this.child != null;
			this.child.close();
		}
		PopupLayer.initMetaKeyPressed(e.stateMask);
	}

	/**
	 * マウスカーソルがコントローラーの外に出た場合、ポップアップをクローズするにあたり本メソッドはそれ
	 * を検知します。
	 *
	 */
	@Override
	public void mouseExit(MouseEvent e) {
		assert GUI.isEventDispatchThread();
		if(logger.isLoggable(Level.FINEST)) {
			logger.finest("mouseExit(" + e + ")");
		}
		// Only a non-root layer without a child closes itself, so a layer stays open while the
		// pointer has moved on into its child's popup.
		if( this.getParent() != null && this.getChild() == null) {
			this.close();
		}
	}

	/**
	 * キーイベントのうち、メタキーの状態を検知するためこのメソッドが実装されています。
	 *
	 */
	@Override
	public void keyPressed(KeyEvent e) {
		PopupLayer.initMetaKeyPressed(e.stateMask);
	}

	/**
	 * キーイベントのうち、メタキーの状態を検知するためこのメソッドが実装されています。
	 *
	 */
	@Override
	public void keyReleased(KeyEvent e) {
		PopupLayer.initMetaKeyPressed(e.stateMask);
	}

	/**
	 * リスナーを追加します。
	 *
	 * @param l リスナー
	 */
	public void addListener(Listener l) {
		this.listener.add(l);
	}

	/**
	 * リスナーを削除します。
	 *
	 * @param l リスナー
	 */
	public void removeListener(Listener l) {
		this.listener.remove(l);
	}

	/**
	 * イベントリスナーを設定します。
	 *
	 * @param control イベント要素
	 */
	protected void setEventListener(Control control) {
		// The same layer object receives mouse-move, key and mouse-track events from the control.
		control.addMouseMoveListener(this);
		control.addKeyListener(this);
		control.addMouseTrackListener(this);
	}

	/**
	 * このレイヤーの名前を返します。
	 * 本メソッドは主に検証用の実装です。
	 */
	public String toString() {
		return this.getName();
	}

	/**
	 * ポップアップイベントのリスナーインターフェースです。
	 *
	 */
	public interface Listener extends EventListener {

		/**
		 * ポップアップを表示する前に呼び出されます。
		 * 本メソッドのイベントから取得可能な Control オブジェクトに対しイベントハンドラを登録するこ
		 * とにより、コントロールに対する任意のイベントを処理することが可能になります。
		 *
		 * @param e イベントオブジェクト
		 */
		public void popupOpening(Event e);

		/**
		 * ポップアップを閉じる前に呼び出されます。
		 *
		 * @param e イベントオブジェクト
		 */
		public void popupClosing(Event e);
	}

	/**
	 * PopupLayer のイベントオブジェクトです。
	 */
	public class Event extends EventObject {
		private static final long serialVersionUID = 1L;

		/**
		 * このオブジェクトを構築します。
		 */
		private Event() {
			// The source is always the enclosing layer, and the private constructor means only
			// PopupLayer creates events.
			super(PopupLayer.this);
		}

		/**
		 * イベント発生元のレイヤーオブジェクトを返します。
		 *
		 * @return ポップアップレイヤー
		 */
		public PopupLayer getPopupLayer() {
			return PopupLayer.this;
		}

		/**
		 * ポップアップのホットスポットを返します。
		 *
		 * @return ホットスポット
		 */
		public Rectangle getHotspot() {
			return PopupLayer.this.hotspot;
		}

		/**
		 * ポップアップ上の任意のコントロールを返します。
		 * 具体的にはユーザが個々の Listener インターフェース実装クラスで生成しポップアップ
		 * 上に表示するコントロールを取得します。
		 *
		 * @return コントロール
		 */
		public Control getControl() {
			return PopupLayer.this.control;
		}

		/**
		 * ユーザ生成コントロールを設定します。
		 *
		 * @param control コントロール
		 */
		public void setControl(Control control) {
			// Writes the layer's field directly; open reads it back after all listeners have run.
			PopupLayer.this.control = control;
		}
	}

}
