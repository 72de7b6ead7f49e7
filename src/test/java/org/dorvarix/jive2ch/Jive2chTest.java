package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start: the main window with its category tree, the BBS menu dialog on a new repository, and
 * the command line.
 */
class Jive2chTest {

	@TempDir
	Path dir;

	@Test
	@Timeout(120)
	void firstStartOpensMainWindowAndBBSMenuDialog() throws Exception {
		Jive2ch app = new Jive2ch(dir.toFile());
		Jive2chFrame frame = new Jive2chFrame();
		Display display = frame.getDisplay();
		List<String> dialogs = new ArrayList<>();
		List<String> tree = new ArrayList<>();
		// The dialog may open while the frame is still being built: the frame is closed only
		// once both its own shell and the dialog have been shown.
		boolean[] frameShown = {false};
		display.addFilter(SWT.Show, e -> {
			if (e.widget == frame.getShell()) {
				frameShown[0] = true;
			} else if (e.widget instanceof Shell shell && dialogs.isEmpty()) {
				dialogs.add(shell.getText());
				display.asyncExec(shell::close);
			} else {
				return;
			}
			if (frameShown[0] && !dialogs.isEmpty()) {
				display.asyncExec(() -> {
					for (TreeItem item : Widgets.find(frame.getShell(), Tree.class, t -> true).getItems()) tree.add(item.getText());
					frame.getShell().close();
				});
			}
		});
		try {
			frame.open();
		} finally {
			app.dispose();
		}
		assertEquals(List.of("BBSメニューの更新 - Jive2ch"), dialogs);
		assertEquals(List.of("Jive2ch", "お気に入り"), tree);
		assertTrue(new File(dir.toFile(), "kari.xml").isFile(), "exit saves the draft");
	}

	@Test
	void unknownOptionExitsWithError() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Jive2ch.class.getName(), "--bogus")
			.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, p.exitValue());
		assertTrue(out.contains("不明なオプション: --bogus"), out);
	}
}
