/*
 * Runs the main frame and steers it from an SWT.Show filter: it shows the news board, waits for
 * three rows, types into the search box, sorts by a header and opens the next thread search for
 * Part1. Each step waits with Widgets.when for the table to reach the expected state, because
 * loading and searching finish after the call that starts them. The frame closes only once the
 * search box has no pending task, which is read by reflection from ToolPanel's searchTask field.
 * Results are gathered in seen and dialog and checked after frame.open() returns.
 */
package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.dorvarix.jive2ch.gui.dialog.NextThreadSearchDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** The thread list in the main window: the search box, a header sort and the next thread search. */
class BoardWindowTest extends StandInCase {

	/**
	 * Collects column 2 of every row, the title column that the table is found by.
	 */
	static List<String> titles(Table table) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < table.getItemCount(); i++) out.add(table.getItem(i).getText(2));
		return out;
	}

	@Test
	@Timeout(120)
	void searchBoxSortAndNextThreadInTheWindow() throws Exception {
		Board news = standIn.board("http://news.2ch.net/news/");
		Thread part1 = part1();
		Jive2chFrame frame = new Jive2chFrame();
		Display display = frame.getDisplay();
		List<List<String>> seen = new ArrayList<>();
		// A one-element array lets the lambda store the dialog it creates, so that the later Show
		// branch can compare shells with it.
		NextThreadSearchDialog[] dialog = new NextThreadSearchDialog[1];
		// The search box filters 200 ms after an edit; the window closes once no filter is pending.
		Field pendingSearch = Class.forName("org.dorvarix.jive2ch.gui.ToolPanel").getDeclaredField("searchTask");
		// The field is private, so access is opened here before the closing check reads it.
		pendingSearch.setAccessible(true);
		display.addFilter(SWT.Show, e -> {
			if (e.widget == frame.getShell()) {
				Shell shell = frame.getShell();
				// The thread table is told apart from other tables by its "タイトル" header at column
				// 2.
				Table table = Widgets.find(shell, Table.class, t -> t.getColumnCount() > 2 && "タイトル".equals(t.getColumn(2).getText()));
				Text search = Widgets.find(shell, Text.class, t -> (t.getStyle() & SWT.SEARCH) != 0);
				frame.setBoard(news);
				Widgets.when(display, () -> table.getItemCount() == 3, () -> {
					seen.add(titles(table));
					search.setText("ニュース");
					// According to the expected list, the search keeps all three rows and moves
					// the matching thread to the top.
					Widgets.when(display, () -> table.getItem(0).getText(2).startsWith("ニュース"), () -> {
						seen.add(titles(table));
						// A header selection on column 7 sorts the table; the scrap value "7,UP"
						// checked at the end records that column and the direction.
						table.getColumn(7).notifyListeners(SWT.Selection, new Event());
						dialog[0] = new NextThreadSearchDialog(frame, part1);
						dialog[0].open();
						// Waits until searchTask is null, meaning no search is scheduled, then
						// closes the frame's shell, which lets frame.open() return.
						Widgets.when(display, () -> {
							try {
								return pendingSearch.get(search.getParent()) == null;
							} catch (IllegalAccessException ex) {
								throw new AssertionError(ex);
							}
						}, shell::close);
					});
				});
			} else if (dialog[0] != null && e.widget == dialog[0].getShell()) {
				Shell shell = dialog[0].getShell();
				org.eclipse.swt.widgets.List candidates = Widgets.find(shell, org.eclipse.swt.widgets.List.class, l -> true);
				Widgets.press(shell, "検索開始");
				// The candidate list is filled by the search that "検索開始" starts, so the first item
				// is picked only after the list has items and is enabled.
				Widgets.when(display, () -> candidates.getItemCount() > 0 && candidates.isEnabled(), () -> {
					candidates.select(0);
					candidates.notifyListeners(SWT.Selection, new Event());
					Widgets.press(shell, "スレッド表示");
				});
			}
		});
		frame.open();
		assertEquals(List.of("テストスレ Part2", "テストスレ Part1", "ニュースのスレ Part2"), seen.get(0));
		assertEquals(List.of("ニュースのスレ Part2", "テストスレ Part2", "テストスレ Part1"), seen.get(1));
		assertEquals("7,UP", standIn.app.scrap.getString("list.threadsort", ""));
		// The candidate chosen first for Part1 is expected to be Part2.
		assertEquals("テストスレ Part2", dialog[0].getSelectedNextThread().getTitle());
	}
}
