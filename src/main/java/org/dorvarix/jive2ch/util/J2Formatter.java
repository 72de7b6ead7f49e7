/*
 * Turns each log record into one line with a millisecond timestamp, the current thread name, a
 * 20-column source class name, a one-letter level code and the message, then appends any attached
 * stack trace.
 */
package org.dorvarix.jive2ch.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * ログメッセージを整形するためのフォーマッタクラスです。
 */
public class J2Formatter extends Formatter {

	@Override
	public String format(LogRecord r) {
		final int len = 20;
		String className = r.getSourceClassName();
		int sep = className.lastIndexOf('.');
		if( sep >= 0 ){
			className = className.substring(sep+1);
		}
		if( className.length() > len ){
			// Keeps the last 20 characters, so a 25-character name drops its first 5; the %-20s
			// pad below fixes the column width.
			className = className.substring(className.length() - len);
		}
		// Levels outside the six listed, such as CONFIG, stay marked with a question mark.
		String l = "?";
		if( r.getLevel().equals(Level.SEVERE) ){
			l = "E";
		} else if( r.getLevel().equals(Level.WARNING) ){
			l = "W";
		} else if( r.getLevel().equals(Level.INFO) ){
			l = "I";
		} else if( r.getLevel().equals(Level.FINE) ){
			l = "D";
		} else if( r.getLevel().equals(Level.FINER) ){
			l = "d";
		} else if( r.getLevel().equals(Level.FINEST) ){
			l = "-";
		}
		String log = 
			String.format("[%1$tF %1$tT.%1$tL] %3$s: %4$-20s: %5$s: %6$s%n", new Date(r.getMillis()), r.getLevel().getName(), Thread.currentThread().getName(), className, l, formatMessage(r))
			;
		if( r.getThrown() != null ){
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			r.getThrown().printStackTrace(pw);
			log += sw;
		}
		return log;
	}

}
