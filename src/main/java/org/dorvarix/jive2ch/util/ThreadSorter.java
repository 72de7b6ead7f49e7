/*
 * Supplies one comparator per thread-list sort key in SORTER, each paired with its array position.
 * Every comparator except the plain number one breaks ties through compareDefault, so equal keys
 * still order by thread number. The private helpers compare numbers without subtraction, and
 * dateCompare places missing dates after present ones.
 */
package org.dorvarix.jive2ch.util;

import java.util.Comparator;
import java.util.Date;

import org.dorvarix.jive2ch.Thread;

/**
 * スレッド用の比較ユーティリティです。
 * 
 */
public final class ThreadSorter {

	/**
	 * <code>Comparator</code> を表す内部クラスです。
	 */
	public static interface Sorter extends Comparator<org.dorvarix.jive2ch.Thread> {
	}

	/**
	 * プライベートコンストラクタです。
	 */
	private ThreadSorter() {
	}

	/**
	 * デフォルトのスレ比較を実行します。
	 * 
	 * @param t1 比較対象スレ
	 * @param t2 比較対象スレ
	 * @return 比較結果
	 */
	private static int compareDefault(Thread t1, Thread t2) {
		// Ascending thread number is the final tie-breaker shared by the other comparators, so no
		// two distinct threads compare equal unless their numbers match.
		return numCompare(t1.getNumber(), t2.getNumber());
	}
	
	/**
	 * スレッド一覧で利用されるソータの一覧です。
	 */
	public static final Sorter [] SORTER = new Sorter [] {
		// !new -> new
		// !unread -> unread
		// !unspecified -> unspecified
		// !read ->read
		new Sorter() { public int compare(Thread t1, Thread t2) {
			// Flags are checked in priority order: a new thread precedes every non-new one
			// whatever its other flags, then shinchaku, then kidoku.
			if ( t1.isNew() && !t2.isNew() ) return -1;
			if ( !t1.isNew() && t2.isNew() ) return 1;
			if ( t1.isShinchaku() && !t2.isShinchaku() ) return -1;
			if ( !t1.isShinchaku() && t2.isShinchaku() ) return 1;
			if ( t1.isKidoku() && !t2.isKidoku() ) return -1;
			if ( !t1.isKidoku() && t2.isKidoku() ) return 1;
			return compareDefault(t1, t2);
		}},
		// スレッド ID
		new Sorter() { public int compare(Thread t1, Thread t2) {
			// No fallback is needed because the number is both the key and the tie-breaker.
			return numCompare(t1.getNumber(), t2.getNumber());
		}},
		// タイトル
		new Sorter() { public int compare(Thread t1, Thread t2) {
			// String.compareTo orders by UTF-16 code units, not locale collation, so katakana and
			// kanji titles sort by code point.
			int cmp = t1.getTitle().compareTo(t2.getTitle());
			if ( cmp != 0 ) return cmp;
			return compareDefault(t1, t2);
		}},
		// レス数
		new Sorter() { public int compare(Thread t1, Thread t2) {
			int cmp = numCompare(t1.getResponseCount(), t2.getResponseCount());
			if ( cmp != 0 ) return cmp;
			return compareDefault(t1, t2);
		}},
		// 取込済レス数
		new Sorter() { public int compare(Thread t1, Thread t2) {
			int cmp = numCompare(t1.getAcquiredCount(), t2.getAcquiredCount());
			if ( cmp != 0 ) return cmp;
			return compareDefault(t1, t2);
		}},
		// 勢い
		new Sorter() { public int compare(Thread t1, Thread t2) {
			int cmp = numCompare(t1.getEnergy(), t2.getEnergy());
			if ( cmp != 0 ) return cmp;
			return compareDefault(t1, t2);
		}},
		// 最終訪問時刻
		new Sorter() { public int compare(Thread t1, Thread t2) {
			// Through dateCompare, threads never accessed sort after all accessed ones when
			// ascending.
			int cmp = dateCompare(t1.getRecentAccess(), t2.getRecentAccess());
			if ( cmp != 0 ) return cmp;
			return compareDefault(t1, t2);
		}},
		// 自身の書き込み時刻
		new Sorter() { public int compare(Thread t1, Thread t2) {
			int cmp = dateCompare(t1.getContributeDate(), t2.getContributeDate());
			if ( cmp != 0 ) return cmp;
			return compareDefault(t1, t2);
		}},
		// 作成時刻
		new Sorter() { public int compare(Thread t1, Thread t2) {
			int cmp = dateCompare(t1.getCreated(), t2.getCreated());
			if ( cmp != 0 ) return cmp;
			return compareDefault(t1, t2);
		}},
		// ブラウザのアドレス
		new Sorter() { public int compare(Thread t1, Thread t2) {
			int cmp = t1.getBrowserURI().compareTo(t2.getBrowserURI());
			if ( cmp != 0 ) return cmp;
			return compareDefault(t1, t2);
		}},
	};
	
	/**
	 * 指定された数値を比較します。
	 * 
	 * @param num1 比較対象
	 * @param num2 比較対象
	 * @return 比較結果
	 */
	private static int numCompare(long num1, long num2) {
		// Explicit comparisons avoid casting a long difference to int, which could overflow and
		// flip the sign.
		if ( num1 < num2 ) return -1;
		if ( num1 > num2 ) return 1;
		return 0;
	}
	
	/**
	 * 指定された数値を比較します。
	 * 
	 * @param num1 比較対象
	 * @param num2 比較対象
	 * @return 比較結果
	 */
	private static int numCompare(double num1, double num2) {
		// If either value is NaN both tests fail, so it compares equal to everything.
		if ( num1 < num2 ) return -1;
		if ( num1 > num2 ) return 1;
		return 0;
	}
	
	/**
	 * 指定された日付を比較します。一方に日付が存在しない場合、存在しない方が大きい値として扱われます。
	 * 
	 * @param d1 比較日付
	 * @param d2 比較日付
	 * @return 比較結果
	 */
	private static int dateCompare(Date d1, Date d2) {
		if ( d1 == null && d2 == null ) return 0;
		// With d1 missing it is treated as the larger value, so nulls land last in ascending
		// order.
		if ( d1 == null ) return  1; // 未設定の方が大きいものとする
		if ( d2 == null ) return -1; // 未設定の方が大きいものとする
		return numCompare(d1.getTime(), d2.getTime());
	}
	
}
