/*
 * Provides the reply editor under a thread view: name and mail combos, a body text area, option
 * checkboxes and a send button. A post flows through contribute(), which may open a preview, warns
 * about characters the board may not keep and about the posting interval, then hands a Kakiko to a
 * ContributeWorker and locks the send button and body until the nested Listener gets the result.
 * Preferences and the name and mail history are loaded in init() and saved in destroy(). Each
 * history entry stores its last-use time and is dropped after 180 days. InputListener marks the
 * body as it is typed, and EnterListener watches it for new lines.
 */
package org.dorvarix.jive2ch.gui;

import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.LineStyleEvent;
import org.eclipse.swt.custom.LineStyleListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuDetectEvent;
import org.eclipse.swt.events.MenuDetectListener;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Kakiko;
import org.dorvarix.jive2ch.Platform;
import org.dorvarix.jive2ch.Resource;
import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.gui.dialog.MessageDialog;
import org.dorvarix.jive2ch.gui.dialog.PreviewDialog;
import org.dorvarix.jive2ch.util.AADB;
import org.dorvarix.jive2ch.util.Debug;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.TextUtil;
import org.dorvarix.jive2ch.worker.ContributeWorker;
import org.dorvarix.jive2ch.worker.Launcher;
import org.dorvarix.jive2ch.worker.Worker;

/**
 * 書き込みを行うパネルです。
 */
public class KakikoPanel extends J2Component {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(KakikoPanel.class.getName());

	/**
	 * Null until a thread is set, and while null the send button and body stay disabled. The two
	 * maps hold each name or mail ever posted with the time of its last use, and they feed the
	 * combo drop-downs.
	 */
	private Thread thread = null;
	private final Map<String,Date> cachedName = new HashMap<String,Date>();
	private final Map<String,Date> cachedMail = new HashMap<String,Date>();

	private final Combo name;
	private final Combo mail;
	private final StyledText content;
	private final Button sage;
	private final Button enterWriting;
	private final Button preview;
	private final Button exec;

	/**
	 * インスタンスを構築します。
	 * @param parent 親ペイン
	 * @param cmp 親コンポジット
	 * @param thread スレッド
	 */
	public KakikoPanel(final J2MultiPane parent, final Composite cmp, final Thread thread) {
		super(cmp, SWT.NONE);

		// Binds the platform modifier plus A to the Ctrl+A action of the styled text, so
		// select-all works with either key.
		final int META = Platform.META;

		GridLayout layout;
		Label label;
		GridData gd;

		layout = new GridLayout(2, false);
		layout.marginTop = 2;
		layout.horizontalSpacing = 2;
		layout.verticalSpacing = 1;
		layout.marginHeight = 0;
		layout.marginWidth = 0;

		this.setLayout(layout);
		label = new Label(this, SWT.RIGHT);
		label.setText("名前");

		final Composite toolbar = new Composite(this, SWT.NONE);
		layout = new GridLayout(6, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		toolbar.setLayout(layout);
		toolbar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.name = new Combo(toolbar, SWT.DROP_DOWN);
		this.name.setFont(GUI.deriveFontSize(this.name, 0.9f));
		gd = new GridData();
		gd.widthHint = 100;
		this.name.setLayoutData(gd);

		label = new Label(toolbar, SWT.RIGHT);
		label.setText("メール");
		this.mail = new Combo(toolbar, SWT.DROP_DOWN);
		this.mail.setFont(GUI.deriveFontSize(this.mail, 0.9f));
		gd = new GridData();
		gd.widthHint = 100;
		this.mail.setLayoutData(gd);

		this.sage = new Button(toolbar, SWT.CHECK);
		this.sage.setText("sage");

		this.enterWriting = new Button(toolbar, SWT.CHECK);
		this.enterWriting.setText("ENTERで書き込み");

		this.preview = new Button(toolbar, SWT.CHECK);
		this.preview.setText("プレビュー");

		label = new Label(this, SWT.NONE);
		label.setText("本文");
		gd = new GridData();
		gd.verticalAlignment = SWT.TOP;
		label.setLayoutData(gd);

		final Composite cont = new Composite(this, SWT.NONE);
		layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		cont.setLayout(layout);
		cont.setLayoutData(new GridData(GridData.FILL_BOTH));

		this.content = new StyledText(cont, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		this.initContextMenu(this.content);

		this.content.setKeyBinding(META + 'A', SWT.CTRL | 'A');
		gd = new GridData(GridData.FILL_BOTH);
		this.content.setLayoutData(gd);

		this.exec = new Button(cont, SWT.FLAT);
		this.exec.setImage(Resource.loadImage(this.exec.getDisplay(), "mail-forward.png"));
		this.exec.setToolTipText("書き込みを行います");
		gd = new GridData();
		gd.verticalAlignment = SWT.BOTTOM;
		gd.widthHint = 40;
		gd.heightHint = 40;
		this.exec.setLayoutData(gd);

		// Tab order runs through the toolbar widgets, then the body, then the send button.
		this.setTabList(new Control[]{ toolbar, cont });
		toolbar.setTabList(new Control[]{ this.name, this.mail, this.sage, this.enterWriting, this.preview });
		cont.setTabList(new Control[]{ this.content, this.exec });

		// イベントの登録
		final InputListener l = new InputListener();
		this.content.addLineStyleListener(l);
		this.content.addVerifyKeyListener(l);
		this.exec.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				KakikoPanel.this.contribute();
			}
		});
		// Checking sage puts "sage" in the mail box, and unchecking empties the mail box whatever
		// it held. Setting the text fires the mail listener below, which keeps the box checked
		// only while the mail text is exactly "sage".
		this.sage.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(final SelectionEvent e) {
				if(KakikoPanel.this.sage.getSelection()){
					KakikoPanel.this.mail.setText("sage");
				} else {
					KakikoPanel.this.mail.setText("");
				}
			}
		});
		this.mail.addModifyListener(new ModifyListener() {
			public void modifyText(final ModifyEvent e){
				KakikoPanel.this.sage.setSelection(KakikoPanel.this.mail.getText().equals("sage"));
			}
		});
		// A second route to posting on Enter, separate from the key handling in InputListener.
		this.content.addModifyListener(new EnterListener());
		// Runs last so that the enabled state of the send button and body matches whether a thread
		// was given.
		this.setThread(thread);

	}

	/**
	 * {@inheritDoc}
	 */
	public void init(){
		super.init();
		final Scrap scrap = this.app.scrap.subscrap("kakiko.");
		this.enterWriting.setSelection(scrap.getBoolean("enterWriting", false));
		this.preview.setSelection(scrap.getBoolean("preview", true));
		// 180 is the expiry in days. setupCache runs before the sage flag is applied, so the
		// "sage" text set below survives the combo rebuild.
		parseCache(this.cachedName, scrap.getString("cache.name", ""), 180);
		parseCache(this.cachedMail, scrap.getString("cache.mail", ""), 180);
		this.setupCache();
		this.sage.setSelection(scrap.getBoolean("sage", false));
		if(this.sage.getSelection()){
			this.mail.setText("sage");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void destroy(){
		final Scrap scrap = this.app.scrap.subscrap("kakiko.");
		scrap.setBoolean("sage", this.sage.getSelection());
		scrap.setBoolean("enterWriting", this.enterWriting.getSelection());
		scrap.setBoolean("preview", this.preview.getSelection());
		// buildCache drops entries older than 180 days, so they are not saved.
		scrap.setString("cache.name", buildCache(this.cachedName, 180));
		scrap.setString("cache.mail", buildCache(this.cachedMail, 180));
		super.destroy();
	}

	/**
	 * 指定された文字列を書き込み内容に追加します。
	 * 既に内容が追加されている場合は改行を挿入します。
	 * @param text テキスト
	 */
	public void edit(final String text){
		final String input = this.content.getText();
		// A body holding only whitespace is replaced, not appended to. Otherwise the new text goes
		// on a new line. The caret is then moved to the end.
		if(input.trim().length() == 0){
			this.content.setText(text);
		} else {
			this.content.setText(input + Text.DELIMITER + text);
		}
		this.content.setSelection(this.content.getText().length());
		this.content.forceFocus();
	}

	/**
	 * 現在の書き込み内容を返します。
	 * @return 書き込み内容
	 */
	public Kakiko getKakiko(){
		return new Kakiko(this.name.getText(), this.mail.getText(), this.content.getText());
	}

	/**
	 * 書き込み内容を設定します。
	 * @param kakiko 書き込み内容
	 */
	public void setKakiko(final Kakiko kakiko){
		this.name.setText(kakiko.getName());
		this.mail.setText(kakiko.getMail());
		this.content.setText(kakiko.getContent());
	}

	/**
	 * 書き込みを行います。
	 */
	public void contribute(){
		// Only a zero-length body is refused, so a body of spaces still goes on to be posted.
		if(this.content.getText().length() == 0){
			this.messageBox("内容がないですよ");
			this.content.forceFocus();
			return;
		}

		boolean forceContinueCheck = false;
		// preview() already runs the bad-character check. When it returns true, forceContinueCheck
		// is set so that check is skipped here and the user is not asked twice.
		if(this.preview.getSelection()){
			if(!this.preview()){
				this.content.forceFocus();
				return;
			}
			forceContinueCheck = true;
		}

		logger.fine("書き込みを行いっています...");
		final String name = this.name.getText();
		final String mail = this.mail.getText();
		String content = this.content.getText();
		final Set<Character> invalid = new HashSet<Character>();
		content = this.normalize(content, invalid);
		if(!forceContinueCheck && !this.checkContinue(invalid)){
			this.content.forceFocus();
			return;
		}

		// The history is updated before the interval check, so a post cancelled at that dialog
		// still records its name and mail.
		this.cachedName.put(name, new Date());
		this.cachedMail.put(mail, new Date());
		this.setupCache();

		final Board board = this.thread.getBoard();
		// Example: with an interval of 30000 ms and a last post 10000 ms ago, 20000 ms remain, so
		// the dialog opens and shows 20 seconds left.
		if(board.getContributeInterval() > 0){
			final Date recent = board.getContributeDate();
			final long interval = board.getContributeInterval();
			final long now = System.currentTimeMillis();
			if(recent != null && now - recent.getTime() < interval){
				logger.finer("連続書き込み規制の続行確認");
				if(!checkContinue(recent.getTime(), interval)){
					return;
				}
			}
		}

		// The button and body stay disabled until Listener.done or Listener.error turns them back
		// on.
		this.exec.setEnabled(false);
		this.content.setEnabled(false);
		final Kakiko kakiko = new Kakiko(name, mail, content);
		final ContributeWorker worker = new ContributeWorker(this.thread, kakiko);
		// The worker reports back through two listeners, each wrapped by GUI.wrapSWTInvoke: the
		// application gets property changes, and the nested Listener gets the result.
		worker.addPropertyChangeListener(GUI.wrapSWTInvoke(this.app, PropertyChangeListener.class));
		worker.addListener(GUI.wrapSWTInvoke(new Listener(), Worker.Listener.class));
		Launcher.start(worker);
		this.content.forceFocus();
	}

	/**
	 * スレッドを設定します。
	 * @param thread スレッド
	 */
	public void setThread(final Thread thread){
		this.thread = thread;
		this.exec.setEnabled(thread != null);
		this.content.setEnabled(thread != null);
	}

	// プレビューを表示し、書き込みを続行する場合に true を返します
	private boolean preview(){

		// An empty name is previewed as the board's BBS_NONAME_NAME setting, or as the built-in
		// default name when the board sets none.
		String name = this.name.getText();
		if(name.length() == 0){
			final Properties s = this.thread.getBoard().getSettings();
			name = s.getProperty("BBS_NONAME_NAME", "名無しさん＠Jive2ch");
		}

		final Set<Character> invalid = new HashSet<Character>();
		// The body gets a leading space and is normalized. Then '<' is escaped and each CRLF or LF
		// becomes " <br> ", so the text is shaped like a received response before it goes into the
		// preview dialog as response number 1.
		String content = " " + this.content.getText();
		content = this.normalize(content, invalid);
		content = content.replaceAll("<", "&lt;");
		content = content.replaceAll("\r?\n", " <br> ");
		if(!this.checkContinue(invalid)){
			return false;
		}

		final Response res = new Response(name, this.mail.getText(), content);
		res.setNumber(1);
		res.setAsciiArt(TextUtil.isAsciiArt(res));
		try {
			final PreviewDialog dialog = new PreviewDialog(this, this.thread, res);
			dialog.open();
			if(dialog.getSelectedOption() == J2Dialog.Option.OK){
				return true;
			}
		} catch (final IOException ex) {
			fatal(ex);
			return false;
		}
		// Reached when the dialog closes with any option other than OK.
		this.content.setFocus();
		return false;
	}

	private boolean checkContinue(final Set<Character> invalid){
		// An empty set returns true without a dialog. Otherwise each character is listed with its
		// literal form and code point, for example 0x2661 formats as " (U+2661)". Cancel is the
		// default choice.
		if(invalid.size() > 0){
			final StringBuilder buffer = new StringBuilder();
			for(final char ch : invalid){
				buffer.append(Debug.literal(ch));
				buffer.append('\t');
				buffer.append(String.format(" (U+%04X)", (int)ch));
				buffer.append('\n');
			}
			final MessageDialog dialog = new MessageDialog(this);
			dialog.setMessage("この板に書き込むと化けてしまいそうな文字が含まれています\n続行しますか?");
			dialog.setDescription(buffer.toString());
			dialog.setDescriptionVisible(true);
			dialog.setOptionIcon(this.getShell().getDisplay().getSystemImage(SWT.ICON_QUESTION));
			dialog.setOptions(J2Dialog.Option.CONTINUE, J2Dialog.Option.CANCEL);
			dialog.setDefaultOption(J2Dialog.Option.CANCEL);
			dialog.open(true);
			if(dialog.getSelectedOption() != J2Dialog.Option.CONTINUE){
				this.content.setFocus();
				return false;
			}
		}
		return true;
	}

	private boolean checkContinue(final long recent, final long interval){
		// %1$ is the seconds left and %2$ is the interval in seconds. Integer division truncates,
		// so 12400 ms left shows as 12.
		final String format = "このまま書き込むと連続書き込み規制に引っかかる可能性があります。\n" +
			"書き込みを続行しますか? (%2$,d秒規制の残り%1$,d秒)";
		final MessageDialog dialog = new MessageDialog(this);
		dialog.setMessage(String.format(format,
			(recent+interval-System.currentTimeMillis())/1000,
			interval/1000));
		dialog.setDescriptionVisible(false);
		dialog.setOptionIcon(this.getShell().getDisplay().getSystemImage(SWT.ICON_QUESTION));
		dialog.setOptions(J2Dialog.Option.CONTINUE, J2Dialog.Option.CANCEL);
		// Unlike the bad-character dialog, Continue is the default choice here.
		dialog.setDefaultOption(J2Dialog.Option.CONTINUE);

		final long time = recent + interval;
		// Rewrites the countdown text once a second, never going below 0, and cancels itself once
		// it reaches 0.
		final GUI.SWTTimerTask task = new GUI.SWTTimerTask(){
			@Override public void asyncExec(){
				final long left = Math.max(0, (time - System.currentTimeMillis())/1000);
				final long intv = interval/1000;
				dialog.setMessage(String.format(format, left, intv));
				if(left <= 0){
					this.cancel();
				}
			}
		};

		// Delays the first tick to the next whole second of the clock. If the current millisecond
		// part is 300, the delay is 700 ms.
		final Calendar cal = Calendar.getInstance();
		final long tm = cal.getTimeInMillis();
		cal.clear(Calendar.MILLISECOND);
		cal.add(Calendar.SECOND, 1);
		final long delay = Math.max(0, cal.getTimeInMillis()-tm);

		GUI.scheduleAtFixedRate(task, delay, 1000);
		try {
			dialog.open(true);
		} finally {
			task.cancel();
		}
		if(dialog.getSelectedOption() != J2Dialog.Option.CONTINUE){
			this.content.setFocus();
			return false;
		}
		return true;
	}

	// 文字列を正規化します
	private String normalize(final String text, final Set<Character> invalid){
		final Properties prop = this.thread.getBoard().getSettings();
		// Only a BBS_UNICODE value of "pass", in any letter case, lets Unicode through. A missing
		// setting counts as "change".
		final boolean unicode = prop.getProperty("BBS_UNICODE", "change").equalsIgnoreCase("pass");
		return TextUtil.normalizeToContribute(text, invalid, unicode);
	}

	private void inputAA(){
		logger.finest("inputAA()");
		final Menu menu = new Menu(this.content);
		final List<AADB.Tag> tags = this.app.aadb.getTags();
		for(final AADB.Tag t : tags){
			this.createAAMenuItem(menu, t);
		}
		// The separator is added only when there is at least one tag above the management item.
		if(menu.getItemCount() > 0){
			new MenuItem(menu, SWT.SEPARATOR | SWT.HORIZONTAL);
		}
		final MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("AAの管理...");
		item.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(final SelectionEvent e){
				KakikoPanel.this.getAppFrame().prefAA();
			}
		});

		// Flushes the AA store once the popup closes, whichever item was chosen.
		menu.addMenuListener(new MenuAdapter(){
			public void menuHidden(final MenuEvent e){
				KakikoPanel.this.app.aadb.flush();
			}
		});

		// Places the popup one line below the caret, converting from widget coordinates to display
		// coordinates.
		final int offset = this.content.getCaretOffset();
		final Point p = this.content.getLocationAtOffset(offset);
		p.y += this.content.getLineHeight();
		menu.setLocation(this.content.toDisplay(p));
		menu.setVisible(true);

	}

	private void createAAMenuItem(final Menu parent, final AADB.Tag tag){
		final MenuItem item = new MenuItem(parent, SWT.CASCADE);
		item.setText(tag.getName());
		item.setImage(GUI.ICON_FOLDER);
		item.setData(tag.getCanonicalName());
		// The submenu starts empty and is filled each time it is shown, so a tag's contents are
		// loaded only when they are opened.
		final Menu menu = new Menu(parent);
		item.setMenu(menu);
		menu.addMenuListener(new MenuAdapter(){
			public void menuShown(final MenuEvent e){
				KakikoPanel.this.openAAMenuItem(menu, tag);
			}
		});
	}

	private void openAAMenuItem(final Menu parent, final AADB.Tag tag){
		// Disposes what the last showing built, so showing the menu again does not duplicate
		// items. Child tags come first, then that tag's AAs.
		for(final MenuItem item : parent.getItems()){
			item.dispose();
		}
		for(final AADB.Tag c : tag.getChild()){
			this.createAAMenuItem(parent, c);
		}
		try {
			for(final AADB.AA aa : this.app.aadb.getAA(tag.getCanonicalName())){
				// The text is copied into a local before the listener is made, and insert()
				// replaces any selected text with it.
				final String aaText = aa.getAA();
				final MenuItem item = new MenuItem(parent, SWT.PUSH);
				item.setText(aa.getName());
				item.setImage(aa.getImage());
				item.addSelectionListener(new SelectionAdapter(){
					public void widgetSelected(final SelectionEvent e){
						KakikoPanel.this.content.insert(aaText);
					}
				});
			}
		} catch (final IOException ex) {
			fatal(ex);
		}
	}

	private void setupCache(){
		String name = this.name.getText();
		// Saves the typed text and sets it back after the rebuild. Entries are sorted in natural
		// String order, and an empty name is listed like any other.
		this.name.removeAll();
		List<String> list = new ArrayList<String>(this.cachedName.keySet());
		Collections.sort(list);
		for(final String n : list){
			this.name.add(n);
		}
		this.name.setText(name);
		String mail = this.mail.getText();
		this.mail.removeAll();
		list = new ArrayList<String>(this.cachedMail.keySet());
		Collections.sort(list);
		for(final String n : list){
			this.mail.add(n);
		}
		this.mail.setText(mail);
	}

	private void initContextMenu(final Control ctrl){
		final Menu menu = new Menu(ctrl);
		final MenuItem urlenc = new MenuItem(menu, SWT.PUSH);
		urlenc.setText("選択範囲をURLエンコード");
		urlenc.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(final SelectionEvent e){
				final String text = KakikoPanel.this.content.getSelectionText();
				KakikoPanel.this.content.insert(encode(text));
			}
		});
		final MenuItem urldec = new MenuItem(menu, SWT.PUSH);
		urldec.setText("選択範囲をURLデコード");
		urldec.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(final SelectionEvent e){
				final String text = KakikoPanel.this.content.getSelectionText();
				KakikoPanel.this.content.insert(decode(text));
			}
		});
		final MenuItem aainput = new MenuItem(menu, SWT.PUSH);
		aainput.setText("AA入力");
		aainput.setAccelerator(SWT.CTRL | ' ');
		aainput.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(final SelectionEvent e){
				inputAA();
			}
		});
		ctrl.setMenu(menu);
		// The encode and decode items are enabled only while some text is selected. AA input stays
		// enabled.
		ctrl.addMenuDetectListener(new MenuDetectListener(){
			public void menuDetected(final MenuDetectEvent e){
				final boolean select = KakikoPanel.this.content.getSelectionCount() > 0;
				urlenc.setEnabled(select);
				urldec.setEnabled(select);
			}
		});
	}


	private static String encode(final String text){
		try {
			// Uses form encoding in UTF-8, so "a b" becomes "a+b".
			return URLEncoder.encode(text, IO.UTF8.name());
		} catch (final IOException ex) {
			fatal(ex);
			return text;
		}
	}

	/**
	 * '+' becomes a space. "%uXXXX" becomes one UTF-16 unit. Consecutive "%XX" are bytes read as
	 * UTF-8, so "%E3%81%82" yields U+3042. When the hex does not parse, or too few characters
	 * follow, the '%' is kept and the characters after it are copied as they are.
	 */
	private static String decode(final String text){
		final StringBuilder buffer = new StringBuilder();
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for(int i=0; i<text.length(); i++){
			char ch = text.charAt(i);
			// Takes the byte path only when two characters follow the '%' and the next one is not
			// 'u'. Example: "%41%u3042" gives the byte 0x41, then the '%u' branch below gives
			// U+3042.
			if(ch == '%' && i + 2 < text.length() && Character.toLowerCase(text.charAt(i+1)) != 'u'){
				try {
					bytes.write(Integer.parseInt(text.substring(i+1, i+3), 16));
					i += 2;
					continue;
				} catch (final NumberFormatException ex){
					logger.finer("不正なURLエンコード形式: " + ex);
				}
			}
			// Any other character first flushes the pending bytes. This way a run of %XX bytes is
			// decoded as one UTF-8 sequence and is not split.
			buffer.append(new String(bytes.toByteArray(), IO.UTF8));
			bytes.reset();
			if(ch == '+'){
				buffer.append(' ');
			} else if(ch == '%'){
				try {
					// The '%u' form needs four characters after the 'u'. If they are missing or do
					// not parse, ch is still '%' and only the '%' is appended.
					if(i + 5 < text.length() && Character.toLowerCase(text.charAt(i+1)) == 'u'){
						final String num = text.substring(i+2, i+6);
						ch = (char)Integer.parseInt(num, 16);
						i += 5;
					}
				} catch (final NumberFormatException ex){
					logger.finer("不正なURLエンコード形式: " + ex);
				}
				buffer.append(ch);
			} else {
				buffer.append(ch);
			}
		}
		// Flushes bytes left over when the text ends on a %XX run.
		buffer.append(new String(bytes.toByteArray(), IO.UTF8));
		return buffer.toString();
	}

	private static void parseCache(final Map<String,Date> cache, final String value, final long expireDate){
		final long now = System.currentTimeMillis();
		// Each line holds "name=millis". The split uses lastIndexOf, so a name containing '=' is
		// kept whole. An empty value gives no entries, and lines without '=' are skipped.
		final String[] elem = value.split("\n+");
		for(final String s : elem){
			final int sep = s.lastIndexOf('=');
			if(sep < 0) continue;
			try {
				final String name = s.substring(0, sep);
				final long time = Long.parseLong(s.substring(sep + 1).trim());
				// The long literals keep the product in long arithmetic: 180 days is
				// 15,552,000,000 ms, which does not fit in an int.
				if(now - time < expireDate * 24L * 60L * 60L * 1000L){
					cache.put(name, new Date(time));
				} else {
					logger.finest("キャッシュされていた名前またはメールアドレスの期限 ("
							+ expireDate + "日) が切れました: " + name);
				}
			} catch (final NumberFormatException ex){
				logger.warning("日付の数値が不正です: " + s);
			}
		}
	}

	/**
	 * Writes the same "name=millis" lines that parseCache reads, leaving out entries older than
	 * expireDate days.
	 */
	private static String buildCache(final Map<String,Date> cache, final long expireDate){
		final long now = System.currentTimeMillis();
		final StringBuilder buffer = new StringBuilder();
		for(final Map.Entry<String,Date> e : cache.entrySet()){
			final String key = e.getKey();
			final Date value = e.getValue();
			if(now - value.getTime() < expireDate * 24L * 60L * 60L * 1000L){
				buffer.append(key).append('=').append(value.getTime()).append('\n');
			}
		}
		return buffer.toString();
	}

	/**
	 * Styles each line as it is drawn and handles keys in the body.
	 */
	private class InputListener implements LineStyleListener, VerifyKeyListener {

		private final CharsetEncoder encoder;
		private Color underline;
		private Color pointer;

		public InputListener(){
			// Shift_JIS sets which characters are marked as ones that may not survive.
			this.encoder = IO.SJIS.newEncoder();
			this.underline = getShell().getDisplay().getSystemColor(SWT.COLOR_RED);
			this.pointer = getShell().getDisplay().getSystemColor(SWT.COLOR_BLUE);
		}

		public void lineGetStyle(final LineStyleEvent e){
			final String text = e.lineText;
			final List<StyleRange> range = new ArrayList<StyleRange>();
			// Each char that Shift_JIS cannot encode gets its own one-character red squiggly
			// underline. StyleRange offsets are absolute, so lineOffset is added to each index.
			for(int i=0; i<text.length(); i++){
				if(!this.encoder.canEncode(text.charAt(i))){
					final StyleRange r = new StyleRange();
					r.start = e.lineOffset + i;
					r.length = 1;
					r.underline = true;
					r.underlineColor = this.underline;
					r.underlineStyle = SWT.UNDERLINE_SQUIGGLE;
					range.add(r);
				}
			}
			// Blue text for each match of TextUtil.PATTERN_POINTER in the line.
			final Matcher m = TextUtil.PATTERN_POINTER.matcher(text);
			while(m.find()){
				final StyleRange r = new StyleRange();
				r.start = e.lineOffset + m.start();
				r.length = m.end() - m.start();
				r.foreground = this.pointer;
				range.add(r);
			}
			e.styles = range.toArray(new StyleRange[range.size()]);
		}

		public void verifyKey(final VerifyEvent e){
			if(logger.isLoggable(Level.FINEST)){
				logger.finest(GUI.toString(e) + ": " + e.toString());
			}

			// Shift+Enter always posts, and a plain Enter posts only when "ENTERで書き込み" is checked.
			// SWT.LF covers a line feed. doit=false keeps the newline out of the text.
			if(e.stateMask == SWT.SHIFT && (e.keyCode == SWT.CR || e.keyCode == SWT.LF)){
				KakikoPanel.this.contribute(); e.doit = false;
			} else if(e.stateMask == SWT.NONE && (e.keyCode == SWT.CR || e.keyCode == SWT.LF) && KakikoPanel.this.enterWriting.getSelection()){
				KakikoPanel.this.contribute(); e.doit = false;
			} else if(e.stateMask == SWT.CTRL && e.keyCode == ' '){
				KakikoPanel.this.inputAA(); e.doit = false;
			} else if(e.stateMask == SWT.NONE && e.keyCode == SWT.TAB){
				KakikoPanel.this.exec.forceFocus(); e.doit = false;
			}

		}
	}

	private class Listener extends Worker.Adapter<Object,Boolean> {

		/**
		 * On failure this returns right after re-enabling the send button and the body, so the
		 * text can be edited for the next try.
		 */
		public void done(final Boolean ret) {
			KakikoPanel.this.exec.setEnabled(true);
			if(!ret){
				KakikoPanel.this.content.setEnabled(true);
				logger.finer("書き込みに失敗しました");
				return;
			}
			// On success the body is cleared and enabled again.
			logger.info("書き込みが完了しました");
			KakikoPanel.this.content.setText("");
			KakikoPanel.this.content.setEnabled(true);
			final Date now = new Date();
			final Board board = KakikoPanel.this.thread.getBoard();
			final Date prev = KakikoPanel.this.thread.getContributeDate();
			// If this thread's previous post was within the board's interval and this one still
			// went through, the board's interval is set to 0. From then on contribute() skips the
			// interval warning for that board.
			if(prev != null && now.getTime() - prev.getTime() < board.getContributeInterval()){
				board.setContributeInterval(0);
				logger.fine("連続書き込み規制が解除されました");
			}
			// The time is recorded only after the check above, so the check compares against the
			// earlier post.
			KakikoPanel.this.thread.setContributeDate(now);
			KakikoPanel.this.getAppFrame().refreshThreadContent(false);
		}

		public void error(final Throwable ex) {
			// Re-enables both widgets before handing the error to the adapter's default handling.
			KakikoPanel.this.exec.setEnabled(true);
			KakikoPanel.this.content.setEnabled(true);
			super.error(ex);
		}

	}

	private class EnterListener implements ModifyListener {

		/**
		 * The line count as of the last change. It starts from the body's text when the listener
		 * is built.
		 */
		private int lines = 0;

		public EnterListener(){
			this.lines = this.getLines();
		}

		public void modifyText(final ModifyEvent e){
			final int lines = this.getLines();
			// Only a line added since the last change posts.
			final boolean added = lines > this.lines;
			this.lines = lines;
			// Any change that raises the line count posts while "ENTERで書き込み" is checked. This
			// includes a paste or edit() adding a line, not only a typed Enter.
			if(added && KakikoPanel.this.enterWriting.getSelection()){
				KakikoPanel.this.contribute();
			}
		}

		private int getLines(){
			final String str = KakikoPanel.this.content.getText();
			// The count is the number of '\n' characters plus one, so "" gives 1 and "a\nb" gives
			// 2.
			int lines = 1;
			for(int i=0; i<str.length(); i++){
				if(str.charAt(i) == '\n'){
					lines++;
				}
			}
			logger.finest("書き込み内容の行数: " + lines + "行");
			return lines;
		}

	}

}
