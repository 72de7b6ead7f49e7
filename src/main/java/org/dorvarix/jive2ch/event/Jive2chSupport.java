/*
 * Keeps an ordered list of Jive2chListener and sends board and thread selection events to it,
 * using the source object given at construction. Each fire method builds one event and passes that
 * same instance to every listener in registration order.
 */
package org.dorvarix.jive2ch.event;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.Board;
import org.dorvarix.jive2ch.Thread;

/**
 * Jive2chサポートクラスです。
 *
 */
public class Jive2chSupport {

	// ==================================================================
	/** ロガー */
	private static final Logger logger = Logger.getLogger(Jive2chSupport.class.getName());

	// ==================================================================
	/** イベント送出元 */
	private final Object source;
	/** リスナ */
	private final List<Jive2chListener> listener = new ArrayList<Jive2chListener>();

	public Jive2chSupport(Object source) {
		this.source = source;
	}

	/**
	 * Duplicates are not checked, so a listener added twice is called twice per event.
	 */
	public void addJive2chListener(Jive2chListener l) {
		this.listener.add(l);
	}

	/**
	 * Matches by identity and removes only the first match, so one copy of a listener added twice
	 * stays registered.
	 */
	public void removeJive2chListener(Jive2chListener l) {
		for ( int i=0; i<this.listener.size(); i++ ) {
			if ( this.listener.get(i) == l ) {
				this.listener.remove(i);
				return;
			}
		}
	}

	public void fireBoardSelected(Board board) {
		final Jive2chEvent e = new Jive2chEvent(this.source, board);
		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest("fireBoardChange(" + e + ")");
		}
		// The size is read again on each pass, so a listener added during dispatch is also called
		// in this pass.
		for ( int i=0; i<this.listener.size(); i++ ) {
			this.listener.get(i).boardSelected(e);
		}
	}

	public void fireThreadSelected(Thread thread) {
		final Jive2chEvent e = new Jive2chEvent(this.source, thread);
		if ( logger.isLoggable(Level.FINEST) ) {
			logger.finest("fireThreadSelected(" + e + ")");
		}
		for ( int i=0; i<this.listener.size(); i++ ) {
			this.listener.get(i).threadSelected(e);
		}
	}

}
