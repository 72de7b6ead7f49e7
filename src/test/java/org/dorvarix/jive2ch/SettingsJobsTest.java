package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.dorvarix.jive2ch.func.Service;
import org.dorvarix.jive2ch.gui.J2MultiPane;
import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.dorvarix.jive2ch.util.NGWord;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Addresses, NG words and what the window keeps across an exit. */
class SettingsJobsTest extends StandInCase {

	@Test
	void threadAddressesMapToTheirBoardsAndDatFiles() throws Exception {
		// The trailing "10-20" of a read.cgi address becomes the response pointer, and the dat
		// address is built from the host, board and thread number.
		URI read = new URI("http://pc.2ch.net/test/read.cgi/prog/1764550000/10-20");
		Service service = Service.getService(read);
		assertEquals("http://pc.2ch.net/prog/dat/1764550000.dat", service.getDataURI(read).toString());
		assertEquals("1764550000.dat", service.getFileName(read));
		assertEquals(IntStream.rangeClosed(10, 20).boxed().toList(),
			service.getResponsePointer(read).pickup(IntStream.rangeClosed(1, 30).boxed().toList()));
		// The board is found from the dat address, not the browser address.
		assertEquals("プログラム", standIn.app.getBoardByURI(service.getDataURI(read)).getName());
		assertEquals("東京", standIn.app.getBoardByURI(new URI("http://kanto.machi.to/tokyo/dat/1764716400.cgi")).getName());
		// A Machi BBS thread's own address names its .cgi file, as its thread list does.
		Board tokyo = standIn.board("http://kanto.machi.to/tokyo/");
		// A Machi thread's browser address maps back to the same .cgi dat address its thread list
		// names.
		URI machi = tokyo.getService().createThread(tokyo, "1764716400.cgi", "雑談", 1).getBrowserURI();
		assertEquals("http://kanto.machi.to/tokyo/dat/1764716400.cgi", tokyo.getService().getDataURI(machi).toString());

		// An address no service knows gives no service, and a board path missing from the menu
		// gives no board.
		assertNull(Service.getService(new URI("http://example.com/page.html")));
		assertNull(standIn.app.getBoardByURI(new URI("http://news.2ch.net/other/")));

		// A dat file belongs to its own board, though another board's folder name begins its own.
		File menu = standIn.dataFile("menu.2ch.net/bbsmenu.html");
		// Adds a newsplus link to the server's menu ahead of the first pc.2ch.net link, so the
		// list gains a board whose folder name begins with "news".
		Files.write(menu.toPath(), new String(Files.readAllBytes(menu.toPath()), SJIS).replace("<a href=\"http://pc.2ch.net/",
			"<a href=\"http://news.2ch.net/newsplus/\">ニュース速報+</a><br>\n<a href=\"http://pc.2ch.net/").getBytes(SJIS));
		standIn.updateBBSMenu();
		// A dat copied into the newsplus directory has to resolve to newsplus, not to news.
		File dat = new File(standIn.board("http://news.2ch.net/newsplus/").getDirectory(), "1764550800.dat");
		Files.copy(standIn.dataFile("news.2ch.net/news/dat/1764550800.dat").toPath(), dat.toPath());
		assertEquals("http://news.2ch.net/newsplus/", standIn.app.getThreadByLocalFile(dat).getBoard().getURI().toString());
	}

	@Test
	void ngWordsMatchTheirFieldsAndSurviveTheFile() throws Exception {
		Response res = Response.parse("悪い名前<>sage<>2026/12/01(火) 10:00:00.00 ID:Bad12345 BE:999-2BP(0)<>本文に禁句あり<>");
		NGWord name = word("悪い", NGWord.NAME);
		NGWord content = word("禁句", NGWord.CONTENT);
		NGWord id = word("Bad12345", NGWord.ID);
		NGWord idByBe = word("Bad12345", NGWord.BE);
		// With its matching field each word hits, including the ID text in a word whose field is
		// BE, and the mail text.
		assertTrue(name.isNG(res) && content.isNG(res) && id.isNG(res) && idByBe.isNG(res) && word("sage", NGWord.MAIL).isNG(res));
		// A word limited to the name field ignores the same text in the body.
		assertFalse(word("禁句", NGWord.NAME).isNG(res));
		NGWord disabled = word("禁句", NGWord.ALL);
		disabled.setEnabled(false);
		assertFalse(disabled.isNG(res));
		NGWord regex = word("禁.", NGWord.CONTENT);
		// As a regular expression, "禁." matches the body's 禁句.
		regex.setRegex(true);
		assertTrue(regex.isNG(res));

		File file = standIn.app.repository.ngWordFile;
		// The third word's angle brackets and ampersand show that storing and loading keep markup
		// characters intact.
		NGWord.store(file, List.of(regex, disabled, word("<&>", NGWord.NAME)));
		List<NGWord> back = NGWord.load(file);
		assertEquals(3, back.size());
		assertTrue(back.get(0).isRegex() && back.get(0).isNG(res));
		assertFalse(back.get(1).isEnabled());
		assertEquals("<&>", back.get(2).getNGWord());
		assertEquals(NGWord.NAME, back.get(2).getField());
		// The program's settings outlive a test in this JVM: the list is read from the file anew.
		standIn.app.config.setNGWords(null);
		assertTrue(standIn.app.config.isNG(res), "the repository's ngword.xml is the program's list");

		// A list that can't be read is reported, matches nothing and is not written over.
		Files.writeString(file.toPath(), "<ngwords><ngword");
		// Clears the cached list again so the next isNG reads the truncated file.
		standIn.app.config.setNGWords(null);
		List<String> dialogs = new ArrayList<>();
		Display display = Display.getDefault();
		// Every shell shown from here on is recorded and closed at once, so the error dialog can't
		// block the test.
		display.addFilter(SWT.Show, e -> {
			if (e.widget instanceof Shell shell) {
				dialogs.add(shell.getText());
				display.asyncExec(shell::close);
			}
		});
		assertFalse(standIn.app.config.isNG(res));
		assertTrue(dialogs.contains("Fatal Error - Jive2ch"), dialogs.toString());
		// flush after a failed load leaves the broken file exactly as written.
		standIn.app.config.flush();
		assertEquals("<ngwords><ngword", Files.readString(file.toPath()));
	}

	/**
	 * Sets only the text and the field; other properties keep NGWord's defaults, under which the
	 * words above match.
	 */
	static NGWord word(String text, int field) {
		NGWord w = new NGWord();
		w.setNGWord(text);
		w.setField(field);
		return w;
	}

	@Test
	@Timeout(120)
	void closingTheWindowKeepsExpandedCategoriesAndTheNGSwitch() throws Exception {
		Jive2chFrame frame = new Jive2chFrame();
		Display display = frame.getDisplay();
		display.addFilter(SWT.Show, e -> {
			if (e.widget == frame.getShell()) {
				display.asyncExec(() -> {
					// A double click on ニュース, which gives the tree both of these events.
					Tree tree = Widgets.find(frame.getShell(), Tree.class, t -> true);
					// Only the ニュース item gets the events; its bounds place the synthetic click
					// inside it.
					for (TreeItem item : tree.getItems()) {
						if (!item.getText().equals("ニュース")) continue;
						Rectangle at = item.getBounds();
						Event click = new Event();
						click.x = at.x + 2;
						click.y = at.y + 2;
						click.button = 1;
						click.count = 2;
						tree.notifyListeners(SWT.MouseDoubleClick, click);
						Event activate = new Event();
						activate.item = item;
						tree.notifyListeners(SWT.DefaultSelection, activate);
					}
					// The viewer's NG toggle turned off.
					Widgets.find(frame.getShell(), J2MultiPane.class, p -> true).setNGWord(false);
					frame.getShell().close();
				});
			}
		});
		try {
			frame.open();
		} finally {
			// Restores the config's NG switch even if open fails; the scrap value checked below
			// stays false regardless.
			standIn.app.config.setNGWordEnabled(true);
		}
		// As main does after the frame: the application is disposed, then started again.
		standIn.app.dispose();
		// A new application on the same repository directory sees only what the disposed one left
		// there.
		standIn.app = new Jive2ch(tmp.resolve("repository").toFile());
		assertEquals("ニュース", standIn.app.scrap.getString("category.expand", "").trim());
		assertFalse(standIn.app.scrap.getBoolean("view.ngWord", true));
	}
}
