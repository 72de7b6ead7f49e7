package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dorvarix.jive2ch.gui.J2MultiPane;
import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The thread viewer in the main window: a thread address opens the thread and enables its menus,
 * helper.js reports a hovered anchor and a clicked response number (whose menu adds the name to
 * the NG words), a new tab shows an address's range, a skin switch redraws every tab, archived
 * too, a stopped update leaves the thread and the page as the cache holds them, and an address
 * opened over a thread names the tab after it.
 */
class ViewerWindowTest extends StandInCase {

	static Object eval(Browser b, String script) {
		return b.evaluate(script);
	}

	/** Fires a DOM event on the first element that matches the selector, as the mouse would. */
	static void fire(Browser b, String selector, String type) {
		b.execute("var e = document.querySelector(\"" + selector + "\");"
			+ "e.dispatchEvent(new MouseEvent('" + type + "', {bubbles: true, cancelable: true}));");
	}

	@Test
	@Timeout(120)
	void threadAddressPopupsMenuTabsAndSkin() throws Exception {
		Files.writeString(tmp.resolve("repository/skins/pink.xsl"),
			Files.readString(tmp.resolve("repository/skins/default.xsl")).replace("#efefef", "#ffe0e0"));
		Jive2chFrame frame = new Jive2chFrame();
		Display display = frame.getDisplay();
		List<String> seen = new ArrayList<>();
		Browser[] viewer = new Browser[1];
		display.addFilter(SWT.Show, e -> {
			if (e.widget == frame.getShell()) {
				display.asyncExec(() -> {
					frame.show("http://news.2ch.net/test/read.cgi/news/1764550800/", null);
					viewer[0] = Widgets.find(frame.getShell(), Browser.class, b -> true);
					Browser b = viewer[0];
					Widgets.when(display, () -> Boolean.TRUE.equals(eval(b, "return document.getElementById('num5') != null")), () -> {
						seen.add(String.valueOf(eval(b, "return document.querySelector('#num1 .body').textContent.trim()")));
						// A thread opened by its address can be refreshed from the menu.
						for (MenuItem top : frame.getShell().getMenuBar().getItems())
							for (MenuItem item : top.getMenu().getItems())
								if (item.getText().startsWith("スレッドの更新")) seen.add(String.valueOf(item.getEnabled()));
						fire(b, "#num3 .number", "click");
					});
				});
			} else if (e.widget instanceof Menu menu && seen.size() == 2) {
				MenuItem ngName = null;
				for (MenuItem item : menu.getItems()) if (item.getText().equals("この名前をNGワードに追加")) ngName = item;
				MenuItem chosen = ngName;
				display.asyncExec(() -> {
					menu.setVisible(false);
					// Response 4 is already あぼ〜ん. Response 3's name becomes an NG word and the page
					// is drawn again at once, response 4 still hidden.
					Thread shown = Widgets.find(frame.getShell(), J2MultiPane.class, p -> true).getSelectedThread();
					shown.setLocalNG(shown.getLocalNG().add(4));
					chosen.notifyListeners(SWT.Selection, new Event());
					seen.add(String.valueOf(eval(viewer[0], "return document.querySelector('#num3 .head').textContent"
						+ " + document.querySelector('#num4 .head').textContent")));
					fire(viewer[0], "#num2 a.pointer", "mouseover");
				});
			} else if (e.widget instanceof Shell popup && seen.size() == 3) {
				// The popup of >>1 holds response 1 only.
				Browser pb = Widgets.find(popup, Browser.class, b -> true);
				Widgets.when(display, () -> Boolean.TRUE.equals(eval(pb, "return document.getElementById('num1') != null")), () -> {
					seen.add(String.valueOf(eval(pb, "return document.querySelectorAll('#content .res').length")));
					CTabFolder tabs = Widgets.find(frame.getShell(), CTabFolder.class, t -> t.getItemCount() > 0);
					frame.openNewTab();
					seen.add(String.valueOf(tabs.getItemCount()));
					// The new tab opens the thread's address with a range: response 3 alone.
					frame.show("http://news.2ch.net/test/read.cgi/news/1764550800/3", null);
					Browser second = Widgets.find((Composite) tabs.getItem(1).getControl(), Browser.class, b -> true);
					Widgets.when(display, () -> Boolean.TRUE.equals(eval(second, "return document.getElementById('num3') != null")), () -> {
						seen.add(String.valueOf(eval(second, "return document.querySelectorAll('#content .res').length")));
						// The skin reaches the first tab too, which is not the current one, though its
						// thread is archived.
						try {
							part1().setArchived(true);
						} catch (Exception ex) {
							throw new AssertionError(ex);
						}
						frame.setSkin("pink");
						Browser b = viewer[0];
						Widgets.when(display, () -> Boolean.TRUE.equals(eval(b, "return document.getElementById('num5') != null")), () -> {
							seen.add(String.valueOf(eval(b, "return getComputedStyle(document.body).backgroundColor")));
							// A page on a board's host that is no thread opens as an ordinary page.
							frame.show("http://news.2ch.net/news/SETTING.TXT", null);
							seen.add(String.valueOf(Widgets.find(frame.getShell(), J2MultiPane.class, p -> true).getSelectedThread()));
							// An update stopped after its first batch leaves the thread, its count and the page as
							// the cache holds them, and the next update (Ctrl+R) numbers from the cache.
							frame.openNewTab();
							frame.show("http://news.2ch.net/test/read.cgi/news/1765000000/", null);
							Browser third = Widgets.find((Composite) tabs.getItem(2).getControl(), Browser.class, x -> true);
							J2MultiPane pane = Widgets.find(frame.getShell(), J2MultiPane.class, p -> true);
							Thread part2 = pane.getSelectedThread();
							ToolItem stop = Arrays.stream(Widgets.find(pane.getSelectedViewer(), ToolBar.class, t -> t.getItemCount() > 1).getItems())
								.filter(i -> "処理中のリロードを中断します".equals(i.getToolTipText())).findFirst().get();
							Widgets.when(display, () -> !stop.getEnabled() && Boolean.TRUE.equals(eval(third, "return document.getElementById('num2') != null")), () -> {
								StringBuilder more = new StringBuilder();
								for (int i = 0; i < 300; i++) more.append("名無しさん<><>2026/12/05(土) 10:00:00.00 ID:Many1234<> レス").append(i).append(" <>\n");
								try {
									Files.write(standIn.dataFile("news.2ch.net/news/dat/1765000000.dat").toPath(), more.toString().getBytes(SJIS), StandardOpenOption.APPEND);
								} catch (Exception ex) {
									throw new AssertionError(ex);
								}
								part2.addPropertyChangeListener(ev -> {
									if (!ev.getPropertyName().equals("acquiredCount") || seen.size() > 8) return;
									seen.add(String.valueOf(ev.getNewValue()));
									display.asyncExec(() -> {
										stop.notifyListeners(SWT.Selection, new Event());
										// Runs after every event the stopped worker sent.
										display.asyncExec(() -> {
											seen.add(part2.getResponse().size() + " " + part2.getAcquiredCount() + " " + eval(third, "return document.querySelectorAll('#content .res').length"));
											frame.refreshThreadContent(false);
											Widgets.when(display, () -> !stop.getEnabled() && Boolean.TRUE.equals(eval(third, "return document.getElementById('num302') != null")), () -> {
												seen.add(String.valueOf(eval(third, "return document.querySelector('#num103 .body').textContent.trim()")));
												// An address opened over a thread names the tab after the thread it shows.
												frame.show("http://news.2ch.net/test/read.cgi/news/1764550800/", null);
												Widgets.when(display, () -> !stop.getEnabled() && Boolean.TRUE.equals(eval(third, "return document.getElementById('num5') != null && document.getElementById('num6') == null")), () -> {
													seen.add(tabs.getItem(2).getToolTipText());
													frame.getShell().close();
												});
											});
										});
									});
									// The worker waits here for the stop.
									try {
										java.lang.Thread.sleep(60000);
									} catch (InterruptedException ex) {
										java.lang.Thread.currentThread().interrupt();
									}
								});
								frame.refreshThreadContent(false);
							});
						});
					});
				});
			}
		});
		try {
			frame.open();
		} finally {
			// The skin is a setting of the user's, kept beyond this repository.
			standIn.app.config.setSkinName("default");
		}
		assertEquals("スタンドインのテストスレです。 何でも書いてください。", seen.get(0).replaceAll("\\s+", " "));
		assertEquals("true", seen.get(1));
		assertTrue(seen.get(2).contains("あぼ〜ん") && !seen.get(2).contains("コテハン") && !seen.get(2).contains("名無しさん"), seen.get(2));
		assertEquals("1.0", seen.get(3));
		assertEquals("2", seen.get(4));
		assertEquals("1.0", seen.get(5));
		assertEquals("rgb(255, 224, 224)", seen.get(6));
		assertEquals("null", seen.get(7));
		assertEquals(List.of("102", "2 2 2.0", "レス100", "テストスレ Part1"), seen.subList(8, 12));
	}
}
