/*
 * Asks for a BBSMENU URL, then fetches it in a BBSMenuUpdateWorker that is given the local file,
 * and shows the worker's progress on a bar. The start button's listener disables both buttons and
 * calls asyncExec. The worker's listener appends category batches to a list, forwards property
 * changes to propertyChange, and closes the dialog when the worker is done or fails.
 * getCategoryList returns what was collected.
 */
package org.dorvarix.jive2ch.gui.dialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Text;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.gui.J2WorkerListener;
import org.dorvarix.jive2ch.worker.BBSMenuUpdateWorker;
import org.dorvarix.jive2ch.worker.Launcher;
import org.dorvarix.jive2ch.worker.Worker;

public class BBSMenuUpdateDialog extends J2Dialog implements PropertyChangeListener {

	private static final Logger logger = Logger.getLogger(BBSMenuUpdateDialog.class.getName());
	
	private final File localFile;
	private final Text url;
	private final ProgressBar prog;
	/**
	 * Null until an update starts; asyncExec replaces it with an empty list, which the worker's
	 * batches fill.
	 */
	private List<Category> categories = null;

	/**
	 * インスタンスを生成します.
	 * @param parent 親
	 * @param u BBSMENUのURL
	 * @param localFile 更新先のローカルファイル
	 * @param msg ダイアログに表示するメッセージ
	 */
	public BBSMenuUpdateDialog(J2Component parent, String u, File localFile, String msg) {
		super(parent, SWT.APPLICATION_MODAL|SWT.DIALOG_TRIM);

		this.localFile = localFile;
		Composite panel = this.getMessagePane();

		panel.setLayout(new GridLayout(1, false));
		Label label = new Label(panel, SWT.NONE);
		label.setText(msg);

		this.url = new Text(panel, SWT.BORDER|SWT.SINGLE);
		url.setText(u);
		url.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		this.prog = new ProgressBar(panel, SWT.BORDER);
		prog.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Object[] options = new Object[] {"更新開始", Option.CANCEL};
		this.setTitle("BBSメニューの更新");
		this.setOptions(options);
		this.setDefaultOption(options[0]);
		// Unavailable only keeps the start button from closing the dialog: it starts the update
		// with the given URL, and done or error closes the dialog. Editing the URL enables it
		// while the text parses.
		this.setOptionAvailable(options[0], false);

		Button ok = this.getOptionButton(options[0]);
		Button cancel = this.getOptionButton(options[1]);
		url.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				try {
					new URL(url.getText());
					ok.setEnabled(true);
				} catch(MalformedURLException ex){
					ok.setEnabled(false);
				}
			}
		});
		// Both buttons are disabled so the user can neither restart nor cancel while the worker
		// runs.
		ok.addSelectionListener(new SelectionAdapter(){
			@Override
			public void widgetSelected(SelectionEvent e) {
				logger.finer("BBSメニューを更新しています...: " + url.getText()); 
				ok.setEnabled(false); 
				cancel.setEnabled(false); 
				asyncExec();
			}
		});

		this.moveCenterOfDisplay();
	}
	
	/**
	 * 取得されたカテゴリのリストを取得します.
	 * @return カテゴリのリスト
	 */
	public List<Category> getCategoryList(){
		// Returns null if no update was started, and otherwise the list filled so far.
		return this.categories;
	}
	
	/**
	 * BBSMENUを取得します.
	 */
	private void asyncExec(){

		URL url = null;
		try {
			// The text is parsed again here; if that fails, a warning is logged and no worker
			// starts.
			url = new URL(this.url.getText());
		} catch(MalformedURLException ex){
			logger.log(Level.WARNING, "不正なURLで実行が試みられました: " + this.url.getText(), ex);
			return;
		}
		
		this.categories = new ArrayList<Category>();
		BBSMenuUpdateWorker worker = new BBSMenuUpdateWorker(url, this.localFile);
		// The listener is wrapped by GUI.wrapSWTInvoke as a Worker.Listener before it is added to
		// the worker.
		worker.addListener(GUI.wrapSWTInvoke(new J2WorkerListener<Category, Object>(){
			
			@Override
			public void processing(List<Category> value) {
				categories.addAll(value);
			}
			
			@Override
			public void propertyChange(PropertyChangeEvent e) {
				BBSMenuUpdateDialog.this.propertyChange(e);
			}
			
			@Override
			public void done(Object result) {
				BBSMenuUpdateDialog.this.close();
			}
			
			@Override
			public void error(Throwable ex) {
				// The inherited error handling runs before the dialog closes.
				super.error(ex);
				BBSMenuUpdateDialog.this.close();
			}
		}, Worker.Listener.class));
		Launcher.start(worker);
		
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		logger.finest("propertyChange(" + e.getPropertyName() + "," + e.getOldValue() + " -> " + e.getNewValue() + ")");
		// Events that arrive after the bar has been disposed are ignored.
		if(this.prog.isDisposed()){
			return;
		}
		if(e.getPropertyName().equals("progress")){
			// "progress" and "minimum" values are cast to Integer, while "maximum" accepts any
			// Number.
			this.prog.setSelection(((Integer)e.getNewValue()).intValue());
		} else if(e.getPropertyName().equals("minimum")){
			this.prog.setMinimum(((Integer)e.getNewValue()).intValue());
		} else if(e.getPropertyName().equals("maximum")){
			// "maximum" is read as any Number. INDETERMINATE and DISABLE are handled apart from
			// ordinary values: both pause the bar, and the second also resets it to 0/0.
			int max = ((Number)e.getNewValue()).intValue();
			if(max == Worker.INDETERMINATE){
				this.prog.setState(SWT.PAUSED);
				this.prog.setMaximum(Integer.MAX_VALUE);
			} else if(max == Worker.DISABLE){
				this.prog.setState(SWT.PAUSED);
				this.prog.setSelection(0);
				this.prog.setMaximum(0);
				this.prog.setMinimum(0);
			} else {
				this.prog.setState(SWT.NORMAL);
				this.prog.setMaximum(max);
			}
		}
	}

}
