/*
 * Checks favourite groups, the recent-read board and the favourites bar against standIn's server.
 * Before each test, Part1 is read in full with ResponseUpdateWorker, so it exists locally and
 * counts as recently read. A restart disposes standIn.app and builds a new Jive2ch over the same
 * repository folder, so only what was written to disk carries over. The bar test drives the frame
 * from an SWT.Show filter and checks the favourites file after the window closes.
 */
package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.dorvarix.jive2ch.func.FavouriteCategory;
import org.dorvarix.jive2ch.func.LocalBoard;
import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.dorvarix.jive2ch.util.IO;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.jive2ch.worker.LocalBoardUpdateWorker;
import org.dorvarix.jive2ch.worker.ResponseUpdateWorker;
import org.dorvarix.jive2ch.worker.Worker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Favourite groups, dropped dat files, the favourites bar's file and drops, and the recent boards. */
class FavouriteJobsTest extends StandInCase {


	Thread thread;

	@BeforeEach
	void openThread() throws Exception {
		thread = part1();
		// All responses are loaded on this thread before each test starts; after this read, the
		// recent-read board is expected to hold a single thread.
		new ResponseUpdateWorker(thread, true, Pointer.ALL, true, true).run();
	}

	@Test
	void groupKeepsItsThreadAcrossARestartAndTakesDroppedDatFiles() throws Exception {
		FavouriteCategory favourite = standIn.app.favourite;
		LocalBoard group = favourite.createGroup("まとめ");
		group.addThread(thread);
		assertTrue(favourite.isFavourite(thread));

		// The app is disposed before a new one opens the same repository, so the group has to be
		// read back from its files.
		standIn.app.dispose();
		standIn.app = new Jive2ch(tmp.resolve("repository").toFile());
		List<Board> groups = standIn.app.favourite.getBoards();
		assertEquals(1, groups.size());
		List<Thread> threads = ((LocalBoard) groups.get(0)).getThreads();
		assertEquals("テストスレ Part1", threads.get(0).getTitle());
		// The reloaded thread is a different object, so it is compared with sameAs.
		assertTrue(threads.get(0).sameAs(thread));

		// A dat file dropped from the thread list on a group.
		Thread dropped = standIn.app.getThreadByLocalFile(thread.getLocalFile());
		// Only the local file is passed in, so the board and the 5 responses here are recovered
		// from that file.
		assertEquals("http://news.2ch.net/news/", dropped.getBoard().getURI().toString());
		assertEquals(5, dropped.getResponse().size());

		// A start whose favourites folder can't be made has no groups.
		File dir = standIn.app.favourite.getDirectory();
		standIn.app.dispose();
		IO.rmdir(dir);
		// A plain file is written where the folder was, so the next start cannot make the
		// favourites folder; it must still start, with no groups.
		Files.writeString(dir.toPath(), "");
		standIn.app = new Jive2ch(tmp.resolve("repository").toFile());
		assertTrue(standIn.app.favourite.getBoards().isEmpty());
	}

	@Test
	void recentReadBoardUpdatesCountsFromTheServer() throws Exception {
		LocalBoard recent = standIn.app.getRecentReadBoard();
		// The one thread is Part1, read in openThread.
		assertEquals(1, recent.getThreads().size());

		// The subject list is rewritten so that Part1 reports 9 responses where 5 are held
		// locally; the worker must take the count from the server.
		Files.write(standIn.dataFile("news.2ch.net/news/subject.txt").toPath(),
			"1764550800.dat<>テストスレ Part1 (9)\n".getBytes(SJIS), StandardOpenOption.TRUNCATE_EXISTING);
		List<Thread> listed = new ArrayList<>();
		LocalBoardUpdateWorker worker = new LocalBoardUpdateWorker(recent, true);
		// processing is given a list of threads on each call, so every call's values are
		// collected.
		worker.addListener(new Worker.Adapter<Thread, Icon>() {
			@Override
			public void processing(List<Thread> value) {
				listed.addAll(value);
			}
		});
		worker.run();
		assertTrue(listed.stream().anyMatch(t -> t.sameAs(thread) && t.getResponseCount() == 9), listed.toString());
	}

	@Test
	@Timeout(120)
	void favouritesBarLoadsAndSavesItsFile() throws Exception {
		File file = standIn.app.repository.favouriteFile;
		// The favourites file is seeded with one board before the frame opens, so the bar starts
		// with a "プログラム" button.
		Files.writeString(file.toPath(), "http://pc.2ch.net/prog/\n");
		Jive2chFrame frame = new Jive2chFrame();
		Display display = frame.getDisplay();
		List<Boolean> shown = new ArrayList<>();
		display.addFilter(SWT.Show, e -> {
			if (e.widget == frame.getShell()) {
				// The steps are run through asyncExec, so they start after the Show event has been
				// handled.
				display.asyncExec(() -> {
					Button prog = Widgets.find(frame.getShell(), Button.class, b -> b.getText().equals("プログラム"));
					shown.add(prog != null);
					// A board's address dropped on the left half of a button goes before it, with the
					// window away from the screen's left edge.
					frame.getShell().setLocation(300, 100);
					try {
						// A refused drag of the system button leaves the next drop a new board.
						Button system = Widgets.find(frame.getShell(), Button.class, b -> b.getText().equals("Jive2ch"));
						((DragSource) system.getData(DND.DRAG_SOURCE_KEY)).notifyListeners(DND.DragStart, Widgets.dnd());
						Event drop = Widgets.dnd();
						// Point (2,2) lies in the left half of the button, so the news board
						// dropped there goes before "プログラム", as the saved file shows at the end.
						Point at = prog.toDisplay(2, 2);
						drop.x = at.x;
						drop.y = at.y;
						drop.data = "http://news.2ch.net/news/";
						((DropTarget) prog.getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, drop);
						// The rebuilt bar follows a board's new icon.
						Board board = standIn.board("http://pc.2ch.net/prog/");
						Files.copy(standIn.dataFile("news.2ch.net/img/sample.png").toPath(), board.getCustomIconFile().toPath());
						board.resetIcon();
						shown.add(Widgets.find(frame.getShell(), Button.class, b -> b.getText().equals("プログラム")) != null);
					} catch (RuntimeException ex) {
						shown.add(false);
					} catch (Exception ex) {
						throw new AssertionError(ex);
					}
					frame.getShell().close();
				});
			}
		});
		frame.open();
		assertEquals(List.of(true, true), shown);
		// The saved order is news first and then prog, which follows from the drop on the left
		// half.
		assertEquals("http://news.2ch.net/news/\nhttp://pc.2ch.net/prog/", Files.readString(file.toPath()).trim());
	}
}
