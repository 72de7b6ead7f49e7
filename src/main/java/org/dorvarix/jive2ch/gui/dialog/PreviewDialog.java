/*
 * Modal dialog that previews one response in a ThreadBrowser and, below it, shows the current time
 * on the board's server. RemoteTimeUpdator tasks drive the clock label: each draws the time and
 * schedules a fresh task for the next whole server second.
 */
package org.dorvarix.jive2ch.gui.dialog;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.Thread;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.gui.GUI;
import org.dorvarix.jive2ch.gui.J2Component;
import org.dorvarix.jive2ch.gui.J2Dialog;
import org.dorvarix.jive2ch.gui.ThreadBrowser;

/**
 * 書き込みのプレビュー画面を表示します。
 */
public class PreviewDialog extends J2Dialog {

	private final ThreadBrowser        browser;
	private final Label                remoteTime;

	/**
	 * インスタンスを構築します。
	 *
	 * @param parent ウィンドウの親コンポーネント
	 */
	public PreviewDialog(J2Component parent, Thread thread, Response res) throws IOException {
		super(parent, SWT.APPLICATION_MODAL | SWT.BORDER | SWT.CLOSE | SWT.TITLE | SWT.RESIZE);
		this.setTitle("書き込みプレビュー");

		Composite panel = this.getMessagePane();
		{
			GridLayout layout = new GridLayout(1, false);
			layout.horizontalSpacing  = 0;
			layout.verticalSpacing    = 1;
			layout.marginWidth  = 0;
			layout.marginHeight = 0;
			layout.marginTop = 5;
			panel.setLayout(layout);
		}
		this.browser = new ThreadBrowser(panel, SWT.NONE);
		{
			GridData gd = new GridData(GridData.FILL_BOTH);
			// Size hints give the browser an initial 500x200 area, and FILL_BOTH lets it grow when
			// the dialog is resized.
			gd.widthHint      = 500;
			gd.heightHint     = 200;
			this.browser.setLayoutData(gd);
		}
		String host = thread.getBoard().getURI().getHost();
		this.remoteTime = new Label(panel, SWT.RIGHT);
		{
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			this.remoteTime.setLayoutData(gd);
			this.remoteTime.setToolTipText(new StringBuilder()
					.append("書き込み先のサーバ ")
					.append(host)
					.append(" の現在時刻です (±500ms程度の誤差があります)。")
					.append("実際の書き込み時刻はこれにネットワーク遅延やサーバ遅延などを加算した時刻となります。")
					.toString());
		}

		this.setOptionIcon(null);
		this.setOptions(Option.OK, Option.CANCEL);
		this.setDefaultOption(Option.OK);

		List<Response> list = new ArrayList<Response>();
		list.add(res);
		this.browser.showBaseHTML();
		this.browser.setThread(thread);
		this.browser.addResponse(list);

		// A delay of 0 runs the first update right away; later ones are chained from asyncExec.
		GUI.schedule(this.new RemoteTimeUpdator(host), 0L);
	}

	private class RemoteTimeUpdator extends GUI.SWTTimerTask {
		private final String host;
		private final DateFormat df = new SimpleDateFormat("yyyy/MM/dd(E) HH:mm:ss");

		public RemoteTimeUpdator(String host){
			this.host = host;
		}

		@Override
		public void asyncExec() {
			// Once the dialog is gone the label is disposed, and returning without rescheduling
			// ends the chain.
			if(PreviewDialog.this.remoteTime.isDisposed()){
				return;
			}
			UserAgent ua = UserAgent.getDefault();
			Long diff = ua.getTimeDifference(this.host);
			// With no known time difference for this host, the placeholder is shown and no further
			// update is scheduled.
			if(diff == null){
				// 時刻差が未取得
				PreviewDialog.this.remoteTime.setText("----/--/--(-) --:--:--");
				return;
			}
			// 時刻表示
			long time = System.currentTimeMillis() + diff;
			Date serverDate = new Date(time);
			PreviewDialog.this.remoteTime.setText(this.df.format(serverDate));
			// 次に更新
			GUI.SWTTimerTask task = new RemoteTimeUpdator(this.host);
			Calendar serverCal = Calendar.getInstance();
			serverCal.setTime(serverDate);
			// Server time is cut to the whole second, one second is added, and diff is subtracted
			// to get local time. Example: local 10:00:00.300 with diff 2500 ms gives server
			// 10:00:02.800, next tick 10:00:03.000 server, scheduled at local 10:00:00.500.
			serverCal.set(Calendar.MILLISECOND, 0);
			serverCal.add(Calendar.SECOND, 1);
			Date next = new Date(serverCal.getTimeInMillis() - diff);
			GUI.schedule(task, next);
		}
	}

}
