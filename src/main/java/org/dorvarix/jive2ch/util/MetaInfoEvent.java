package org.dorvarix.jive2ch.util;

import java.util.EventObject;

import org.dorvarix.jive2ch.J2Bean;

/**
 * メタ情報のイベントクラスです。
 */
public class MetaInfoEvent extends EventObject {
	
	/** Java 標準としてのシリアル ID **/
	private static final long serialVersionUID = 1L;

	/**
	 * インスタンスを生成します。
	 * @param source イベントソース
	 */
	public MetaInfoEvent(J2Bean source) {
		super(source);
	}

	/**
	 * 更新されたオブジェクトを返します。
	 * @return 更新されたオブジェクト
	 */
	public J2Bean getModifiedObject() {
		// The cast holds because the constructor accepts only J2Bean sources.
		return (J2Bean)getSource();
	}

}
