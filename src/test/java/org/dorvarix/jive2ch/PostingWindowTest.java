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
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The post panel: a post cancelled at the server's confirmation leaves the body editable, URL
 * encode and decode, and ENTERで書き込み.
 */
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
							// The context menu's URL encode, then decode, of the selection.
							body.setText("テスト a&b");
							for (String command : List.of("選択範囲をURLエンコード", "選択範囲をURLデコード")) {
								body.selectAll();
								for (MenuItem item : body.getMenu().getItems())
									if (item.getText().equals(command)) item.notifyListeners(SWT.Selection, new Event());
							}
							seen.add(body.getText());
							// ENTERで書き込み: a second line posts (its preview is cancelled), a letter after it does not.
							Widgets.find(shell, Button.class, b -> "ENTERで書き込み".equals(b.getText())).setSelection(true);
							body.setText("一行目\n二行目");
							body.append("x");
							shell.close();
						});
					});
				});
			} else {
				// The first preview is accepted, the server's confirmation and later previews cancelled.
				seen.add(shell.getText());
				String answer = shell.getText().startsWith("書き込み確認") || seen.size() > 2 ? "キャンセル" : "OK";
				display.asyncExec(() -> Widgets.press(shell, answer));
			}
		});
		frame.open();
		assertEquals(List.of("書き込みプレビュー - Jive2ch", "書き込み確認 - Jive2ch", "true テスト", "テスト a&b",
			"書き込みプレビュー - Jive2ch"), seen);
	}
}
