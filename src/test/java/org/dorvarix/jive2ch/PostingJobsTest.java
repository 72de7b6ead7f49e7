/*
 * Posts to Part1 through ContributeWorker and checks the server's dat, the write log and the
 * recent-write board, then a second post that is refused within the board's interval. A display
 * filter added before each test records every shell the program shows in pages and answers it with
 * OK, so the worker's confirmation and error pages do not block. Other tests cover the preview's
 * date, SessionManager's cookie handling and its file, which form a page submission uses, Kakiko's
 * XMLEncoder round trip, and the AA database's save, reload and delete.
 */
package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.dorvarix.jive2ch.client.SessionManager;
import org.dorvarix.jive2ch.client.UserAgent;
import org.dorvarix.jive2ch.util.AADB;
import org.dorvarix.jive2ch.util.XML;
import org.dorvarix.jive2ch.worker.ContributeWorker;
import org.dorvarix.xml.parser.HTMLDocumentBuilderFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** Posting through the stand-in's confirmation round and error page, the draft and the AA database. */
class PostingJobsTest extends StandInCase {


	Thread thread;

	/** The titles of the server's pages that the program showed, each answered with OK. */
	final List<String> pages = new ArrayList<>();

	@BeforeEach
	void openThread() throws Exception {
		thread = part1();
		Display display = Display.getDefault();
		// Each shell's title is recorded on SWT.Show, and its OK is pressed later through
		// asyncExec; the isDisposed check covers a shell that has already closed by the time the
		// runnable runs.
		display.addFilter(SWT.Show, e -> {
			if (e.widget instanceof Shell shell) {
				pages.add(shell.getText());
				display.asyncExec(() -> {
					if (!shell.isDisposed()) Widgets.press(shell, "OK");
				});
			}
		});
	}

	/** Runs a post as the post panel does, answering the program's dialogs on this thread. */
	Boolean post(String message) throws Exception {
		// The name is empty and the mail is "sage", so the dat line shows the board's default name
		// "名無しさん".
		ContributeWorker worker = new ContributeWorker(thread, new Kakiko("", "sage", message));
		Display display = Display.getDefault();
		// The worker runs on its own thread while this thread runs the display loop, so the
		// dialogs it opens can be shown and answered here; display.wake() rouses sleep() so that
		// the loop notices the thread has ended.
		java.lang.Thread t = new java.lang.Thread(() -> {
			worker.run();
			display.wake();
		});
		t.start();
		// The loop dispatches events until the worker thread ends; when readAndDispatch finds no
		// events, sleep waits until something wakes the display.
		while (t.isAlive()) {
			if (!display.readAndDispatch()) display.sleep();
		}
		// A failure inside the worker becomes an assertion error; otherwise, according to the
		// tests, the result is true for a post that was written and false for one that was
		// refused.
		if (worker.getException() != null) throw new AssertionError(worker.getException());
		return worker.getResult();
	}

	@Test
	@Timeout(120)
	void postThroughConfirmationThenRefusedWithinInterval() throws Exception {
		assertTrue(post("テスト書き込み"));
		assertEquals(List.of("書き込み確認 - Jive2ch"), pages);
		List<String> dat = Files.readAllLines(standIn.dataFile("news.2ch.net/news/dat/1764550800.dat").toPath(), SJIS);
		// The dat held 5 responses and the post adds one, so it has 6 lines and the new line is at
		// index 5.
		assertEquals(6, dat.size());
		assertTrue(dat.get(5).startsWith("名無しさん<>sage<>") && dat.get(5).contains("テスト書き込み"), dat.get(5));
		String log = Files.readString(standIn.app.repository.kakikomiFile.toPath());
		assertTrue(log.contains("テスト書き込み") && log.contains("http://news.2ch.net/test/read.cgi/news/1764550800/"), log);
		assertTrue(standIn.app.getRecentWriteBoard().getThreads().stream().anyMatch(t -> t.sameAs(thread)));

		pages.clear();
		assertFalse(post("二回目"));
		assertEquals(List.of("ＥＲＲＯＲ！ - Jive2ch"), pages);
		// The error page sets the board's interval to 30000 ms, and the dat still has 6 lines, so
		// nothing was written.
		assertEquals(30000L, thread.getBoard().getContributeInterval());
		assertEquals(6, Files.readAllLines(standIn.dataFile("news.2ch.net/news/dat/1764550800.dat").toPath(), SJIS).size());
	}

	@Test
	void previewDateCookiesAndTheChosenForm() throws Exception {
		// The preview's response carries the time of posting, which reads back as Japan time.
		long from = System.currentTimeMillis() / 1000 * 1000;
		// from is rounded down to a whole second, so a date kept in whole seconds does not fall
		// before it; for example, 12345 ms gives from = 12000.
		Date date = new Response("", "sage", "テスト").getDate();
		assertTrue(date != null && from <= date.getTime() && date.getTime() <= System.currentTimeMillis(), String.valueOf(date));

		// Cookies given with Max-Age, a spaced Expires and a parent Domain are kept and sent back.
		File file = tmp.resolve("cookie.txt").toFile();
		SessionManager cookies = new SessionManager(file);
		URI bbs = new URI("http://news.2ch.net/test/bbs.cgi?guid=ON");
		cookies.get(bbs, Map.of());
		cookies.put(bbs, Map.of("Set-Cookie", List.of("PON=a1; Max-Age=3600; path=/",
			"HAP=b2; expires=Thu, 01 Jan 2037 00:00:00 GMT; path=/", "DMDM=c3; Domain=2ch.net; path=/")));
		// All three cookies are sent back, including DMDM, which was set for the parent domain
		// 2ch.net, and HAP, whose expires has spaces.
		assertEquals(List.of("DMDM=c3", "HAP=b2", "PON=a1"),
			cookies.get(bbs, Map.of()).get("Cookie").stream().sorted().collect(Collectors.toList()));
		String pon = Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith("PON=")).findFirst().get();
		SimpleDateFormat df = new SimpleDateFormat("EEEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The saved PON line ends with "Expires=" and a date in this format; Max-Age=3600 has to
		// give an expiry more than 1800000 ms (30 minutes) ahead.
		assertTrue(df.parse(pon.replaceAll(".*Expires=", "")).getTime() > System.currentTimeMillis() + 1800000L, pon);

		// A page with another form after the posting one posts the posting form's inputs alone.
		Document page = new HTMLDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(
			"<html><body><form action=\"/test/bbs.cgi?guid=ON\"><input name=bbs value=news><input name=key value=1764550800>"
			+ "<input name=MESSAGE></form><form action=\"/search\"><input name=bbs value=other></form></body></html>")));
		// The page holds two forms; the answer is the confirmation page, reached by posting only
		// the first form's inputs with MESSAGE filled in.
		Document answer = UserAgent.getDefault().submit(new URI("http://news.2ch.net/news/"), page, Map.of("MESSAGE", "本文"));
		assertEquals("書き込み確認", XML.evalString("/html/head/title", answer));
	}

	@Test
	void draftSurvivesTheXMLEncoderRoundTrip() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		XMLEncoder encoder = new XMLEncoder(out);
		// The content holds a newline, "&" and angle brackets, all of which the encoder must
		// escape and the decoder restore.
		encoder.writeObject(new Kakiko("名前", "sage", "本文\n二行目 & <tag>"));
		encoder.close();
		Kakiko back = (Kakiko) new XMLDecoder(new ByteArrayInputStream(out.toByteArray())).readObject();
		assertEquals("名前", back.getName());
		assertEquals("sage", back.getMail());
		assertEquals("本文\n二行目 & <tag>", back.getContent());
	}

	@Test
	void aaDatabaseCreatesTagsRenamesAndDeletes() throws Exception {
		File dir = tmp.resolve("aa").toFile();
		AADB db = new AADB(dir);
		AADB.AA aa = db.createAA();
		aa.setName("しょぼん");
		// The tag is a path: after a reload, the first top-level tag is "顔", and lookup uses the
		// full path "顔/しょぼん".
		aa.setTags(List.of("顔/しょぼん"));
		aa.setAA("(´・ω・`)");
		db.save();

		AADB again = new AADB(dir);
		assertEquals("顔", again.getTags().get(0).getName());
		AADB.AA loaded = again.getAA("顔/しょぼん").get(0);
		assertEquals("しょぼん", loaded.getName());
		assertEquals("(´・ω・`)", loaded.getAA());
		// The editor's thumbnail of an AA of one long line.
		AADB.AA line = again.createAA();
		// A single line of 200 characters; its thumbnail must still be at least one pixel high.
		line.setAA("━".repeat(200));
		assertTrue(line.getImage().getBounds().height >= 1);
		again.delete(line);
		again.delete(loaded);
		again.save();
		// A new AADB over the same folder finds nothing under the tag, and index.xml no longer
		// holds the name.
		assertTrue(new AADB(dir).getAA("顔/しょぼん").isEmpty());
		assertFalse(new String(Files.readAllBytes(dir.toPath().resolve("index.xml")), StandardCharsets.UTF_8).contains("しょぼん"));
	}
}
