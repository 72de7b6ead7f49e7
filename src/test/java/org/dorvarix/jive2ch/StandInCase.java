package org.dorvarix.jive2ch;

import java.nio.charset.Charset;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Tests that run against the stand-in server with the board menu already fetched. */
abstract class StandInCase {

	static final Charset SJIS = Charset.forName("MS932");

	@TempDir
	Path tmp;

	StandIn standIn;

	@BeforeEach
	void startStandIn() throws Exception {
		standIn = new StandIn(tmp);
		standIn.updateBBSMenu();
	}

	/** The news board's "テストスレ Part1", as the thread list builds it. */
	Thread part1() throws Exception {
		Board board = standIn.board("http://news.2ch.net/news/");
		return board.getService().createThread(board, "1764550800.dat", "テストスレ Part1", 5);
	}

	@AfterEach
	void stopStandIn() {
		standIn.close();
	}
}
