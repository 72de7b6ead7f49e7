/*
 * Builds plug-in archives during the test and loads them, either directly through a PluginManager
 * on a CTabFolder or by starting the main frame over a repository. archive compiles one source
 * with the system Java compiler, packs that class into a jar, and wraps the jar together with
 * plugin.xml in a .j2p zip. The tests check which tabs appear, that start and stop reach the
 * plug-in's Label, and that an applet's data store keeps its value across manager instances. They
 * also check that install, uninstall and a failed install leave the lib folder and the tab count
 * as expected. Each test gets a fresh Shell, which is disposed afterwards.
 */
package org.dorvarix.jive2ch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.dorvarix.jive2ch.gui.Jive2chFrame;
import org.dorvarix.jive2ch.plugin.PluginException;
import org.dorvarix.jive2ch.plugin.PluginManager;
import org.dorvarix.jive2ch.plugin.PluginStub;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Plug-ins loaded, switched, installed and removed through PluginManager as PluginPanel joins them,
 * and in the main window at its start.
 */
class PluginJobsTest {

	/**
	 * In this plug-in, init sets the label to the "message" parameter, each start appends a rising
	 * count, and stop writes "stopped"; the tests read this text to tell which calls were made.
	 */
	static final String PLUGIN = "package p; import org.eclipse.swt.widgets.*; import org.dorvarix.jive2ch.plugin.Plugin;"
		+ "public class Hello extends Plugin { final Label label; int started;"
		+ " public Hello(Composite parent) { super(parent); label = new Label(this, 0); }"
		+ " public void init() { label.setText(getParameter(\"message\")); }"
		+ " public void start() { label.setText(getParameter(\"message\") + \" \" + (++started)); }"
		+ " public void stop() { label.setText(\"stopped\"); } }";

	/**
	 * On each init, the applet reads its "count" stream, adds one and writes the result back, with
	 * 0 used when no stream exists, so the first init stores "1" and each later init stores one
	 * more.
	 */
	static final String APPLET = "package p; public class Counter extends java.applet.Applet {"
		+ " public void init() { try { java.applet.AppletContext c = getAppletContext(); int n = 0;"
		+ " java.io.InputStream in = c.getStream(\"count\"); if (in != null) n = Integer.parseInt(new String(in.readAllBytes()));"
		+ " c.setStream(\"count\", new java.io.ByteArrayInputStream(String.valueOf(n + 1).getBytes())); }"
		+ " catch (java.io.IOException e) { throw new RuntimeException(e); } } }";

	@TempDir
	Path tmp;

	Shell shell;
	File dir;

	@BeforeEach
	void open() {
		// Each test gets its own shell to serve as the parent of its tab folders.
		shell = new Shell(Display.getDefault());
		// Only the path is set here; the test that uses it creates the lib subfolder itself.
		dir = tmp.resolve("plugins").toFile();
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** Builds a .j2p: plugin.xml at the root and a jar holding the compiled class. */
	File archive(String name, String xml, String className, String source) throws IOException {
		// The source path follows the class name, so "p.Hello" with name "hello" becomes
		// src-hello/p/Hello.java.
		Path src = tmp.resolve("src-" + name).resolve(className.replace('.', '/') + ".java");
		Files.createDirectories(src.getParent());
		Files.writeString(src, source);
		Path classes = tmp.resolve("classes-" + name);
		Files.createDirectories(classes);
		// Null streams make the compiler use the standard input, output and error; a return code
		// of 0 means compilation succeeded, which is checked next.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn", "-cp",
			System.getProperty("java.class.path"), "-d", classes.toString(), src.toString());
		assertEquals(0, rc);
		Path jar = tmp.resolve(name + ".jar");
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
			// The jar holds only this one class file, so for "p.Hello" the entry is
			// "p/Hello.class".
			String entry = className.replace('.', '/') + ".class";
			out.putNextEntry(new JarEntry(entry));
			out.write(Files.readAllBytes(classes.resolve(entry)));
		}
		File j2p = tmp.resolve(name + ".j2p").toFile();
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(j2p.toPath()))) {
			out.putNextEntry(new ZipEntry("plugin.xml"));
			out.write(xml.getBytes(StandardCharsets.UTF_8));
			// The jar is stored as name + ".jar" beside plugin.xml at the root of the archive.
			out.putNextEntry(new ZipEntry(name + ".jar"));
			out.write(Files.readAllBytes(jar));
			// A file in a folder that has no entry of its own, as many archives hold them.
			out.putNextEntry(new ZipEntry("doc/" + name + ".txt"));
			out.write(name.getBytes(StandardCharsets.UTF_8));
		}
		return j2p;
	}

	static String text(PluginStub stub) {
		// Returns the text of the first Label among the plug-in's direct children, or null when
		// there is none; the Hello source creates exactly one.
		for (Control c : stub.getPlugin().getChildren()) {
			if (c instanceof Label l) return l.getText();
		}
		return null;
	}

	static PluginStub stub(CTabItem item) {
		// The tab item's data holds the PluginStub that the tests read.
		return (PluginStub) item.getData();
	}

	@Test
	@Timeout(120)
	void windowLoadsOneOfTwoWithAnIdStartsAChosenTabOnceAndAClassNamedApplet() throws Exception {
		// hello and extra share the class p.Hello but have different ids; counter's code names its
		// class with a ".class" suffix, which still has to load.
		File hello = archive("hello", "<plugin id=\"hello\" title=\"Hello\" code=\"p.Hello\"><param name=\"message\" value=\"こんにちは\"/></plugin>",
			"p.Hello", PLUGIN);
		File counter = archive("counter", "<applet id=\"counter\" title=\"Counter\" code=\"p.Counter.class\"/>", "p.Counter", APPLET);
		File extra = archive("extra", "<plugin id=\"extra\" title=\"Extra\" code=\"p.Hello\"/>", "p.Hello", PLUGIN);
		File lib = tmp.resolve("repository/plugins/lib").toFile();
		lib.mkdirs();
		Files.copy(hello.toPath(), new File(lib, "hello.j2p").toPath());
		// hello-copy.j2p has the same id "hello" as hello.j2p, so the window is expected to show
		// two tabs rather than three.
		Files.copy(hello.toPath(), new File(lib, "hello-copy.j2p").toPath());
		Files.copy(counter.toPath(), new File(lib, "counter.j2p").toPath());

		List<String> seen = new ArrayList<>();
		try (StandIn standIn = new StandIn(tmp)) {
			standIn.updateBBSMenu();
			Jive2chFrame frame = new Jive2chFrame();
			Display display = frame.getDisplay();
			display.addFilter(SWT.Show, e -> {
				if (e.widget == frame.getShell()) {
					display.asyncExec(() -> {
						try {
							// The plug-in pane is found as the CTabFolder whose first item holds a
							// PluginStub.
							CTabFolder tabs = Widgets.find(frame.getShell(), CTabFolder.class, t -> t.getItemCount() > 0 && t.getItem(0).getData() instanceof PluginStub);
							seen.add(String.valueOf(tabs.getItemCount()));
							// The test does not rely on tab order; the Hello tab is found by its
							// tooltip.
							CTabItem helloTab = tabs.getItem(0).getToolTipText().equals("Hello") ? tabs.getItem(0) : tabs.getItem(1);
							CTabItem counterTab = helloTab == tabs.getItem(0) ? tabs.getItem(1) : tabs.getItem(0);
							// Hello may already have started once, if its tab was selected at
							// startup; before records this so that the check after the clicks
							// looks for exactly one more start.
							int before = text(stub(helloTab)).endsWith(" 1") ? 1 : 0;
							// Counter is selected first and Hello last, so Hello's start has to
							// run once more, giving "こんにちは " followed by before + 1.
							for (CTabItem item : List.of(counterTab, helloTab)) {
								tabs.setSelection(item);
								Event select = new Event();
								select.item = item;
								tabs.notifyListeners(SWT.Selection, select);
							}
							seen.add(text(stub(helloTab)).replace("こんにちは " + (before + 1), "started once"));
							// The applet's init ran once on this new repository, so its count
							// reads "1".
							seen.add(new String(stub(counterTab).getStream("count").readAllBytes()));
							// A tab's drag given up, then an archive dropped from outside: it is installed.
							Rectangle at = helloTab.getBounds();
							Event start = Widgets.dnd();
							start.x = at.x + 2;
							start.y = at.y + 2;
							((DragSource) tabs.getData(DND.DRAG_SOURCE_KEY)).notifyListeners(DND.DragStart, start);
							Event end = Widgets.dnd();
							// doit=false ends the drag as refused, so the tab stays in place.
							end.doit = false;
							((DragSource) tabs.getData(DND.DRAG_SOURCE_KEY)).notifyListeners(DND.DragEnd, end);
							Event drop = Widgets.dnd();
							// The drop carries an array of file paths, as a file drop from outside
							// does; it installs extra and opens the install dialog, which the
							// other branch answers.
							drop.data = new String[] {extra.getPath()};
							((DropTarget) tabs.getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, drop);
							seen.add(String.valueOf(tabs.getItemCount()));
						} catch (IOException | RuntimeException ex) {
							seen.add(ex.toString());
						} finally {
							frame.getShell().close();
						}
					});
				} else if (e.widget instanceof Shell dialog) {
					seen.add(dialog.getText());
					display.asyncExec(() -> Widgets.press(dialog, "OK"));
				}
			});
			frame.open();
		}
		// In order: two tabs at start, one more Hello start, an applet count of 1, the install
		// dialog's title, and then three tabs.
		assertEquals(List.of("2", "started once", "1", "プラグインのインストール - Jive2ch", "3"), seen);
		assertEquals(3, lib.list().length);
	}

	@Test
	void loadSwitchInstallAndUninstall() throws Exception {
		File hello = archive("hello", "<plugin id=\"hello\" title=\"Hello\" code=\"p.Hello\"><param name=\"message\" value=\"こんにちは\"/></plugin>",
			"p.Hello", PLUGIN);
		File lib = new File(dir, "lib");
		lib.mkdirs();
		Files.copy(hello.toPath(), new File(lib, "hello.j2p").toPath());

		// The manager loads archives from the lib folder under dir, which was seeded above with
		// hello.j2p.
		PluginManager manager = new PluginManager(null, dir);
		CTabFolder tab = new CTabFolder(shell, 0);
		manager.create(tab);
		assertEquals(1, tab.getItemCount());
		PluginStub first = stub(tab.getItem(0));
		assertEquals("Hello", tab.getItem(0).getToolTipText());
		// create makes the only tab active and starts Hello once, which the next line checks.
		assertTrue(first.isActive());
		assertEquals("こんにちは 1", text(first));

		File counter = archive("counter", "<applet id=\"counter\" title=\"Counter\" code=\"p.Counter\"/>", "p.Counter", APPLET);
		assertTrue(manager.isPluginArchive(counter, true));
		manager.install(tab, counter);
		assertEquals(2, tab.getItemCount());
		assertTrue(new File(lib, "counter.j2p").isFile());
		PluginStub second = stub(tab.getItem(1));
		// Switching tabs stops the previous plug-in and starts the new one: Hello's label reads
		// "stopped", and the applet's first init stores "1".
		manager.setSelectedTabItem(tab.getItem(1));
		assertFalse(first.isActive());
		assertEquals("stopped", text(first));
		assertTrue(second.isActive());
		assertEquals("1", new String(second.getStream("count").readAllBytes()));

		// Uninstalling removes Hello's tab and deletes its archive from lib.
		manager.uninstall(first);
		assertEquals(1, tab.getItemCount());
		assertFalse(new File(lib, "hello.j2p").exists());

		// An archive whose class is missing fails to install and leaves no plug-in behind.
		File broken = archive("broken", "<plugin id=\"broken\" title=\"Broken\" code=\"p.Missing\"/>", "p.Hello", PLUGIN);
		// The code attribute names p.Missing but the jar holds only p.Hello, so install throws
		// PluginException, and both the tab count and the plug-in list stay as they were.
		assertThrows(PluginException.class, () -> manager.install(tab, broken));
		assertEquals(1, tab.getItemCount());
		List<Object> plugins = new ArrayList<>();
		manager.getPlugins().forEachRemaining(plugins::add);
		assertEquals(List.of(second.getPlugin()), plugins);
		// The first manager is disposed before a second one is opened over the same folder, so the
		// applet's count must come from its stored data.
		manager.dispose();

		// The applet's data store is kept for the next start.
		PluginManager next = new PluginManager(null, dir);
		CTabFolder tab2 = new CTabFolder(shell, 0);
		next.create(tab2);
		// Only Counter is left, because Hello was uninstalled.
		assertEquals(List.of("Counter"), List.of(tab2.getItem(0).getToolTipText()));
		// The second manager's init raises the stored count from 1 to 2.
		assertEquals("2", new String(stub(tab2.getItem(0)).getStream("count").readAllBytes()));
		next.dispose();
	}
}
