/*
 * Opens the board property dialog over a main frame and inspects it from an SWT.Show filter,
 * because open() blocks until the dialog closes. In the dialog's shell, the filter reads the title
 * label and the SETTING.TXT keys, waits for the size label, then follows the icon reset link and
 * presses OK. The other shell, the reset confirmation, has its title recorded and is confirmed.
 * Once open() returns, the recorded texts and the removed custom icon are checked.
 */
package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.dorvarix.jive2ch.gui.dialog.BoardPropertyDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The board property dialog: title, folder size, SETTING.TXT and the icon reset. */
class BoardPropertyDialogTest extends StandInCase {

	@Test
	@Timeout(120)
	void showsTheBoardAndResetsItsIcon() throws Exception {
		Board news = standIn.board("http://news.2ch.net/news/");
		standIn.threads(news, false, true);
		File icon = news.getCustomIconFile();
		// A custom icon file is put in place so the reset link has a file to remove; the last
		// assertion checks that it is gone.
		Files.copy(standIn.dataFile("news.2ch.net/img/sample.png").toPath(), icon.toPath());

		Jive2chFrame frame = new Jive2chFrame();
		Display display = frame.getDisplay();
		BoardPropertyDialog dialog = new BoardPropertyDialog(frame, news);
		List<String> seen = new ArrayList<>();
		display.addFilter(SWT.Show, e -> {
			if (!(e.widget instanceof Shell shell)) return;
			if (shell == dialog.getShell()) {
				seen.add(Widgets.find(shell, CLabel.class, l -> l.getText().contains("＠")).getText());
				Table settings = Widgets.find(shell, Table.class, t -> true);
				for (int i = 0; i < settings.getItemCount(); i++) seen.add(settings.getItem(i).getText(0));
				// The folder size label appears later than the other labels, so the reset and OK
				// wait until a label containing "ファイル" exists.
				Widgets.when(display, () -> Widgets.find(shell, CLabel.class, l -> l.getText().contains("ファイル")) != null, () -> {
					seen.add(Widgets.find(shell, CLabel.class, l -> l.getText().contains("ファイル")).getText());
					Event reset = new Event();
					reset.text = "reset";
					// The Link's selection event is sent directly with text "reset", which is what
					// a click on that part of the link carries.
					Widgets.find(shell, Link.class, l -> true).notifyListeners(SWT.Selection, reset);
					Widgets.press(shell, "OK");
				});
			} else {
				// The confirmation of the reset.
				seen.add(shell.getText());
				// OK is pressed through asyncExec, so the confirmation shell finishes being shown
				// before it is answered.
				display.asyncExec(() -> Widgets.press(shell, "OK"));
			}
		});
		dialog.open();
		assertEquals("ニュース速報＠スタンドイン", seen.get(0));
		assertEquals(List.of("BBS_NONAME_NAME", "BBS_SAMBA24", "BBS_TITLE", "BBS_UNICODE"), seen.subList(1, 5));
		// The size text is a file count, then "ファイル、", then a byte size with grouping commas, such
		// as "12ファイル、3,456B".
		assertTrue(seen.get(5).matches("\\d+ファイル、[\\d,]+B"), seen.get(5));
		assertEquals("アイコンのリセット - Jive2ch", seen.get(6));
		assertFalse(icon.exists());
	}
}
