/*
 * Dialog that searches the target thread's board for its next thread. The search button calls
 * execute, which clears old results and starts a RemoteBoardUpdateWorker; the inner Listener
 * passes each delivered batch through filterNextThread and appends matches both to the on-screen
 * List and to the list field, in the same order. On close, the selected row index is mapped
 * through that list into selectedNextThread, which getSelectedNextThread hands back unless no
 * option or Cancel was chosen.
 */
package org.dorvarix.jive2ch.gui.dialog;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Icon;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.gui.J2WorkerListener;
import org.dorvarix.jive2ch.util.TextUtil;
import org.dorvarix.jive2ch.worker.Launcher;
import org.dorvarix.jive2ch.worker.RemoteBoardUpdateWorker;
import org.dorvarix.jive2ch.worker.Worker;

/**
 * 次スレ検索画面を表示します。
 */
public class NextThreadSearchDialog extends J2Dialog {

	private static final Logger logger = Logger.getLogger(NextThreadSearchDialog.class.getName());

	/** 次スレ検索対象となるスレッド */
	private final Thread thread;

	private final Label        message;
	private final Button       exec;
	private final Button       done;
	/**
	 * Rows here line up one-to-one with the list field, so a row index is also an index into list.
	 */
	private final List         candidate;

	/** 候補スレッドのリスト */
	private final java.util.List<Thread> list = new ArrayList<Thread>();

	/** ユーザが選択した次スレ */
	private Thread selectedNextThread = null;

	/**
	 * インスタンスを構築します。
	 *
	 * @param parent ウィンドウの親コンポーネント
	 * @param thread ウィンドウが対象とするスレッド
	 */
	public NextThreadSearchDialog(J2Component parent, Thread thread) {
		super(parent);

		this.setTitle("次スレ検索");
		this.thread = thread;

		Composite panel = this.getMessagePane();
		{
			GridLayout layout = new GridLayout(1, false);
			layout.marginHeight = 0;
			layout.marginWidth  = 0;
			panel.setLayout(layout);
		}
		this.message = new Label(panel, SWT.NONE);
		this.message.setText(thread.getTitle() + "の次スレを検索します");
		{
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			this.message.setLayoutData(gd);
		}
		this.candidate = new List(panel, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		this.candidate.setEnabled(false);
		{
			GridData gd = new GridData(GridData.FILL_BOTH);
			this.candidate.setLayoutData(gd);
		}
		this.candidate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// getSelectionIndex returns -1 when no row is selected, which keeps the
				// show-thread button disabled.
				NextThreadSearchDialog.this.done.setEnabled(NextThreadSearchDialog.this.candidate.getSelectionIndex() >= 0);
			}
		});
		{
			Object[] options = {"検索開始", "スレッド表示", Option.CANCEL};
			this.setOptions(options);
			// The search option starts out unavailable, and done stays disabled until a candidate
			// row is selected.
			this.setOptionAvailable(options[0], false);
			this.setDefaultOption(options[0]);

			this.exec = this.getOptionButton(options[0]);       // 検索開始
			this.exec.addSelectionListener(new SelectionAdapter() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					NextThreadSearchDialog.this.execute();
				}
			});

			this.done = this.getOptionButton(options[1]);       // 完了
			this.done.setEnabled(false);
		}
	}

	/**
	 * ユーザが選択した次スレッドを返します。
	 *
	 * @return 次スレッドのインスタンス、次スレ候補が選択されていない場合は <code>null</code>
	 */
	public Thread getSelectedNextThread(){
		// Cancel or no option yields null even if a row was selected, because close records the
		// selection whichever button closed the dialog.
		if(this.getSelectedOption() == null || this.getSelectedOption() == J2Dialog.Option.CANCEL){
			return null;
		}
		// キャンセルが選ばれなければ、選択中のスレが
		// 次スレ候補スレ指している(はず)
		return selectedNextThread;
	}

	@Override
	public void close(){
		// ボタンクリック時に選択項目を見る
		int  index = candidate.getSelectionIndex();
		// With no row selected, selectedNextThread keeps its previous value, null if nothing was
		// ever selected.
		if(index >= 0){
			selectedNextThread = list.get(index);
		}
		// ウィンドウを閉じる
		super.close();
	}

	private void execute() {
		this.message.setText(this.thread.getBoard().getName() + "板を検索しています...");
		// Rows and list are cleared together so their indexes stay aligned for the new search.
		this.candidate.removeAll();
		this.list.clear();
		this.exec.setEnabled(false);
		this.candidate.setEnabled(false);
		// The earlier candidates are gone, so showing a thread waits for a new choice.
		this.done.setEnabled(false);

		// スレッド更新ワーカースレッドを立ち上げ
		Board board = this.thread.getBoard();
		java.util.List<Thread> existing = Collections.emptyList();
		RemoteBoardUpdateWorker worker = new RemoteBoardUpdateWorker(board, existing, false, true);
		worker.addPropertyChangeListener(GUI.wrapSWTInvoke(this.app, PropertyChangeListener.class));
		// The listener's callbacks change SWT widgets directly and are registered only after
		// wrapping with GUI.wrapSWTInvoke.
		worker.addListener(GUI.wrapSWTInvoke(new Listener(), Worker.Listener.class));
		Launcher.start(worker);
	}

	/**
	 * 指定されたスレッドから対象スレッドの次スレ候補を抽出します。
	 *
	 * @param list 候補となるスレッドのリスト
	 * @return 次スレ候補のリスト
	 */
	private java.util.List<Thread> filterNextThread(java.util.List<Thread> list){
		// The normalised title becomes a regex in which each digit run turns into \d+ and the text
		// around it is quoted, with .* appended. For example abc12def gives \Qabc\E\d+\Qdef\E.*,
		// which matches abc13def followed by anything; String.matches needs a whole match, so
		// candidates must start with that text.
		String title = this.thread.getTitle();
		title = TextUtil.toSearchString(title);
		// 数字非依存部分を正規表現にエスケープ
		Pattern numberPattern = Pattern.compile("\\d+");
		Matcher matcher = numberPattern.matcher(title);
		StringBuilder buffer = new StringBuilder();
		int begin = 0;
		while(matcher.find()){
			// 非数字部分
			String literal = Pattern.quote(title.substring(begin, matcher.start()));
			buffer.append(literal);
			// 数字部分は任意の数字に一致させる
			buffer.append("\\d+");
			begin = matcher.end();
		}
		String literal = Pattern.quote(title.substring(begin));
		buffer.append(literal);
		buffer.append(".*");
		String pattern = buffer.toString();
		logger.finer("次スレ一致パターン: " + pattern);

		// マッチしない要素を除外
		java.util.List<Thread> filter = new ArrayList<Thread>();
		// The target itself is skipped via sameAs, since its own title always fits the pattern.
		for(Thread t : list){
			// 自分と同じものは除外
			if(t.sameAs(this.thread)) continue;

			String candidateTitle = TextUtil.toSearchString(t.getTitle());
			if(candidateTitle.matches(pattern)){
				filter.add(t);
			}
		}
		return filter;
	}

	private class Listener extends J2WorkerListener<Thread,Icon> {

		/**
		 * インスタンスを構築します。
		 */
		public Listener() {
		}

		/**
		 * Each call appends rather than replaces, showing each title with its response count in
		 * parentheses.
		 */
		@Override
		public void processing(java.util.List<Thread> value) {
			// 次スレはパターンマッチで
			value = filterNextThread(value);
			for(Thread t : value){
				NextThreadSearchDialog.this.candidate.add(t.getTitle() + " (" + t.getResponseCount() + ")");
				NextThreadSearchDialog.this.list.add(t);
			}
		}

		@Override
		public void done(Icon ret) {
			// The message counts rows as left after filtering.
			NextThreadSearchDialog.this.exec.setEnabled(true);
			NextThreadSearchDialog.this.candidate.setEnabled(true);
			if(NextThreadSearchDialog.this.candidate.getItemCount() == 0){
				NextThreadSearchDialog.this.message.setText("次スレ候補は見付かりませんでした");
			}else{
				NextThreadSearchDialog.this.message.setText("次スレ候補が" + NextThreadSearchDialog.this.candidate.getItemCount() + "個見付かりました");
			}
		}

		@Override
		public void error(Throwable ex) {
			// Only the search button comes back; the candidate list stays disabled as execute left
			// it.
			NextThreadSearchDialog.this.exec.setEnabled(true);
			super.error(ex);
		}

	}

}
