package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.dorvarix.jive2ch.client.AboneException;
import org.dorvarix.jive2ch.gui.J2MultiPane;
import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.dorvarix.jive2ch.util.NGWord;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.jive2ch.worker.AbortException;
import org.dorvarix.jive2ch.worker.ResponseUpdateWorker;
import org.dorvarix.jive2ch.worker.Worker;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Reading a thread: downloads and updates against the stand-in, the skin's page, the dat rules,
 * and an update that ends after its tab went to another page.
 */
class ReadingJobsTest extends StandInCase {


	/**
	 * Reassigned before each test, so nothing read by one test carries into the next.
	 */
	Thread thread;
	/**
	 * The server's copy of the thread's dat: writing to it changes what the next update downloads,
	 * while the client's cache is thread.getLocalFile().
	 */
	File dat;

	@BeforeEach
	void openThread() throws Exception {
		thread = part1();
		dat = standIn.dataFile("news.2ch.net/news/dat/1764550800.dat");
	}

	/** Runs an update as the viewer does and returns the HTML it hands on for new responses. */
	String update(ResponseUpdateWorker worker) {
		// Collects only the first element of each list the worker publishes through processing, in
		// arrival order.
		StringBuilder html = new StringBuilder();
		worker.addListener(new Worker.Adapter<String, Integer>() {
			@Override
			public void processing(List<String> value) {
				html.append(value.get(0));
			}
		});
		// run() works on the calling thread, so the HTML is complete when it returns.
		worker.run();
		return html.toString();
	}

	@Test
	void readThenFetchOnlyTheNewPart() throws Exception {
		// Full download: the fourth constructor argument is true here and false in the later runs
		// on an already read thread.
		String html = update(new ResponseUpdateWorker(thread, true, Pointer.ALL, true, true));
		assertEquals(5, thread.getResponse().size());
		assertTrue(html.contains("スタンドインのテストスレです。"), html);
		// A completed read also puts the thread on the recently read board.
		assertTrue(standIn.app.getRecentReadBoard().getThreads().stream().anyMatch(t -> t.sameAs(thread)));

		// Appending one line, encoded in the same MS932 charset as the dat, makes a sixth response
		// on the server.
		Files.write(dat.toPath(), "名無しさん<><>2026/12/05(土) 10:00:00.00 ID:NewOne12<> 新しいレス <>\n".getBytes(SJIS),
			StandardOpenOption.APPEND);
		html = update(new ResponseUpdateWorker(thread, true, Pointer.ALL, false, true));
		List<Response> list = thread.getResponse();
		assertEquals(6, list.size());
		// Only index 5 carries the new flag, and the update's HTML holds the appended body but not
		// the first response's.
		assertTrue(list.get(5).isNew());
		assertFalse(list.get(4).isNew(), "only the appended part is new");
		assertTrue(html.contains("新しいレス") && !html.contains("スタンドインのテストスレです。"), html);
		// The cache grew by exactly the appended bytes, so its length equals the server file's.
		assertEquals(Files.size(dat.toPath()), thread.getLocalFile().length());
	}

	@Test
	void stoppedDownloadLeavesTheCacheAsItWas() throws Exception {
		update(new ResponseUpdateWorker(thread, true, Pointer.ALL, true, true));
		byte[] before = Files.readAllBytes(thread.getLocalFile().toPath());
		StringBuilder more = new StringBuilder();
		// Three hundred extra lines, so the update is still delivering responses when the first
		// processing callback cancels it.
		for (int i = 0; i < 300; i++) more.append("名無しさん<><>2026/12/05(土) 10:00:00.00 ID:Many1234<> レス").append(i).append(" <>\n");
		Files.write(dat.toPath(), more.toString().getBytes(SJIS), StandardOpenOption.APPEND);

		// The stop button cancels the worker while the first batch of new responses is shown.
		ResponseUpdateWorker worker = new ResponseUpdateWorker(thread, true, Pointer.ALL, false, true);
		worker.addListener(new Worker.Adapter<String, Integer>() {
			@Override
			public void processing(List<String> value) {
				// Cancelling from inside the callback ends the run with an AbortException instead
				// of a normal finish.
				worker.cancel();
			}
		});
		worker.run();
		assertTrue(worker.getException() instanceof AbortException, String.valueOf(worker.getException()));
		// The cache is byte for byte what the first complete read wrote: none of the partly
		// fetched responses reach it.
		assertArrayEquals(before, Files.readAllBytes(thread.getLocalFile().toPath()));
	}

	@Test
	void quicklookOfAFallenThreadKeepsTheCache() throws Exception {
		update(new ResponseUpdateWorker(thread, true, Pointer.ALL, true, true));
		byte[] before = Files.readAllBytes(thread.getLocalFile().toPath());
		// A response the cache lacks is asked of the server, whose dat has fallen to one line.
		Files.write(dat.toPath(), "壊れた行\n".getBytes(SJIS));
		// Response 10 is beyond the five cached, so quicklook goes to the server; with the
		// server's file reduced to one broken line it returns null.
		assertNull(Thread.quicklook(thread, Pointer.compile("10")));
		assertArrayEquals(before, Files.readAllBytes(thread.getLocalFile().toPath()));
	}

	@Test
	void aboneOfAResponseKeepsTheNGWordsMarks() throws Exception {
		standIn.app.config.setNGWords(new ArrayList<>(List.of(SettingsJobsTest.word("コテハン", NGWord.NAME))));
		try {
			update(new ResponseUpdateWorker(thread, true, Pointer.ALL, true, true));
			// Index 2 is response 3, whose name matches the NG word set above.
			assertTrue(thread.getResponse().get(2).isNG());
			// The response menu's あぼ〜ん of response 2.
			thread.setLocalNG(thread.getLocalNG().add(2));
			// Response 2, at index 1, is now hidden by the thread's own NG set.
			assertTrue(thread.getResponse().get(1).isNG());
			assertTrue(thread.getResponse().get(2).isNG(), "response 3's name is an NG word");
		} finally {
			// The program's settings outlive a test in this JVM.
			standIn.app.config.setNGWords(null);
		}
	}

	@Test
	void deletedResponseIsDetectedAndFetchedAgain() throws Exception {
		update(new ResponseUpdateWorker(thread, true, Pointer.ALL, true, true));
		List<String> lines = Files.readAllLines(dat.toPath(), SJIS);
		// Replaces index 1, response 2, with a deleted line, so a response already read now
		// differs on the server.
		lines.set(1, "あぼーん<>あぼーん<>あぼーん<>あぼーん<>");
		Files.write(dat.toPath(), (String.join("\n", lines) + "\n").getBytes(SJIS));

		List<String> done = new ArrayList<>();
		ResponseUpdateWorker worker = new ResponseUpdateWorker(thread, true, Pointer.ALL, false, true);
		worker.addListener(new Worker.Adapter<String, Integer>() {
			@Override
			public void done(Integer ret) {
				done.add("done");
			}
		});
		// This run notices the changed response and fails with AboneException without firing done.
		worker.run();
		assertTrue(worker.getException() instanceof AboneException, String.valueOf(worker.getException()));

		// As the viewer's handleAbone does after the user's OK: the same worker once more.
		thread.setArchived(true);
		// The same worker run again after setArchived(true) completes, fires done once in total,
		// and takes the server's deleted text as response 2's author.
		worker.run();
		assertNull(worker.getException());
		assertEquals(List.of("done"), done);
		assertEquals(5, thread.getResponse().size());
		assertEquals("あぼーん", thread.getResponse().get(1).getAuthor());
	}

	@Test
	void skinRendersAnchorsIdsLinksAndPopupMode() throws Exception {
		update(new ResponseUpdateWorker(thread, true, Pointer.ALL, true, true));
		java.io.StringWriter w = new java.io.StringWriter();
		// An empty parameter map renders the ordinary thread page, whose number, anchor and ID
		// elements carry data-target attributes.
		standIn.app.skin.convert(w, thread, new HashMap<>(), Pointer.ALL);
		Document page = Jsoup.parse(w.toString());
		assertEquals("テストスレ Part1", page.title());
		Element third = page.getElementById("num3");
		assertEquals("num:3", third.selectFirst(".number").attr("data-target"));
		assertEquals(">>1-2", third.selectFirst("a.pointer").attr("data-target"));
		assertEquals("ID:AbCdEf12", third.selectFirst(".id").attr("data-target"));
		// The first absolute link in response 3 is the thread address written in its body.
		assertEquals("http://pc.2ch.net/test/read.cgi/prog/1764550000/", third.select("a[href^=http]").first().attr("href"));
		assertEquals("◆Trip1234", third.selectFirst(".fusianasan").text());
		// Response 4's tag and ampersand appear as text, not as markup.
		assertTrue(page.getElementById("num4").text().contains("<b>タグ</b> & 記号のテスト"));

		// HTML save: the page of the whole thread with its title.
		Map<String, String> export = new HashMap<>();
		// An "export" entry switches convert to the saved-file form, checked by its h1 and its
		// five .res elements.
		export.put("export", "export");
		java.io.StringWriter saved = new java.io.StringWriter();
		standIn.app.skin.convert(saved, thread, export, Pointer.ALL);
		Document file = Jsoup.parse(saved.toString());
		assertEquals("テストスレ Part1", file.selectFirst("h1").text());
		assertEquals(5, file.select("#content .res").size());

		Map<String, String> param = new HashMap<>();
		param.put("popup", "popup");
		// With "popup" and no thread, getThreadHTML gives an empty page whose body class is popup.
		Document popup = Jsoup.parse(standIn.app.skin.getThreadHTML(null, param));
		assertEquals("popup", popup.body().className());
		assertTrue(popup.getElementById("content").children().isEmpty());

		// A skin listed by its name whose .xsl is not there shows the error page.
		standIn.app.config.setSkinName("gone");
		try {
			// For a missing skin the thread page names gone.xsl, and the response HTML is the
			// empty string.
			assertTrue(standIn.app.skin.getThreadHTML(thread, new HashMap<>()).contains("gone.xsl"));
			assertEquals("", standIn.app.skin.getResponseHTML(thread.getResponse(), new HashMap<>()));
		} finally {
			standIn.app.config.setSkinName("default");
		}
	}

	@Test
	void datLinesAndPointers() {
		// The third field holds the date with the ID after "ID:" and the BE after "BE:", and a
		// fifth field gives the title.
		Response r = Response.parse("名無し<>sage<>2007/01/02(火) 03:04:05.6 ID:abc+/123 BE:12345-2BP(1000)<>本文 <br> 二行目<>スレタイ");
		assertEquals("abc+/123", r.getId());
		assertEquals("12345-2BP(1000)", r.getBe());
		assertEquals("スレタイ", r.getTitle());
		assertEquals(1167674645600L, r.getDate().getTime());
		Response broken = Response.parse("壊れた行");
		// A line without separators parses to a response marked isDamepo rather than throwing.
		assertTrue(broken.isDamepo());

		Pointer p = Pointer.compile("5,1-2,3");
		// pickup keeps the order of the given list, not of the spec: "5,1-2,3" yields 1, 2, 3, 5.
		assertEquals(List.of(1, 2, 3, 5), p.pickup(List.of(1, 2, 3, 4, 5, 6)));
		// "3L" takes the last three of six, 4 to 6, and in "5,2L" the L part adds the last two, 8
		// and 9, after 5.
		assertEquals(List.of(4, 5, 6), Pointer.compile("3L").pickup(List.of(1, 2, 3, 4, 5, 6)));
		assertEquals(List.of(5, 8, 9), Pointer.compile("5,2L").pickup(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9)));
		// A reversed range such as "4-2" picks the same numbers as 2-4.
		assertEquals(List.of(2, 3, 4), Pointer.compile("4-2").pickup(List.of(1, 2, 3, 4, 5)));
		assertTrue(Pointer.compile("1-3").minus(2).contains(3, 3));
		assertFalse(Pointer.compile("1-3").minus(2).contains(3, 2));
	}

	@Test
	@Timeout(120)
	void aPageOpenedWhileAThreadUpdatesLeavesTheThreadRead() throws Exception {
		Jive2chFrame frame = new Jive2chFrame();
		Display display = frame.getDisplay();
		List<String> seen = new ArrayList<>();
		// Released only once the ordinary page has been shown, so the final check waits for that
		// step as well as for the update's end.
		CountDownLatch opened = new CountDownLatch(1);
		display.addFilter(SWT.Show, e -> {
			if (e.widget == frame.getShell()) {
				display.asyncExec(() -> {
					frame.show("http://news.2ch.net/test/read.cgi/news/1765000000/", null);
					J2MultiPane pane = Widgets.find(frame.getShell(), J2MultiPane.class, p -> true);
					Thread part2 = pane.getSelectedThread();
					Browser b = Widgets.find(frame.getShell(), Browser.class, x -> true);
					ToolItem stop = Arrays.stream(Widgets.find(pane.getSelectedViewer(), ToolBar.class, t -> t.getItemCount() > 1).getItems())
						.filter(i -> "処理中のリロードを中断します".equals(i.getToolTipText())).findFirst().get();
					// Waits until the first load has finished, with the stop button disabled and
					// response 2 on the page, before the server's file changes.
					Widgets.when(display, () -> !stop.getEnabled() && Boolean.TRUE.equals(ViewerWindowTest.eval(b, "return document.getElementById('num2') != null")), () -> {
						try {
							Files.write(standIn.dataFile("news.2ch.net/news/dat/1765000000.dat").toPath(),
								"名無しさん<><>2026/12/05(土) 10:00:00.00 ID:Late1234<> 遅れたレス <>\n".getBytes(SJIS), StandardOpenOption.APPEND);
						} catch (Exception ex) {
							throw new AssertionError(ex);
						}
						// Marking the thread new beforehand makes the final false show that the
						// ended update marked it read, though the tab no longer shows it.
						part2.setNew(true);
						// While the update runs, the tab goes to an ordinary page: that comes before the
						// update's end, which is handed to the window later.
						boolean[] asked = {false};
						// On the first acquiredCount change, the tab goes to a page that is not a
						// thread; asked is an array so the lambda can set it, and it stops later
						// changes from doing this again.
						part2.addPropertyChangeListener(ev -> {
							if (!ev.getPropertyName().equals("acquiredCount") || asked[0]) return;
							asked[0] = true;
							display.asyncExec(() -> {
								frame.show("http://news.2ch.net/news/SETTING.TXT", null);
								opened.countDown();
							});
						});
						frame.refreshThreadContent(false);
						// Checked only after the page has opened and the stop button is disabled
						// again, meaning the update has ended.
						Widgets.when(display, () -> opened.getCount() == 0 && !stop.getEnabled(), () -> {
							seen.add(String.valueOf(part2.isNew()));
							frame.getShell().close();
						});
					});
				});
			} else if (e.widget instanceof Shell dialog) {
				// Any other shell, such as an error dialog, is recorded and closed; the expected
				// list of just "false" means none appeared.
				seen.add(dialog.getText());
				display.asyncExec(dialog::close);
			}
		});
		frame.open();
		assertEquals(List.of("false"), seen);
	}
}
