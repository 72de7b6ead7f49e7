/*
 * Drives board-level jobs against the server that StandInCase runs: the BBS menu's categories and
 * board icons, subject lists in both 2ch and machi formats, connection counts after failed
 * requests, and offline listing. Each test gets boards from standIn by address and lists threads
 * through standIn.threads, then checks the parsed Thread values. Workers are called with run() on
 * the test thread rather than started, so their results are ready for the assertions that follow.
 */
package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.util.Pointer;
import org.dorvarix.jive2ch.worker.BoardIconUpdateWorker;
import org.dorvarix.jive2ch.worker.ResponseUpdateWorker;
import org.junit.jupiter.api.Test;

/** The board menu, thread lists and offline mode against the stand-in server. */
class BoardJobsTest extends StandInCase {

	@Test
	void boardMenuFillsCategoriesAndBoardIcons() {
		Jive2ch app = standIn.app;
		List<Category> cats = app.getCategoryList();
		// The category order follows the served menu, so index 2 is the news category and index 3
		// the machi one; later lines reach them by these indexes.
		assertEquals(List.of("Jive2ch", "お気に入り", "ニュース", "まちBBS"),
			cats.stream().map(Category::getName).collect(Collectors.toList()));
		assertEquals(List.of("ニュース速報", "プログラム"),
			cats.get(2).getBoards().stream().map(Board::getName).collect(Collectors.toList()));
		assertEquals("http://kanto.machi.to/tokyo/", cats.get(3).getBoards().get(0).getURI().toString());

		BoardIconUpdateWorker icons = new BoardIconUpdateWorker(cats, true);
		// run() works on this thread, so the default icon file already exists when the next lines
		// check it.
		icons.run();
		Board news = cats.get(2).getBoards().get(0);
		assertTrue(news.getDefaultIconFile().isFile());
		// No custom icon file was placed for this board, so after the reset the icon is backed by
		// the default file.
		news.resetIcon();
		assertEquals(news.getDefaultIconFile(), news.getIcon().getFile());
	}

	@Test
	void threadListsOf2chAndMachiBoards() throws Exception {
		Board news = standIn.board("http://news.2ch.net/news/");
		// Read before the download, as the thread list does when the board is chosen.
		news.getSettings();
		// A thread read by its address before the board's list was ever fetched.
		new ResponseUpdateWorker(part1(), true, Pointer.ALL, true, true).run();
		// Part1 at index 1 is the thread read by address above; it is expected to be new, not
		// archived, and to report 5 responses.
		List<Thread> list = standIn.threads(news, true, true);
		assertEquals(List.of("テストスレ Part2", "テストスレ Part1", "ニュースのスレ Part2"),
			list.stream().map(Thread::getTitle).collect(Collectors.toList()));
		assertEquals(5, list.get(1).getResponseCount());
		assertTrue(list.get(1).isNew());
		assertFalse(list.get(1).isArchived());
		assertEquals("ニュース速報＠スタンドイン", news.getSettings().getProperty("BBS_TITLE"));

		Board tokyo = standIn.board("http://kanto.machi.to/tokyo/");
		List<Thread> machi = standIn.threads(tokyo, false, true);
		assertEquals(1, machi.size());
		assertEquals("東京の雑談スレ", machi.get(0).getTitle());
		assertEquals(2, machi.get(0).getResponseCount());
		// A title may hold a comma.
		Files.write(standIn.dataFile("kanto.machi.to/tokyo/subject.txt").toPath(), "1764716400.cgi,東京,神奈川の雑談(2)\n".getBytes(SJIS));
		// The machi line is split at its first comma, and the count comes from the trailing
		// parentheses: "1764716400.cgi,東京,神奈川の雑談(2)" gives file name "1764716400.cgi" and title
		// "東京,神奈川の雑談".
		machi = standIn.threads(tokyo, false, true);
		assertEquals("東京,神奈川の雑談", machi.get(0).getTitle());
		assertEquals("1764716400.cgi", machi.get(0).getFileName());
	}

	@Test
	void failedRequestsReleaseTheirConnections() throws Exception {
		UserAgent ua = UserAgent.getDefault();
		// The receive count is taken before the failing requests; the count staying equal after
		// each failure is how the test checks that their connections were released.
		int before = ua.getReceiveCount();
		// A board whose SETTING.TXT is not on the server, and a thread whose dat is gone.
		Files.delete(standIn.dataFile("pc.2ch.net/prog/SETTING.TXT").toPath());
		Board prog = standIn.board("http://pc.2ch.net/prog/");
		// Listing goes ahead without SETTING.TXT and does not throw; only the receive count is
		// checked here.
		standIn.threads(prog, false, true);
		assertEquals(before, ua.getReceiveCount());
		// The thread is created locally for a dat the server does not hold; the worker reports the
		// failure through getException rather than throwing from run().
		ResponseUpdateWorker worker = new ResponseUpdateWorker(prog.getService().createThread(prog, "1000000000.dat", "消えたスレ", 1),
			true, Pointer.ALL, false, true);
		worker.run();
		assertNotNull(worker.getException());
		assertEquals(before, ua.getReceiveCount());
	}

	@Test
	void offlineListsFromTheCacheWithoutRequests() throws Exception {
		Board news = standIn.board("http://news.2ch.net/news/");
		standIn.threads(news, false, true);
		// The server is stopped before offline mode is set, so no request could succeed; the three
		// threads must come from the cache that the previous listing filled.
		standIn.server.stop();
		standIn.app.config.setOfflineMode(true);
		List<Thread> list = standIn.threads(news, true, true);
		assertEquals(3, list.size());
	}
}
