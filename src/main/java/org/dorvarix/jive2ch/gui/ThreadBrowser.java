/*
 * Shows a thread in an embedded SWT browser. setHTML writes skin-generated HTML to a local
 * template file and loads it, and responses are then appended into the page's "content" element
 * through JavaScript. showAndWait blocks the caller while pumping the SWT event loop until a
 * Watchdog progress listener sees the load complete or the callback timeout passes. A location
 * listener hands URIs that Service recognizes to the application frame. It blocks every other
 * navigation unless the external flag is set, except about:blank, addresses containing '#', and
 * the template file itself. responseCount counts responses appended since the last load or clear.
 */
package org.dorvarix.jive2ch.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.AuthenticationEvent;
import org.eclipse.swt.browser.AuthenticationListener;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationAdapter;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.ProgressAdapter;
import org.eclipse.swt.browser.ProgressEvent;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.browser.StatusTextEvent;
import org.eclipse.swt.browser.StatusTextListener;
import org.eclipse.swt.browser.TitleEvent;
import org.eclipse.swt.browser.TitleListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.dorvarix.jive2ch.Resource;
import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.func.Service;
import org.dorvarix.jive2ch.gui.popup.PopupDisposeException;
import org.dorvarix.jive2ch.util.Debug;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.Performance;
import org.dorvarix.jive2ch.util.Pointer;

/**
 * 現在見ている/いたスレッドを汎用ブラウザで表示するためのレイアウトです
 */
public class ThreadBrowser extends J2Component {
	
	private static final Logger logger = Logger.getLogger(ThreadBrowser.class.getName());
	
	/**
	 * JavaScript expression for the inner HTML of the element with id "content". addResponseHTML
	 * appends to it and clearPage assigns it an empty string, so the skin's thread HTML must
	 * contain that element.
	 */
	private static final String INNER_HTML = "document.getElementById(\"content\").innerHTML";
	
	private String title;
	
	/**
	 * SWTブラウザの種類です
	 */
	private final Type type;
	
	/**
	 * 現在表示しているレス数です
	 */
	private int responseCount = 0;
	
	private org.dorvarix.jive2ch.Thread thread;
	
	private final Browser browser;
	
	/**
	 * ブラウザのコールバックタイムアウト時間(msec)です。
	 */
	private long callbackTimeout = 3000L;
	
	/**
	 * When true, the location listener lets any address load. setExternalURL sets it, and
	 * setThread with a non-null thread resets it to false.
	 */
	private boolean external;
	
	/**
	 * generate a browser of thread.
	 *
	 * @param parent parent composite
	 * @param style SWT style
	 */
	public ThreadBrowser(Composite parent, int style) {
		super(parent, SWT.NONE);
		
		// app must already be non-null once the superclass constructor returns, because the
		// listeners and setHTML read app.repository.
		assert (this.app != null);
		
		this.title = "";
		this.thread = null;
		this.external = false;
		
		super.setLayout(newGridLayout());
		
		this.browser = new Browser(this, style);
		this.browser.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// check SWT browser type
		String t = this.browser.getBrowserType();
		// Maps the engine name from getBrowserType to Type. MOZILLA is never assigned here, so any
		// name other than "ie" or "Safari" (compared ignoring case) becomes UNKNOWN.
		if( t == null ) {
			this.type = Type.UNKNOWN;
		} else if( t.equalsIgnoreCase("ie") ) {
			this.type = Type.IE;
		} else if( t.equalsIgnoreCase("Safari") ) {
			this.type = Type.SAFARI;
		} else {
			this.type = Type.UNKNOWN;
		}
		logger.fine("組み込みブラウザ: " + this.type + " (" + t + ")");
		
		this.browser.addLocationListener(new LocationAdapter() {
			
			// Set only while the nested show call runs; the finally block clears it even if show
			// throws, so later navigations are checked again.
			private boolean recursive = false;
			
			@Override
			public void changing(LocationEvent event) {
				
				/*
				 * ハンドル可能なアドレスで遷移しようとした場合はハンドラに処理を投げる。再帰的に show()
				 * を利用しているのでrecursiveフラグによる無限ループ回避が必要。
				 */
				try {
					URI uri = new URI(event.location);
					// A parse failure skips this branch and falls through to the ordinary allow
					// rules below.
					if( !this.recursive && Service.getService(uri) != null ) {
						logger.finer("ハンドル可能なURIを内部処理へバイパス: " + uri);
						this.recursive = true;
						try {
							getAppFrame().show(event.location, null);
						} finally {
							this.recursive = false;
						}
						event.doit = false;
						return;
					}
				} catch(URISyntaxException ex) {
					logger.finest("URIを認識できません: " + ex);
				}
				
				// 外部アクセスを許可
				if( external ) {
					return;
				}
				
				// about:blankは常に読み込ませる
				if( event.location.equals("about:blank") ) {
					return;
				}
				
				// #を含むアドレスはブロックしない
				if( event.location.lastIndexOf('#') >= 0 ) {
					return;
				}
				
				/*
				 * テンプレートファイル自体への遷移は読み込ませる。URIとして一致しない場合は
				 * URLのパスで比較する。
				 */
				if( event.location.startsWith("file:") ) {
					try {
						URI u1 = new URI(event.location).normalize();
						URI u2 = app.repository.localTemplateFile.toURI().normalize();
						// If the normalized URIs differ, the path check below accepts a location
						// whose path is a suffix of the template path. For example, p1 "/a/t.html"
						// matches p2 "/home/u/a/t.html".
						if( u1.equals(u2) ) {
							return;
						}
					} catch(URISyntaxException ex) {
						logger.finer(ex.toString());
					}
					
					try {
						String p1 = new URL(event.location).getPath();
						String p2 = app.repository.localTemplateFile.toURI().normalize().getPath();
						logger.finest(p1 + " -> " + p2);
						if( p2.endsWith(p1) ) {
							return;
						}
					} catch(MalformedURLException ex) {
						logger.finer(ex.toString());
					}
				}
				
				// Reached only when no allow rule above returned early.
				event.doit = false; // ブロックする
				logger.finer("URLへの移動は拒否されました: " + event.location);
			}
			
		});
		
		this.browser.addTitleListener(new TitleListener() {
			
			@Override
			public void changed(TitleEvent event) {
				setTitle(event.title);
			}
			
		});
		
		// SWTブラウザのデバッグ用リスナ
		this.debugBrowser();
	}
	
	/**
	 * return the thread title.
	 *
	 * @return the thread title
	 */
	public String getTitle() {
		return this.title;
	}
	
	/**
	 * set the thread title.
	 */
	public void setTitle(String title) {
		// Null or empty becomes a fixed placeholder, so "title" listeners never see null or empty;
		// setThread(null) passes "" and gets that placeholder.
		if( title == null || title.length() == 0 ) {
			title = "無題";
		}
		Object oldValue = this.title;
		Object newValue = title;
		this.title = title;
		this.firePropertyChange("title", oldValue, newValue);
	}
	
	/**
	 * return the thread to be browsing.
	 *
	 * @return the thread
	 */
	public org.dorvarix.jive2ch.Thread getThread() {
		return this.thread;
	}
	
	/**
	 * set the thread to browse.
	 *
	 * @param thread the thread
	 * @throws IOException error occurred while loading the thread
	 */
	public void setThread(org.dorvarix.jive2ch.Thread thread) throws IOException {
		// Identity comparison, so setting the same thread again neither flushes it nor reloads the
		// page.
		if( this.thread == thread ) {
			return; // 何もしない
		}
		
		if( this.thread != null ) {
			this.thread.flush();
		}
		
		// Runs before this.thread changes, so it acts on the old thread. With an old thread it
		// empties the content element by script; with none it loads the base HTML. If charge
		// throws, this.thread already refers to the new thread.
		this.clearPage();
		this.thread = thread;
		if( thread != null && !thread.isCharged() ) {
			thread.charge();
		}
		if( thread != null ) {
			this.setExternalURLEnabled(false);
			this.setTitle(thread.getTitle());
		} else {
			this.setTitle("");
		}
	}
	
	/* @see org.dorvarix.jive2ch.gui.J2Component#destroy() */
	@Override
	public void destroy() {
		
		// ブラウザを直接停止する
		if( !this.browser.isDisposed() ) {
			// Stops loading and blanks the page while the widget is still alive. The disposed
			// check avoids touching a browser that is already gone.
			logger.finest("destroy(" + this.browser.getUrl() + ")");
			this.browser.stop();
			this.browser.setText("");
		}
		
		super.destroy();
	}
	
	/**
	 * return the browser object of SWT.
	 *
	 * @return the browser
	 */
	public Browser getBrowser() {
		return this.browser;
	}
	
	/**
	 * return the number of responses in current page.
	 *
	 * @return the number of responses
	 */
	public int getResponseCount() {
		return this.responseCount;
	}
	
	/**
	 * set to enable loading external URLs. If disabled, the browser
	 * cannot load external pages.
	 *
	 * @param enabled <code>true</code> to enable loading
	 */
	public void setExternalURLEnabled(boolean enabled) {
		this.external = enabled;
	}
	
	/**
	 * enable external URLs and show the specified URL.
	 *
	 * @param url new URL
	 */
	public void setExternalURL(String url) {
		logger.finest("setExternalURL(" + url + ")");
		this.setExternalURLEnabled(true);
		this.showAndWait(url);
	}
	
	/**
	 * write the specified HTML to the local template file and show it.
	 *
	 * @param html HTML
	 */
	public void setHTML(String html) {
		Debug.dump("setHTML()", "%s", html);
		
		File file = this.app.repository.localTemplateFile;
		
		// テンプレートを生成
		OutputStream out = null;
		try {
			// Overwrites the template file as UTF-8, creating its directory first. On IOException
			// fatal is called and nothing is loaded.
			IO.mkdir(file.getParentFile());
			out = new FileOutputStream(file);
			Writer w = new OutputStreamWriter(out, IO.UTF8);
			w.write(html);
			w.flush();
		} catch(IOException ex) {
			this.fatal(ex);
			return;
		} finally {
			IO.close(out);
		}
		
		// テンプレートを読み込み
		this.showAndWait(file.toURI().toString());
	}
	
	/**
	 * Registers a Watchdog, starts loading, then runs a nested event loop until the Watchdog
	 * reports done. Other SWT events, including user input, are dispatched while it waits.
	 * responseCount is reset because the new page starts empty.
	 */
	private void showAndWait(String url) {
		logger.finest("showAndWait(" + url + ")");
		
		Performance pfm = Performance.start();
		Watchdog watchdog = new Watchdog();
		this.browser.addProgressListener(watchdog);
		
		try {
			logger.finer("ブラウザ表示完了待機中...: " + url);
			this.browser.setUrl(url);
			this.responseCount = 0;
			
			// 表示の完了またはタイムアウトを待機する。
			Display display = this.browser.getDisplay();
			while( !watchdog.isCompleted() ) {
				if( !display.readAndDispatch() ) {
					display.sleep();
				}
			}
			
			// The browser can be disposed by events dispatched during the loop; the caller then
			// gets PopupDisposeException instead of continuing on a dead widget.
			if( this.browser.isDisposed() ) {
				throw new PopupDisposeException();
			}
			
		} finally {
			// The listener is removed only from a live browser, since a disposed one cannot be
			// accessed.
			if( !this.browser.isDisposed() ) {
				this.browser.removeProgressListener(watchdog);
			}
		}
		pfm.mark("HTML の表示完了: " + url);
	}
	
	/**
	 * スレッドの基本HTMLを表示します。
	 */
	public void showBaseHTML() {
		this.showBaseHTML(new HashMap<String, String>());
	}
	
	/**
	 * スキンからスレッドの基本HTMLを生成して表示します。
	 */
	public void showBaseHTML(Map<String, String> param) {
		logger.finest("showBaseHTML(" + param + ")");
		
		Reader in = null;
		try {
			// The template must load before helper.js runs, because executing it targets the page
			// now shown. A later load replaces the page, so each call runs it again.
			String html = app.skin.getThreadHTML(this.thread, param);
			this.setHTML(html);
			
			// helper.jsのスクリプトをブラウザへ読み込ませる
			URL url = Resource.getResource("helper.js");
			in = new InputStreamReader(url.openStream(), IO.UTF8);
			
			StringWriter out = new StringWriter();
			IO.copy(in, out);
			this.browser.execute(out.toString());
			
		} catch(IOException ex) {
			// Any IOException from the skin, the template write path or helper.js becomes an
			// unchecked IllegalStateException.
			throw new IllegalStateException("リソースの読み込みに失敗しました", ex);
		} finally {
			IO.close(in);
		}
	}
	
	/**
	 * ポインタが示すレスを追加します
	 *
	 * @param pointer ポインタ
	 * @throws IOException 取得に失敗した場合
	 */
	public void addResponse(Pointer pointer) throws IOException {
		this.addResponse(pointer, new HashMap<String, String>());
	}
	
	/**
	 * ポインタが示すレスを追加します
	 *
	 * @param pointer ポインタ
	 * @throws IOException 取得に失敗した場合
	 */
	public void addResponse(Pointer pointer, Map<String, String> param) throws IOException {
		// ポインタを元に現在のリストから追加分を抽出
		List<Response> list = thread.getResponse();
		// Builds a selector from the current response count and copies the selected responses into
		// a new list; only those are rendered and appended.
		list = pointer.newSelector(list.size()).pickup(list, new ArrayList<Response>());
		this.addResponse(list, param);
	}
	
	/**
	 * add responses in the specified list.
	 */
	public void addResponse(List<Response> list) throws IOException {
		this.addResponse(list, new HashMap<String, String>());
	}
	
	/**
	 * add responses in the specified list.
	 */
	public void addResponse(List<Response> list, Map<String, String> param) throws IOException {
		// レスを追加
		String html = this.app.skin.getResponseHTML(list, param);
		this.addResponseHTML(html, list.size());
	}
	
	/**
	 * count is added before the script runs, so responseCount rises even if the script fails in
	 * the page.
	 */
	public void addResponseHTML(String html, int count) {
		this.responseCount += count;
		
		Performance pfm = Performance.start();
		// Appends by reassigning innerHTML to its old value plus the escaped text. For html a"b
		// the script ends with + "a\"b";.
		String script = INNER_HTML + " = " + INNER_HTML + " + " + literal(html) + ";";
		this.execute(script);
		pfm.mark("ブラウザのスクリプト実行");
	}
	
	/**
	 * clear current HTML in the browser.
	 */
	public void clearPage() {
		logger.finest("clearPage()");
		this.responseCount = 0;
		// threadにnullが入った場合でエラーが出るのを回避する
		if( this.thread != null ) {
			// The script path needs an already loaded page with a content element. With no thread,
			// showBaseHTML builds the page instead.
			String script = INNER_HTML + " = " + literal("") + ";";
			this.execute(script);
		} else {
			this.showBaseHTML();
		}
	}
	
	/**
	 * すべてのレスの新着マークをOFFにします。
	 */
	public void clearNewMark() {
		// Clears the marks in the page first, then the new flag on each response in the model, so
		// the view and the data agree.
		this.execute("clear_all_new_mark();");
		for( Response r : this.thread.getResponse() ) {
			r.setNew(false);
		}
		logger.finer("新着マーククリア");
	}
	
	/**
	 * execute the specified script in the browser.
	 *
	 * @param script script to execute
	 */
	public void execute(String script) {
		if( logger.isLoggable(Level.FINEST) ) {
			logger.finest("スクリプトの実行: " + script);
		}
		// Script errors show as an alert in the page instead of propagating. The boolean result of
		// Browser.execute is discarded.
		this.browser.execute("try{" + script + "}catch(e){alert(e);}");
	}
	
	/**
	 * スクリプト上のリテラルに変換
	 *
	 * @param text テキスト
	 * @return スクリプト上のリテラル
	 */
	public static String literal(CharSequence text) {
		// Returns a double-quoted JavaScript string literal. The capacity allows 10% extra for
		// escapes; an empty input yields a pair of quotes.
		StringBuilder buffer = new StringBuilder((int) (text.length() * 1.1));
		buffer.append('\"');
		for( int i = 0; i < text.length(); i++ ) {
			char ch = text.charAt(i);
			switch( ch ) {
				case '\"':
					buffer.append("\\\""); // double qouted string
					break;
				case '\'':
					buffer.append("\\'"); // single qouted string
					break;
				case '\\':
					buffer.append("\\\\"); // backslash
					break;
				case '\b':
					buffer.append("\\b"); // backspace
					break;
				case '\f':
					buffer.append("\\f"); // form feed
					break;
				case '\n':
					buffer.append("\\n"); // new line
					break;
				case '\r':
					buffer.append("\\r"); // carriage return
					break;
				case '\t':
					buffer.append("\\t"); // horizontal tab
					break;
				default:
					// 未定義文字と制御文字はUnicodeエスケープする
					if( !Character.isDefined(ch) || Character.isISOControl(ch) ) {
						buffer.append("\\u" + String.format("%04x", (int) ch));
					} else {
						buffer.append(ch);
					}
					break;
			}
		}
		buffer.append('\"');
		
		return buffer.toString();
	}
	
	/**
	 * document load completion watchdog.
	 */
	private class Watchdog extends ProgressAdapter {
		
		/**
		 * Start time against which the callback timeout is measured.
		 */
		private final long start;
		private boolean completed;
		
		public Watchdog() {
			this.start = System.currentTimeMillis();
			this.completed = false;
		}
		
		@Override
		public void completed(ProgressEvent event) {
			logger.finer("ブラウザ表示完了コールバック確認");
			this.completed = true;
		}
		
		public boolean isCompleted() {
			// Completion also counts as reached once callbackTimeout (3000 ms by default) passes.
			// For example, start 1000 and now 4000 gives a difference of 3000, so the result is
			// true. Math.abs makes a clock jump backwards of that size time out too.
			if( Math.abs(System.currentTimeMillis() - this.start) >= ThreadBrowser.this.callbackTimeout ) {
				logger.fine("ブラウザ表示完了コールバックにタイムアウトしました");
				return true;
			}
			return this.completed;
		}
		
	}
	
	/**
	 * SWTブラウザの種類を表す定数です。
	 */
	private static enum Type {
		/**
		 * Only IE, SAFARI and UNKNOWN are assigned, in the constructor.
		 */
		IE,
		SAFARI,
		MOZILLA,
		UNKNOWN,
	}
	
	/**
	 * デバッグ用にブラウザのイベントをログ出力します
	 */
	private void debugBrowser() {
		
		// Registers listeners that only log at FINEST. The location and title listeners here run
		// in addition to those added in the constructor.
		this.browser.addAuthenticationListener(new AuthenticationListener() {
			
			@Override
			public void authenticate(AuthenticationEvent event) {
				logger.finest("authenticate(" + event + ")");
			}
			
		});
		
		this.browser.addCloseWindowListener(new CloseWindowListener() {
			
			@Override
			public void close(WindowEvent event) {
				logger.finest("Browser.close(" + event + ")");
			}
			
		});
		
		this.browser.addLocationListener(new LocationListener() {
			
			@Override
			public void changed(LocationEvent event) {
				logger.finest("changed(" + event + ")");
			}
			
			@Override
			public void changing(LocationEvent event) {
				logger.finest("changing(" + event + ")");
			}
			
		});
		
		this.browser.addOpenWindowListener(new OpenWindowListener() {
			
			@Override
			public void open(WindowEvent event) {
				logger.finest("open(" + event + ")");
			}
			
		});
		
		this.browser.addProgressListener(new ProgressListener() {
			
			@Override
			public void changed(ProgressEvent event) {
				logger.finest("changed(" + event + ")");
			}
			
			@Override
			public void completed(ProgressEvent event) {
				logger.finest("completed(" + event + ")");
			}
			
		});
		
		this.browser.addStatusTextListener(new StatusTextListener() {
			
			@Override
			public void changed(StatusTextEvent event) {
				logger.finest("changed(" + event + ")");
			}
			
		});
		
		this.browser.addTitleListener(new TitleListener() {
			
			@Override
			public void changed(TitleEvent event) {
				logger.finest("changed(" + event + ")");
			}
			
		});
		
		this.browser.addVisibilityWindowListener(new VisibilityWindowListener() {
			
			@Override
			public void hide(WindowEvent event) {
				logger.finest("hide(" + event + ")");
			}
			
			@Override
			public void show(WindowEvent event) {
				logger.finest("show(" + event + ")");
			}
			
		});
		
	}
	
}
