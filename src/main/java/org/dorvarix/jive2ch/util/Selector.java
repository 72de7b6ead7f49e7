package org.dorvarix.jive2ch.util;

import java.util.List;

/**
 * ポインタ表現から生成されるセレクタを表すインターフェイスです。
 * 
 */
public interface Selector {

	/**
	 * 対象の要素数を取得します。
	 * 
	 * @return 対象の要素数
	 */
	public int count();
	
	/**
	 * 指定されたリストからポインタ表現に該当する要素を抽出します。
	 * 
	 * @param list 対象リスト
	 * @param buffer 書き込み先のリスト
	 * @return 渡された {@code buffer} と同じ参照
	 */
	public <T> List<T> pickup(List<T> list, List<T> buffer) ;
	
	/**
	 * 指定された位置がこのセレクタに含まれる場合は true を返します。
	 * 
	 * @param num 位置 (1 origin)
	 * @return 位置が含まれる場合は true
	 */
	public boolean contains(int num);

}
