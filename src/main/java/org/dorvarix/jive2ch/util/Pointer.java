/*
 * Parses a comma-separated list of 1-based numbers and ranges, such as "1-5,8,10-", into a sorted,
 * merged element list and answers which numbers it covers; an optional final "nL" token stands for
 * the last n. compile builds the list. share turns a trailing Last element into a span once the
 * total is known, so counting, picking and testing all go through newSelector. add and minus
 * return new Pointers.
 */
package org.dorvarix.jive2ch.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * レス番号指定用文字列を表現するポインタです。
 * 
 */
@SuppressWarnings("javadoc")
public final class Pointer implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** 自クラスのロガー */
	private static final Logger logger = Logger.getLogger(Pointer.class.getName());
	
	/** 空のポインタ */
	public static final Pointer EMPTY = Pointer.compile("");
	
	/** １以上すべて */
	public static final Pointer ALL = Pointer.compile("1-" + Integer.MAX_VALUE);
	
	/** ポインタ定義一覧 */
	private final List<Elem> pointer;
	
	/**
	 * インスタンスを生成します。
	 * 
	 * @param elems 展開済みポインタ定義
	 */
	private Pointer(List<Elem> elems) {
		// Stored as given: compile hands over a list it has already sorted and merged, and minus
		// hands over its own copy.
		this.pointer = elems;
	}
	
	/**
	 * このインスタンスを展開するセレクタを生成します。
	 * 
	 * @param total 総レス数
	 * @return 生成したセレクタ
	 */
	public Selector newSelector(final int total) {
		// The trailing Last, which compile and its sort leave at the end, is resolved once against
		// total when the selector is made, so the selector's three methods see spans only.
		return new Selector() {
			private final List<Elem> elems = share(pointer, total);
			public int count() {
				int count = 0;
				for (Elem e : elems) {
					assert !(e instanceof Last);
					// Each span counts only numbers up to total, so an open range "10-" with total
					// 12 adds 3.
					count = count + e.count(total);
				}
				return count;
			}
			public <T> List<T> pickup(List<T> list, List<T> result) {
				for (int i = 0; i < elems.size(); i++) {
					Elem e = elems.get(i);
					e.<T>pickup(list, result);
				}
				return result;
			}
			public boolean contains(int num) {
				for (int i = 0; i < elems.size(); i++) {
					Elem e = elems.get(i);
					if (e.contains(num)) {
						return true;
					}
				}
				return false;
			}
		};
	}
	
	/**
	 * ポインタ末尾の最終レス指定を総レス数に基づく範囲に展開します。
	 * 
	 * @param elem 展開済みポインタ
	 * @param total 総レス数
	 * @return 最終レス指定を範囲に置き換えたポインタ
	 */
	private List<Elem> share(List<Elem> elem, int total) {
		// A trailing Last becomes the last num numbers up to total, clamped at 1: with total 100,
		// "5L" gives 96-100, and with total 3 it gives 1-3. The list is merged again because the
		// new span may overlap earlier ones, so "95-97,5L" gives 95-100. The input list itself is
		// left unchanged.
		if (elem.size() >= 1 && elem.get(elem.size() - 1) instanceof Last) {
			// With no numbers at all, a Last selects nothing and is dropped.
			if (total == 0) {
				List<Elem> copy = new ArrayList<Elem>(elem);
				if (copy.size() > 0) {
					copy.remove(copy.size() - 1);	
				}
				return copy;
			}
			Last last = (Last)elem.get(elem.size() - 1);
			int begin = Math.max(1, total - last.num + 1);
			int end = total;
			Span span = new Span(begin, end);
			List<Elem> copy = new ArrayList<Elem>(elem);
			copy.set(copy.size() - 1, span);
			merge(copy);
			return copy;
		} else {
			return elem;
		}
	}
	
	/**
	 * ポインタの元になるパターンを取得します。
	 * 
	 * @return ポインタのパターン文字列
	 */
	public String toPattern() {
		StringBuilder buffer = new StringBuilder();
		for (Elem e : pointer) {
			if (buffer.length() > 0) {
				buffer.append(',');
			}
			buffer.append(e.toString());
		}
		return buffer.toString();
	}
	
	/**
	 * 指定された配列から指定されたポインタに該当する要素を抜き取ります。
	 * 
	 * @param list リスト
	 * @return 抜き取った要素のリスト
	 */
	public <T> List<T> pickup(List<T> list) {
		List<T> result = new ArrayList<T>();
		// The list size is the total, so a trailing "nL" picks the last n items.
		return newSelector(list.size()).<T>pickup(list, result);
	}

	/**
	 * 指定された総レス数および確認するレス番号をもとにポインタ解析を行い指定されたレス番号が含まれる場合は true を返します。
	 * 
	 * @param total 総レス数
	 * @param num レス番号
	 * @return 指定されたレス番号が含まれる場合は true
	 */
	public boolean contains(int total, int num) {
		return newSelector(total).contains(num);
	}
	
	/**
	 * 指定されたレス番号をポインタに追加します。
	 * 
	 * @param num レス番号
	 * @return ポインタ
	 */
	public Pointer add(int num) {
		// Appends the number and recompiles, so the result is sorted and merged again: "1-3" plus
		// 4 gives "1-4".
		String str = toPattern();
		if (str.length() == 0) {
			str = String.valueOf(num);
		} else {
			str = str + "," + num;
		}
		return Pointer.compile(str);
	}
	
	/**
	 * 指定したレス番号を対象から除外します。
	 * 
	 * @param num レス番号
	 * @return 除外後のポインタ
	 */
	public Pointer minus(int num) {
		// Works on a copy and splits only the first span that holds num: 1-10 minus 5 leaves 1-4
		// and 6-10, and 5 minus 5 leaves nothing. The instanceof test comes first, so
		// Last.contains, which throws, is not reached.
		Pointer other = new Pointer(new ArrayList<Elem>(pointer));
		for (int i = 0; i < other.pointer.size(); i++) {
			Elem e = other.pointer.get(i);
			if (!(e instanceof Span) || !e.contains(num)) {
				continue;
			} else {
				other.pointer.remove(i);
				Span s = (Span)e;
				if (s.start() < num) {
					other.pointer.add(i, new Span(s.start(), num - 1));
				}
				if (s.end() > num) {
					// The upper part goes after the lower part when that one was inserted, which
					// keeps the order.
					other.pointer.add((s.start() < num) ? i + 1 : i, new Span(num + 1, s.end()));
				}
				break;
			}
		}
		return other;
	}
	
	// ======================================================== Object Methods

	/**
	 * このオブジェクトの文字列表現を返します。
	 * 
	 * @return 文字列表現
	 */
	@Override
	public String toString() {
		return toPattern();
	}
	
	/**
	 * このオブジェクトのハッシュコードを返します。
	 * 
	 * @return ハッシュコード
	 */
	@Override
	public int hashCode() {
		return pointer.hashCode();
	}
	
	/**
	 * このオブジェクトと指定されたオブジェクトが等しい場合に true を返します。
	 * 
	 * @param o 比較するオブジェクト
	 * @return 等しい場合は true
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof Pointer) {
			return pointer.equals(((Pointer)o).pointer);
		} else {
			return false;
		}
	}
	
	/**
	 * ポインタを表す文字列をコンパイルします。
	 * 
	 * @param pointer ポインタ表現
	 * @return コンパイルされたポインタ
	 * @throws NullPointerException
	 *             引数に null を指定した場合
	 */
	public static Pointer compile(String pointer) {
		List<Elem> elem = new ArrayList<Elem>();
		try {
			// Empty tokens, from "" or doubled commas, are skipped. At the first bad number
			// parsing stops, and the elements read so far are kept.
			String[] split = pointer.split(",");
			for (int i = 0; i < split.length; i++) {
				if (split[i].length() == 0) {
					continue;
				}
				int sep = split[i].indexOf('-');
				if (sep >= 0) {
					// PATTERN-PATTERN の場合
					String left = split[i].substring(0, sep);
					String right = split[i].substring(sep + 1);
					int start = Integer.parseInt(left);
					// An empty right side gives an open range up to Integer.MAX_VALUE, as in
					// "10-".
					int end = (right.length() == 0) ? Integer.MAX_VALUE : Integer.parseInt(right);
					elem.add(new Span(start, end));
					
				} else {
					// PATTERN の場合
					int len = split[i].length();
					// The L suffix, in either case, is honoured only on the final token: "3,5L"
					// holds 3 and the last 5.
					if (i + 1 == split.length && Character.toUpperCase(split[i].charAt(len - 1)) == 'L') {
						int num = Integer.parseInt(split[i].substring(0, len - 1));
						elem.add(new Last(num));
					} else {
						int num = Integer.parseInt(split[i]);
						elem.add(new Span(num));
					}
				}
			}
		} catch (NumberFormatException ex) {
			logger.fine("ポインター表現中に不正な数値が含まれています: " + ex);
		}
		// マージ処理
		merge(elem);
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("ポインター解析結果[" + pointer + "] " + elem);
		}
		return new Pointer(elem);
	}
	
	/**
	 * 指定されたポインタ定義をマージします。
	 * 
	 * @param elem 展開済みポインタ
	 */
	private static void merge(List<Elem> elem) {
		// 不正入力処理
		for (int i = 0; i < elem.size(); i++) {
			// Reversed ranges are swapped first, so "10-3" becomes 3-10 before sorting and merging
			// compare starts and ends.
			Elem e = elem.get(i);
			if (e instanceof Span) {
				Span s = (Span)e;
				if (s.start == s.end) {
					elem.set(i, new Span(s.start));
				} else if (s.start > s.end) {
					elem.set(i, new Span(s.end, s.start));
				}
			}
		}
		// ソート処理
		Collections.sort(elem, new Comparator<Elem>() {
			// Orders by start only; the sort is stable, so equal starts keep input order. Last
			// sorts after every span, where share looks for it.
			public int compare(Elem o1, Elem o2) {
				if (o1.start() > o2.start()) {
					return 1;
				} else if (o1.start() < o2.start()) {
					return -1;
				}
				return 0;
			}
		});
		// マージ処理
		for (int i = 0; i + 1 < elem.size(); i++) {
			// Neighbours that overlap or touch are joined, and i steps back so the joined span is
			// tried against the next one: 1-2, 3, 4-6 become 1-3, then 1-6.
			Elem e0 = elem.get(i);
			Elem e1 = elem.get(i + 1);
			Elem e = merge(e0, e1);
			if (e != null) {
				elem.remove(i + 1);
				elem.set(i, e);
				i--;
			}
		}
	}
	
	/**
	 * 指定されたポインタ要素をマージします。
	 * 
	 * @param e0 ポインタ要素
	 * @param e1 ポインタ要素
	 * @return マージしたポインタ要素
	 */
	private static Elem merge(Elem e0, Elem e1) {
		// Only two spans are ever joined; a Last is never merged, so it stays last for share.
		if (e0 instanceof Span && e1 instanceof Span) {
			Span s0 = (Span)e0;
			Span s1 = (Span)e1;
			if (s0.end >= s1.start || s0.start >= s1.end || s0.end + 1 == s1.start || s1.end + 1 == s0.start) {
				return new Span(Math.min(s0.start, s1.start), Math.max(s0.end, s1.end));
			}
		}
		return null;
	}
	
	// =========================================================== Inner Class
	
	/**
	 * ポインタ要素を表すインターフェイスです。
	 * 
	 */
	private static interface Elem {

		public <T> void pickup(List<? extends T> list, Collection<T> out);
		
		public int start();
		
		public int end();
		
		public int count(int total);
		
		public boolean contains(int num);
		
	}
	
	/**
	 * 範囲を表すポインタ要素
	 * 
	 */
	private static final class Span implements Elem {
		
		/** 開始レス番号 */
		private final int start;
		
		/** 終了レス番号 */
		private final int end;
		
		public Span(int num) {
			this.end = num;
			this.start = num;
		}
		
		public Span(int start, int end) {
			assert start > 0 && end > 0 : start + "/" + end;
			this.start = start;
			this.end = end;
		}
		
		public <T> void pickup(List<? extends T> list, Collection<T> out) {
			// Numbers are 1-based, so number i is item i - 1. The loop stops at the list size, so
			// a range past the end picks only existing items.
			for (int i = start; i <= Math.min(end, list.size()); i++) {
				out.add(list.get(i - 1));
			}
			logger.finest("pickup(): " + this);
		}
		
		public int start() {
			return this.start;
		}
		
		public int end() {
			return this.end;
		}
		
		public int count(int total) {
			// Clipped to total and never negative: with total 5, 3-10 counts 3 and 7-10 counts 0.
			return Math.max(0, Math.min(total, end) - start + 1);
		}

		public boolean contains(int num) {
			return num >= start && num <= end;
		}
		
		@Override
		public int hashCode() {
			return start + end;
		}
		
		@Override
		public String toString() {
			if (start == end) {
				return String.valueOf(start);
			} else if (end == Integer.MAX_VALUE) {
				return start + "-";
			} else {
				return start + "-" + end;
			}
		}
		
		@Override
		public boolean equals(Object o) {
			return o instanceof Span && ((Span)o).start == start && ((Span)o).end == end;
		}
		
	}
	
	/**
	 * 最終レスを表すポインタ要素
	 * 
	 */
	private static final class Last implements Elem {
		
		/** レス番号 */
		private final int num;
		
		public Last(int num) {
			this.num = num;
		}
		
		public <T> void pickup(List<? extends T> list, Collection<T> out) {
			// Last stands for an unresolved range until share replaces it, so this method, count
			// and contains all reject direct use.
			throw new IllegalStateException();
		}
		
		public int start() {
			// Its span is known only once share resolves it against the total.
			return Integer.MAX_VALUE;
		}
		
		public int end() {
			// end holds the n of "nL", a count of last numbers rather than an end number.
			return this.num;
		}
		
		public int count(int total) {
			throw new IllegalStateException();
		}
		
		public boolean contains(int num) {
			throw new IllegalStateException();
		}
		
		@Override
		public int hashCode() {
			return this.num;
		}
		
		@Override
		public String toString() {
			return Integer.toString(num) + 'L';
		}
		
		@Override
		public boolean equals(Object o) {
			return o instanceof Last && ((Last)o).num == this.num;
		}
		
	}
	
}
