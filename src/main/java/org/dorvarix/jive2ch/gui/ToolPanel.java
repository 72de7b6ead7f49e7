/*
 * A toolbar row with four grid columns: a refresh button, a URL combo, a thread search box, and a
 * composite holding a network status icon and a small progress bar. Each edit of the search box
 * restarts a 200 ms timer; when it fires, a title filter is built and handed to the frame. The
 * status icon follows UserAgent connecting events and the offlineMode config property, and
 * double-clicking it toggles offline mode on the frame. The progress bar mirrors "progress",
 * "minimum" and "maximum" properties dispatched by app. Frame selection events update the URL box
 * and clear the search text.
 */
package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.dorvarix.jive2ch.Config;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.Resource;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.client.UserAgentEvent;
import org.dorvarix.jive2ch.client.UserAgentListener;
import org.dorvarix.jive2ch.event.Jive2chAdapter;
import org.dorvarix.jive2ch.event.Jive2chEvent;
import org.dorvarix.jive2ch.util.TextUtil;
import org.dorvarix.jive2ch.util.ThreadFilter;

/**
 * this class represents a toolbar panel.<br>
 * this panel looks like below.<br>
 * <table border="1">
 * <tr>
 * <td>update threads</td>
 * <td>BBS URL</td>
 * <td>thread filter</td>
 * <td>status</td>
 * </tr>
 * </table>
 */
class ToolPanel extends J2Component {
	
	/**
	 * ステータスアイコンです
	 */
	private final Label icon;
	
	/**
	 * 検索ボックスです
	 */
	private final Text search;
	
	/**
	 * URL表示ボックスです。
	 */
	private final CCombo url;
	
	/* プログレスバーです */
	private final ProgressBar progress;
	
	/**
	 * 検索文字列変更タイマタスクです
	 */
	private GUI.SWTTimerTask searchTask = null;
	
	/**
	 * Field initializers run after the superclass constructor, so getDisplay is usable here; each
	 * panel loads its own copies of the images.
	 */
	private final Image ICON_IDLE = Resource.loadImage(getDisplay(), "network-idle.png");
	private final Image ICON_RECEIVE = Resource.loadImage(getDisplay(), "network-receive.png");
	private final Image ICON_TRANSMIT = Resource.loadImage(getDisplay(), "network-transmit.png");
	private final Image ICON_RECEIVE_TRANSMIT = Resource.loadImage(getDisplay(), "network-transmit-receive.png");
	private final Image ICON_OFFLINE = Resource.loadImage(getDisplay(), "network-error.png");
	
	/**
	 * create the toolbar panel.
	 */
	public ToolPanel(Jive2chFrame frame) {
		super(frame, SWT.NONE);
		
		super.setLayout(this.newGridLayout(4, 5, 0, false));
		GridData gd;
		final Display display = getDisplay();
		
		ToolBar toolbar = new ToolBar(this, SWT.NONE);
		toolbar.setLayoutData(new GridData());
		// This key combination is only used for the tooltip label; no key binding is registered
		// here.
		int keyStroke = Platform.META | SWT.SHIFT | 'R';
		ToolItem item = new ToolItem(toolbar, SWT.PUSH);
		item.setImage(Resource.loadImage(display, "view-refresh.png"));
		item.setToolTipText("表示中のスレッド一覧をリロードします " + "(" + Platform.getPlatform().getKeyStrokeLabel(keyStroke) + ")");
		item.addSelectionListener(new SelectionAdapter() {
			
			/**
			 *
			 * スレッド一覧のリフレッシュを行います
			 *
			 * @see SelectionAdapter#widgetSelected(SelectionEvent)
			 */
			@Override
			public void widgetSelected(SelectionEvent e) {
				ToolPanel.this.getAppFrame().refreshThreads();
			}
			
		});
		
		// url box
		url = new CCombo(this, SWT.BORDER | SWT.FLAT);
		url.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		url.addKeyListener(GUI.DEFAULT_KEY_LISTENER);
		url.addKeyListener(new KeyAdapter() {
			
			@Override
			public void keyPressed(KeyEvent e) {
				// Enter (CR or LF) opens the trimmed URL through the frame with target "_blank".
				if( e.character == '\r' || e.character == '\n' ) {
					getAppFrame().show(getURL(), "_blank");
				}
			}
			
		});
		
		// thread filter edit field
		search = new Text(this, SWT.SEARCH | SWT.ICON_SEARCH);
		gd = new GridData();
		gd.widthHint = 120;
		search.setLayoutData(gd);
		search.addKeyListener(GUI.DEFAULT_KEY_LISTENER);
		search.addFocusListener(GUI.DEFAULT_FOCUS_LISTENER);
		search.addModifyListener(new ModifyListener() {
			
			/**
			 * 表示スレッドのフィルタリングを行います
			 *
			 * @see ModifyListener#modifyText(ModifyEvent)
			 */
			@Override
			public void modifyText(ModifyEvent e) {
				search();
			}
			
		});
		
		// status icon
		Composite cmp = new Composite(this, SWT.NONE);
		cmp.setLayout(this.newGridLayout());
		
		icon = new Label(cmp, SWT.NONE);
		icon.setSize(22, 22);
		gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = 22;
		gd.widthHint = 22;
		icon.setLayoutData(gd);
		icon.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Double-clicking flips the frame's offline state; the icon then changes through
				// the offlineMode config listener.
				ToolPanel.this.getAppFrame().setOffline( //
						!ToolPanel.this.getAppFrame().isOffline());
			}
			
		});
		
		progress = new ProgressBar(cmp, SWT.NONE);
		gd = new GridData();
		gd.widthHint = 22;
		gd.heightHint = 4;
		progress.setLayoutData(gd);
		
		// listeners
		UserAgent.getDefault().addUserAgentListener(GUI.wrapSWTInvoke(new UserAgentListener() {
			
			/**
			 * 送受信中の状態を表すアイコンに変更します
			 *
			 * @see UserAgentListener#connecting(UserAgentEvent)
			 */
			@Override
			public void connecting(UserAgentEvent e) {
				UserAgent ua = e.getUserAgent();
				// Both counts positive gives transmit-receive; one positive gives its own icon.
				// With neither, the icon returns to idle or offline from the current config.
				if( ua.getReceiveCount() > 0 && ua.getTransmitCount() > 0 ) {
					icon.setImage(ICON_RECEIVE_TRANSMIT);
				} else if( ua.getReceiveCount() > 0 ) {
					icon.setImage(ICON_RECEIVE);
				} else if( ua.getTransmitCount() > 0 ) {
					icon.setImage(ICON_TRANSMIT);
				} else {
					setOffline(Config.getDefault().isOfflineMode());
				}
			}
			
		}, UserAgentListener.class));
		
		// Forwards app dispatch events to the private propertyChange, which drives the progress
		// bar.
		app.addDispatchListener(new PropertyChangeListener() {
			
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				ToolPanel.this.propertyChange(evt);
			}
			
		});
		
		frame.addJive2chListener(new Jive2chAdapter() {
			
			/**
			 * 板選択時、検索文字列をクリアします。
			 */
			@Override
			public void boardSelected(Jive2chEvent e) {
				// Setting the text fires the modify listener, so an empty search is scheduled as
				// well.
				setSearchWord("");
			}
			
			/**
			 * スレッド選択時にスレッドのURLを表示します。
			 */
			@Override
			public void threadSelected(Jive2chEvent e) {
				org.dorvarix.jive2ch.Thread thread = e.getThread();
				if( thread != null ) {
					setURL(thread.getBrowserURI().toString());
				} else {
					setURL("");
				}
			}
			
			/**
			 * 汎用URLが選択されたとき、URLを表示します。
			 */
			@Override
			public void generalURLSelected(Jive2chEvent e) {
				String url = e.getURL();
				if( url != null ) {
					setURL(url);
				} else {
					setURL("");
				}
			}
			
		});
		
		Config.getDefault().addPropertyChangeListener(new PropertyChangeListener() {
			
			/**
			 * オフラインモードが変更された場合にアイコンを切り替えます
			 *
			 * @see PropertyChangeListener#propertyChange(PropertyChangeEvent)
			 */
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				if( evt.getPropertyName().equals("offlineMode") ) {
					setOffline(Config.getDefault().isOfflineMode());
				}
			}
			
		});
		
		// Sets the initial icon, since the listeners react only to later changes.
		this.setOffline(Config.getDefault().isOfflineMode());
	}
	
	/**
	 * URLボックスにURLを表示します。
	 *
	 * @param url 現在表示しているURL
	 */
	public void setURL(String url) {
		this.url.setText(url);
	}
	
	/**
	 * 現在このボックスに表示されているURLを取得します。
	 *
	 * @return 現在のURL
	 */
	public String getURL() {
		// Writes the trimmed text back into the box, so the shown value matches what callers get.
		String u = url.getText().trim();
		url.setText(u);
		return u;
	}
	
	/**
	 * オフライン状態に応じてステータスアイコンを切り替えます
	 *
	 * @param offline <code>true</code> to offline mode
	 */
	public void setOffline(boolean offline) {
		if( offline ) {
			this.icon.setImage(this.ICON_OFFLINE);
		} else {
			this.icon.setImage(this.ICON_IDLE);
		}
	}
	
	/**
	 * 検索ボックスにフォーカスを当てます
	 */
	public void focusSearch() {
		this.search.setFocus();
	}
	
	/**
	 * 検索文字列を設定します。
	 *
	 * @param word 検索文字列
	 */
	public void setSearchWord(String word) {
		this.search.setText(word);
	}
	
	/**
	 * filter threads based by specified word.
	 */
	private void search() {
		
		// Debounce: each edit cancels the pending task and schedules a new one. Typing "abc" with
		// keystrokes under 200 ms apart runs only the last task, 200 ms after the final key.
		GUI.SWTTimerTask task = this.searchTask;
		if( task != null ) {
			task.cancel();
			this.searchTask = null;
		}
		
		this.searchTask = new GUI.SWTTimerTask(this.getDisplay()) {
			
			@Override
			public void asyncExec() {
				searchAsync();
				// Clears the field only if it still refers to this task, so a newer task scheduled
				// meanwhile is not lost.
				if( searchTask == this ) {
					searchTask = null;
				}
			}
		};
		GUI.schedule(this.searchTask, 200L);
	}
	
	/**
	 * スレッドフィルタをスレッドビューへ登録します
	 */
	private void searchAsync() {
		assert GUI.isEventDispatchThread();
		
		String text = this.search.getText();
		
		// When the normalized text is empty, ThreadFilter.DENY_ALL is passed to the frame.
		// Otherwise the filter accepts titles whose normalized form contains the normalized text,
		// with both sides going through toSearchString.
		ThreadFilter filter = ThreadFilter.DENY_ALL;
		final String s = TextUtil.toSearchString(text);
		if( s.length() > 0 ) {
			filter = new ThreadFilter() {
				
				@Override
				public boolean accept(org.dorvarix.jive2ch.Thread thread) {
					return TextUtil.toSearchString(thread.getTitle()).indexOf(s) >= 0;
				}
				
			};
		}
		this.getAppFrame().setThreadFilter(filter);
	}
	
	/**
	 * プロパティの変更イベント
	 *
	 * @param e イベント
	 */
	private void propertyChange(PropertyChangeEvent e) {
		
		// Dispatch events may arrive after the widgets are disposed, so disposal is checked first.
		if( this.progress.isDisposed() ) {
			return; // 破棄済みなら何もしない
		}
		
		// プログレスバーの表示
		if( e.getPropertyName().equals("progress") ) {
			this.progress.setSelection((Integer) e.getNewValue());
		} else if( e.getPropertyName().equals("minimum") ) {
			this.progress.setMinimum((Integer) e.getNewValue());
		} else if( e.getPropertyName().equals("maximum") ) {
			int max = (Integer) e.getNewValue();
			// A negative maximum means the total is unknown. The bar is then paused with maximum
			// and selection both 1, which fills it; e.g. -1 shows a full paused bar.
			if( max < 0 ) { // 最大値が不明な場合は一時停止状態で満たしておく
				this.progress.setState(SWT.PAUSED);
				this.progress.setMaximum(1);
				this.progress.setSelection(1);
			} else {
				this.progress.setState(SWT.NORMAL);
				this.progress.setMaximum(max);
			}
		}
	}
	
}
