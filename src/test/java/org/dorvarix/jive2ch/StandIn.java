package org.dorvarix.jive2ch;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import bbs.BBSServer;

import org.dorvarix.jive2ch.worker.BBSMenuUpdateWorker;
import org.dorvarix.jive2ch.worker.RemoteBoardUpdateWorker;
import org.dorvarix.jive2ch.worker.Worker;

/**
 * The stand-in server of stubs/ on a copy of its data, and a new Jive2ch repository that reaches
 * it through the JVM's proxy setting, as the README starts them.
 */
final class StandIn implements AutoCloseable {

	final Path data;
	final BBSServer server;
	Jive2ch app;

	StandIn(Path tmp) throws IOException {
		data = tmp.resolve("data");
		try (Stream<Path> files = Files.walk(Path.of("stubs/data"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = data.resolve(Path.of("stubs/data").relativize(p).toString());
				if (Files.isDirectory(p)) Files.createDirectories(to);
				else Files.copy(p, to);
			}
		}
		server = new BBSServer(0, data.toFile());
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		app = new Jive2ch(tmp.resolve("repository").toFile());
		app.config.setOfflineMode(false);
		app.config.setSkinName("default");
	}

	/** Fetches the BBS menu as the update dialog does and reloads the categories. */
	void updateBBSMenu() throws Exception {
		BBSMenuUpdateWorker worker = new BBSMenuUpdateWorker(new URL(app.res.getString("url.menu")),
			app.repository.getBBSMenuFile());
		worker.run();
		if (worker.getException() != null) throw new AssertionError(worker.getException());
		app.reloadCategoryList();
	}

	Board board(String uri) throws Exception {
		return app.getBoardByURI(new URI(uri));
	}

	/** Lists a board's threads as the thread list does on a refresh. */
	List<Thread> threads(Board board, boolean local, boolean remote) {
		List<Thread> list = new ArrayList<>();
		RemoteBoardUpdateWorker worker = new RemoteBoardUpdateWorker(board, List.of(), local, remote);
		worker.addListener(new Worker.Adapter<Thread, Icon>() {
			@Override
			public void processing(List<Thread> value) {
				list.clear();
				list.addAll(value);
			}
		});
		worker.run();
		if (worker.getException() != null) throw new AssertionError(worker.getException());
		return list;
	}

	File dataFile(String path) {
		return data.resolve(path).toFile();
	}

	@Override
	public void close() {
		app.dispose();
		server.stop();
	}
}
