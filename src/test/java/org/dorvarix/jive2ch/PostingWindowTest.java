package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The post panel: a post cancelled at the server's confirmation leaves the body editable. */
class PostingWindowTest extends StandInCase {

	@Test
	@Timeout(120)
	void cancelledPostLeavesThePanelUsable() throws Exception {
		Jive2chFrame frame = new Jive2chFrame();
		Display display = frame.getDisplay();
		List<String> seen = new ArrayList<>();
		display.addFilter(SWT.Show, e -> {
			if (!(e.widget instanceof Shell shell)) return;
			if (shell == frame.getShell()) {
				display.asyncExec(() -> {
					frame.show("http://news.2ch.net/test/read.cgi/news/1764550800/", null);
					Browser viewer = Widgets.find(shell, Browser.class, b -> true);
					StyledText body = Widgets.find(shell, StyledText.class, t -> true);
					Button send = Widgets.find(shell, Button.class, b -> "書き込みを行います".equals(b.getToolTipText()));
					Widgets.when(display, () -> Boolean.TRUE.equals(viewer.evaluate("return document.getElementById('num5') != null")), () -> {
						body.setText("テスト");
						send.notifyListeners(SWT.Selection, new Event());
						Widgets.when(display, send::isEnabled, () -> {
							seen.add(body.getEnabled() + " " + body.getText());
							shell.close();
						});
					});
				});
			} else {
				// The preview is accepted, the server's confirmation is cancelled.
				seen.add(shell.getText());
				String answer = shell.getText().startsWith("書き込み確認") ? "キャンセル" : "OK";
				display.asyncExec(() -> Widgets.press(shell, answer));
			}
		});
		frame.open();
		assertEquals(List.of("書き込みプレビュー - Jive2ch", "書き込み確認 - Jive2ch", "true テスト"), seen);
	}
}
