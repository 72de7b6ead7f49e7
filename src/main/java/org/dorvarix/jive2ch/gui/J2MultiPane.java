package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.dorvarix.jive2ch.Config;

/**
 * Provides a multi-purpose viewer.
 *
 */
public class J2MultiPane extends J2Component {

	/** the message logger */
	private static final Logger logger = Logger.getLogger(J2MultiPane.class.getName());

	/**
	 * This target name always opens a new tab and is never stored as a view name.
	 */
	private static final String _BLANK = "_blank";

	/** contains the title label */
	private final CLabel title;

	/** displays multiple tabs */
	private final CTabFolder tab; // 複数タブの配置

	private final SashForm horSplit;

	private final SashForm verSplit;

	/** the "plugin" component */
	public final PluginPanel plugins; // プラグイン

	/** the "edititng" component */
	public final KakikoPanel contribute; // 書き込み

	/** the selected viewer */
	private ThreadViewer selectedViewer = null; // 選択されている画面

	/** the auto-scroll flag */
	private boolean autoScroll = true; // オートスクロールか否か

	/** the contribute-dialog-open flag */
	private boolean openEditing = true;

	/** the rollover flag */
	private boolean rolloverPopup = true; // 返信部分をポップアップ表示

	/**
	 * Constructs a viewer pane.
	 * 
	 * @param parent
	 *            the parent component
	 */
	public J2MultiPane(Composite parent) {
		super(parent, SWT.NONE);

		Display display = getDisplay();

		setLayout(newGridLayout(1, 1, 1, false));

		// タイトル欄を追加
		title = new CLabel(this, SWT.NONE);
		title.setFont(GUI.deriveFontSize(title, 1.1f));
		title.setForeground(display.getSystemColor(SWT.COLOR_WHITE));
		// This is a horizontal gradient across the label, reaching the second color at 100%.
		title.setBackground(new Color[] { display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND),
				display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT) }, new int[] { 100 });
		title.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		horSplit = new SashForm(this, SWT.HORIZONTAL);
		horSplit.setLayoutData(new GridData(GridData.FILL_BOTH));

		verSplit = new SashForm(horSplit, SWT.VERTICAL);
		// タブを配置
		tab = new CTabFolder(verSplit, SWT.NONE);
		tab.setMaximizeVisible(true);
		// These are the same colors reversed, meeting at 50%, drawn vertically.
		tab.setSelectionBackground(new Color[] { display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND_GRADIENT),
				display.getSystemColor(SWT.COLOR_TITLE_BACKGROUND) }, new int[] { 50 }, true);
		tab.setSelectionForeground(display.getSystemColor(SWT.COLOR_WHITE));
		// This is the first of two selection listeners. It updates the field and fires events. The
		// one below refreshes the header and the contribute panel.
		tab.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setSelectedViewer((CTabItem) e.item);
			}

		});

		// 書き込み欄を配置
		contribute = new KakikoPanel(this, verSplit, null);
		contribute.setLayoutData(new GridData(GridData.FILL_BOTH));

		// プラグイン欄を追加
		plugins = new PluginPanel(horSplit);
		plugins.setLayoutData(new GridData(GridData.FILL_BOTH));

		// Weights of 200:60 give the first pane about 77% (200/260) of the width.
		horSplit.setWeights(new int[] { 200, 60 });
		new GUI.ResizeWeight(horSplit, 1, 0);

		verSplit.setWeights(new int[] { 200, 60 });
		new GUI.ResizeWeight(verSplit, 1, 0);

		tab.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				setCurrentViewer((ThreadViewer) e.item.getData());
			}

		});
		tab.addCTabFolder2Listener(new CTabFolder2Adapter() {

			@Override
			public void close(CTabFolderEvent event) {
				logger.finest("close(" + event + ")");
				CTabItem item = (CTabItem) event.item;
				ThreadViewer viewer = (ThreadViewer) item.getData();
				// The viewer is stopped before it is destroyed.
				viewer.stop();
				viewer.internalDestroy();
				// The closing item is disposed after this event, so it is still counted here.
				if (tab.getItemCount() == 1) {
					setCurrentViewer(null);
				}
			}

		});
		tab.addCTabFolder2Listener(new CTabFolder2Adapter() {

			@Override
			public void maximize(CTabFolderEvent event) {
				toggleMaximized();
			}

			@Override
			public void restore(CTabFolderEvent event) {
				toggleMaximized();
			}

		});
		tab.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDoubleClick(MouseEvent e) {
				logger.finer("mouseDoubleClick(" + e + ")");
				// Only a double-click on a tab header toggles maximize. Clicks elsewhere are
				// ignored.
				CTabItem item = tab.getItem(new Point(e.x, e.y));
				if (item != null) {
					toggleMaximized();
				}
			}

		});

		// 新規タブをオープンする
		openTab();

	}

	/** {@inheritDoc} */
	@Override
	public void init() {
		super.init();
		Scrap scrap = app.scrap.subscrap("view.");
		setPluginExpand(scrap.getBoolean("plugins.expand", true));
		setAutoScroll(scrap.getBoolean("thread.autoScroll", true));
		setOpenEditing(scrap.getBoolean("contribute.expand", true));
		setRolloverPopup(scrap.getBoolean("rolloverPopup", true));
		setNGWord(scrap.getBoolean("ngWord", true));
	}

	/** {@inheritDoc} */
	@Override
	public void destroy() {
		Scrap scrap = app.scrap.subscrap("view.");
		// Tabs are closed first. "plugins.expand" is true when horSplit has no maximized control,
		// meaning both panes are visible.
		closeAllTab();

		scrap.setBoolean("plugins.expand", horSplit.getMaximizedControl() == null);
		scrap.setBoolean("thread.autoScroll", autoScroll);
		scrap.setBoolean("contribute.expand", openEditing);
		scrap.setBoolean("rolloverPopup", rolloverPopup);
		scrap.setBoolean("ngWord", Config.getDefault().isNGWordEnabled());

		super.destroy();
	}

	/**
	 * 指定されたスレッドを表示する。
	 *
	 * @param thread
	 *            表示するスレッド
	 * @throws IOException
	 *             スレッド情報読み込み時に入出力例外が発生した場合
	 */
	public void show(org.dorvarix.jive2ch.Thread thread) throws IOException {
		logger.finest("show(" + thread.getTitle() + ")");

		// The selected tab is reused, and a new tab is opened only when none is selected.
		ThreadViewer view = getSelectedViewer();
		if (view == null) {
			view = openTab();
		}
		view.setThread(thread);
		setCurrentViewer(view);
		// refresh acts on selectedViewer, which setCurrentViewer has just assigned.
		refresh(ThreadViewer.RefreshMode.RESUME);

	}

	/**
	 * Opens supplied URL for specified target.
	 *
	 * @param uri
	 *            the URL to be opened
	 * @param target
	 *            the target viewer name
	 * @throws IOException
	 *             if I/O error has occurred during loading
	 */
	public void show(URI uri, String target) throws IOException {
		logger.finest("show(" + uri + "," + target + ")");

		// A null target reuses the selected tab and "_blank" always opens a new one. An unknown
		// name opens a new tab carrying that name.
		ThreadViewer viewer = getViewer(target);
		if (viewer == null) {
			viewer = openTab();
			if (!_BLANK.equals(target)) {
				viewer.setViewName(target);
			}
		}
		setSelectedViewer(viewer);
		viewer.show(uri);
		// As for a thread shown from the list; a page without a title fires no title change.
		setCurrentViewer(viewer);

	}

	/**
	 * Returns page URI currently showing.
	 *
	 * @return the page URI
	 */
	public String getShowingURL() {
		if (selectedViewer == null) {
			return null;
		}
		return selectedViewer.getPageURL();
	}

	private void fireShowingURL() {
		// Because the old value is always null, PropertyChangeSupport fires on every call, even
		// when the URL is unchanged.
		String oldValue = null;
		String newValue = getShowingURL();
		firePropertyChange("showingURL", oldValue, newValue);
	}

	/**
	 * Displays the contribution panel for sending text.
	 *
	 * @param text
	 *            the text to be sent
	 */
	public void edit(String text) {
		setOpenEditing(true);

		contribute.edit(text);
	}

	/**
	 * 選択されたビューアを取得する。
	 *
	 * @return 選択されたビューア
	 */
	public ThreadViewer getSelectedViewer() {
		CTabItem ti = tab.getSelection();
		if (ti == null) {
			return null;
		}
		return (ThreadViewer) ti.getData();
	}

	/**
	 * Supplied viewer to selection in the UI.
	 *
	 * @param viewer
	 *            the viewer to select
	 */
	public void setSelectedViewer(ThreadViewer viewer) {
		// Viewers are matched by identity. If none matches, only a warning is logged and the
		// selection stays as it is.
		for (CTabItem item : tab.getItems()) {
			if (item.getData() == viewer) {
				setSelectedViewer(item);
				return;
			}
		}
		logger.warning("指定されたビューワーが見付かりません");
	}

	private void setSelectedViewer(CTabItem item) {
		ThreadViewer viewer = item != null ? (ThreadViewer) item.getData() : null;
		ThreadViewer oldValue = selectedViewer;
		ThreadViewer newValue = viewer;
		// The tab and the field are updated before the events fire, so listeners see the new
		// state.
		tab.setSelection(item);
		selectedViewer = viewer;
		firePropertyChange("selectedViewer", oldValue, newValue);

		fireShowingURL();

	}

	/**
	 * 選択されているビューアが表示しているスレッドを取得する。
	 *
	 * @return 選択されたスレッド
	 */
	public org.dorvarix.jive2ch.Thread getSelectedThread() {

		ThreadViewer c = getSelectedViewer();
		if (c == null) {
			return null;
		}
		return c.getThread();
	}

	/**
	 * プラグイン展開状態を設定する。
	 *
	 * @param expand
	 *            trueで展開状態
	 */
	public void setPluginExpand(boolean expand) {
		// Maximizing verSplit hides the plugin pane.
		horSplit.setMaximizedControl(expand ? null : verSplit);

		for (ThreadViewer c : getAllViewer()) {
			c.toolbar.setPluginExpandButtonSelected(expand);
		}
		plugins.setExpand(expand);
	}

	/**
	 * オートスクロールを有効化する。
	 *
	 * @param autoScroll
	 *            オートスクロールを有効化する場合にtrue
	 */
	public void setAutoScroll(boolean autoScroll) {
		this.autoScroll = autoScroll;
		for (ThreadViewer c : getAllViewer()) {
			c.toolbar.setAutoScrollButtonSelected(autoScroll);
		}
	}

	/**
	 * 書き込みダイアログのオープン状態を設定する。
	 *
	 * @param openEditing
	 *            開く場合にtrue
	 */
	public void setOpenEditing(boolean openEditing) {
		// Maximizing the tab folder hides the contribute panel. Focus moves to it even when it is
		// being hidden.
		verSplit.setMaximizedControl(openEditing ? null : tab);
		contribute.setFocus();
		this.openEditing = openEditing;
		for (ThreadViewer c : getAllViewer()) {
			c.toolbar.setOpenEditingButtonSelected(openEditing);
		}
	}

	/**
	 * ポップアップ表示を有効化する。
	 *
	 * @param enable
	 *            有効化する場合にtrue
	 */
	public void setRolloverPopup(boolean enable) {
		this.rolloverPopup = enable;
		for (ThreadViewer c : getAllViewer()) {
			c.toolbar.setRolloverPopupButtonSelected(rolloverPopup);
		}
	}

	/**
	 * NGワードを有効化する。
	 *
	 * @param enable
	 *            trueで有効状態
	 */
	public void setNGWord(boolean enable) {
		Config.getDefault().setNGWordEnabled(enable);
		for (ThreadViewer c : getAllViewer()) {
			c.toolbar.setNGWordButtonSelected(enable);
		}
	}

	/**
	 * サムネイル表示を有効化する。
	 *
	 * @param enable
	 *            trueで有効状態
	 */
	public void setThumbnailEnabled(boolean enable) {
		Config.getDefault().setThumbnailEnabled(enable);
		for (ThreadViewer c : getAllViewer()) {
			c.toolbar.setThumbnailButtonSelected(enable);
		}
	}

	/**
	 * スレッドの最大化状態をトグルする。
	 */
	public void toggleMaximized() {
		setMaximized(!tab.getMaximized());
	}

	/**
	 * スレッドの最大化状態を設定する。
	 *
	 * @param maximized
	 *            最大化する場合にtrue
	 */
	public void setMaximized(boolean maximized) {
		tab.setMaximized(maximized);
		getAppFrame().setThreadMaximized(maximized);
	}

	/**
	 * 現在の選択されたスレッドをリロードする。
	 *
	 * @param mode
	 *            リロードモード
	 */
	public void refresh(ThreadViewer.RefreshMode mode) {

		if (tab.getItemCount() == 0) {
			logger.fine("有効なタブが存在しない状態で再表示が実行されました");
			return;
		}

		if (selectedViewer != null) {
			selectedViewer.reload(mode);
		}
	}

	/**
	 * 新しいタブを追加する。
	 */
	public ThreadViewer openTab() {
		logger.finest("openTab()");

		// SWT.CLOSE gives the tab a close button, which is handled by the close listener above.
		final CTabItem item = new CTabItem(tab, SWT.CLOSE);
		item.setText("新規タブ");

		Config config = Config.getDefault();
		final ThreadViewer c = new ThreadViewer(this, tab);
		// The new toolbar is seeded with the pane-wide flags so it matches the existing tabs.
		c.toolbar.setAutoScrollButtonSelected(autoScroll);
		c.toolbar.setPluginExpandButtonSelected(horSplit.getMaximizedControl() == null);
		c.toolbar.setOpenEditingButtonSelected(openEditing);
		c.toolbar.setRolloverPopupButtonSelected(rolloverPopup);
		c.toolbar.setNGWordButtonSelected(config.isNGWordEnabled());
		c.toolbar.setThumbnailButtonSelected(config.isThumbnailEnabled());

		item.setControl(c);
		item.setData(c);
		// The tab is selected directly here, and no selection event or property change is fired.
		tab.setSelection(item);
		selectedViewer = c;

		c.addPropertyChangeListener(new PropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals("title")) {
					setTabName(item, (String) evt.getNewValue());

					// 表示中のスレッドも同期を取る
					if (c == getSelectedViewer()) {
						setCurrentViewer(c);
					}
				}
			}

		});

		// Init runs after the listener is attached, so a title set during init reaches the tab.
		c.internalInit();
		return c;
	}

	/**
	 * 現在選択中のタブを閉じる。
	 */
	public void closeTab() {
		logger.finest("closeTab()");
		// A selected tab is required, because getSelection() returns null when there is none. As
		// with the tab's close button, the viewer is stopped and destroyed first.
		ThreadViewer viewer = (ThreadViewer) tab.getSelection().getData();
		viewer.stop();
		viewer.internalDestroy();
		tab.getSelection().dispose();
	}

	/**
	 * 全てのタブを閉じる。
	 */
	public void closeAllTab() {
		logger.finest("closeAllTab()");
		// getItems() returns a new array, so disposing items inside the loop is allowed. As with
		// the tabs' close buttons, each viewer is stopped and destroyed first.
		for (CTabItem t : tab.getItems()) {
			ThreadViewer viewer = (ThreadViewer) t.getData();
			viewer.stop();
			viewer.internalDestroy();
			t.dispose();
		}
		setCurrentViewer(null);
	}

	/**
	 * 現在のタブを設定する。
	 *
	 * @param viewer
	 *            ビューア
	 */
	private void setCurrentViewer(ThreadViewer viewer) {
		logger.finest("setCurrentViewer(" + viewer + ")");

		selectedViewer = viewer;
		CTabItem i = tab.getSelection();

		if (viewer == null) {
			title.setText("");
			title.setToolTipText("");
			contribute.setThread(null);
		}
		else {
			setTabName(i, viewer.getTitle());
			// This local shadows the title field, so the label is reached as this.title.
			String title = viewer.getTitle();
			org.dorvarix.jive2ch.Thread thread = viewer.getThread();
			if (thread != null) {
				this.title.setText("[" + thread.getBoard().getName() + "] " + thread.getTitle());
			}
			else {
				this.title.setText(title);
			}
			this.title.setToolTipText(title);

			contribute.setThread(thread);

		}
		// The frame announces the thread and address of the current tab, so its menus and URL box
		// follow it; the showing paths rely on this.
		firePropertyChange("currentThread", null, viewer != null ? viewer.getThread() : null);
		fireShowingURL();

	}

	/**
	 * タブ名を設定する。
	 *
	 * @param item
	 * @param title
	 */
	private void setTabName(CTabItem item, String title) {
		logger.finest("setTabName(" + item + "," + title + ")");

		assert item != null;
		// Title events can arrive after the tab has been closed.
		if (item.isDisposed()) {
			return;
		}

		if (title == null) {
			item.setText("新規タブ");
			item.setToolTipText("");
		}
		else {
			// Titles over 10 characters are cut to 9 plus an ellipsis. For example, a 12-character
			// title shows as 10 characters. An empty title shows "無題" and a null title shows
			// "新規タブ".
			if (title.length() > 10) {
				item.setText(title.substring(0, 9) + "\u2026");
			}
			else if (title.length() > 0) {
				item.setText(title);
			}
			else {
				item.setText("無題");
			}
			item.setToolTipText(title);
		}
	}

	/**
	 * 全てのビューアを返す。
	 *
	 * @return 全てのビューア
	 */
	List<ThreadViewer> getAllViewer() {
		List<ThreadViewer> list = new ArrayList<ThreadViewer>();
		for (CTabItem ti : tab.getItems()) {
			// Items whose data is not a ThreadViewer are skipped.
			if (ti.getData() instanceof ThreadViewer) {
				list.add((ThreadViewer) ti.getData());
			}
		}
		return list;
	}

	private ThreadViewer getViewer(String target) {
		if (target == null) {
			return selectedViewer;
		}
		else if (target.equals(_BLANK)) {
			return null;
		}
		for (CTabItem ti : tab.getItems()) {
			Object obj = ti.getData();
			if (obj instanceof ThreadViewer) {
				ThreadViewer v = (ThreadViewer) obj;
				if (target.equals(v.getViewName())) {
					return v;
				}
			}
		}
		return null;
	}

}
