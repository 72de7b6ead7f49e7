/*
 * Builds a selection event for a category, a board or a thread (optionally with a response), and
 * fills in the wider context from the object passed. A board brings its category; a thread brings
 * its board, that board's category and its browser URI as the URL. A null argument leaves all of
 * those context fields null.
 */
package org.dorvarix.jive2ch.event;

import java.util.EventObject;

import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Category;
import org.dorvarix.jive2ch.Response;
import org.dorvarix.jive2ch.Thread;

/**
 * Jive2ch イベントです。
 *
 */
public class Jive2chEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/** カテゴリ */
	private final Category category;
	/** 板 */
	private final Board board;
	/** スレッド */
	private final Thread thread;
	/** レスポンス */
	private final Response response;
	/** URL */
	private final String url;

	/**
	 * A category-only event: the board, thread, response and URL are all null.
	 */
	public Jive2chEvent(Object source, Category category) {
		super(source);
		this.category = category;
		this.board = null;
		this.thread = null;
		this.response = null;
		this.url = null;
	}

	public Jive2chEvent(Object source, Board board) {
		super(source);
		if ( board != null ) {
			this.category = board.getCategory();
			this.board = board;
		} else {
			this.category = null;
			this.board = null;
		}
		this.thread = null;
		this.response = null;
		this.url = null;
	}

	public Jive2chEvent(Object source, Thread thread) {
		this(source, thread, null);
	}

	/**
	 * The response is stored even when thread is null, so getResponse can return a value while
	 * every other getter returns null.
	 */
	public Jive2chEvent(Object source, Thread thread, Response response) {
		super(source);
		if ( thread != null ) {
			this.category = thread.getBoard().getCategory();
			this.board = thread.getBoard();
			this.thread = thread;
			// Only the thread constructors set the URL. The category and board constructors leave
			// it null.
			this.url = thread.getBrowserURI().toString();
		} else {
			this.category = null;
			this.board = null;
			this.thread = null;
			this.url = null;
		}
		this.response = response;
	}

	public Category getCategory() {
		return this.category;
	}

	public Board getBoard() {
		return this.board;
	}

	public Thread getThread() {
		return this.thread;
	}

	public Response getResponse() {
		return this.response;
	}

	public String getURL() {
		return this.url;
	}

	@Override
	public String toString() {
		// Each level is printed only while the level above it is non-null. For example, category
		// "News", board "Tech", thread "Foo" and response 12 give "Jive2chEvent[News]Tech:Foo
		// (12)".
		final StringBuilder buffer = new StringBuilder(getClass().getSimpleName());
		if ( this.category != null ) {
			buffer.append("[" + this.category.getName() + "]");
			if ( this.board != null ) {
				buffer.append(this.board.getName());
				if ( this.thread != null ) {
					buffer.append(":" + this.thread.getTitle());
					if ( this.response != null ) {
						buffer.append(" (" + this.response.getNumber() + ")");
					}
				}
			}
		}
		return buffer.toString();
	}

}
