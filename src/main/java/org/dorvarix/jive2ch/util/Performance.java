/*
 * Measures elapsed time between marks and logs it at FINER; when FINER is not loggable, start
 * hands back one shared instance whose mark and reset do nothing, so disabled timing skips
 * formatting and logging.
 */
package org.dorvarix.jive2ch.util;

import java.text.NumberFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * パフォーマンス計測機能を提供します。
 */
public class Performance {

	/** ロガー **/
	private static final Logger logger = Logger.getLogger(Performance.class.getName());
	
	/** ダミーパフォーマンス */
	private static final Performance DUMMY = new Performance(){
		public void mark(String msg){};
		public void reset(){};
	};
	
	/** 開始時間 */
	private long start;
	
	/**
	 * インスタンスを生成します。
	 */
	private Performance(){
		this.start = System.currentTimeMillis();
	}

	/**
	 * パフォーマンス計測を開始します。
	 * @return パフォーマンス
	 */
	public static Performance start(){
		if( logger.isLoggable(Level.FINER) ){
			return new Performance();
		} else {
			return DUMMY;
		}
	}
	
	/**
	 * 現在の処理時間を記録します。
	 * @param msg 計測時点に出力するメッセージ
	 */
	public void mark(String msg){
		final NumberFormat nf = NumberFormat.getNumberInstance();
		final long cur = System.currentTimeMillis();
		logger.finer("*** " + msg + ": " + nf.format(cur - this.start) + "[ms]");
		// Restarts the clock so each mark reports the time since the previous mark or reset, not
		// since start.
		this.start = cur;
	}
	
	/**
	 * 処理開始時間をリセットします。
	 */
	public void reset(){
		this.start = System.currentTimeMillis();
	}
	
}
