/*
 * Keeps the listeners for one J2Bean source and notifies them in registration order when that
 * source's settings are committed, passing the same event object to every listener in one
 * notification.
 */
package org.dorvarix.jive2ch.util;

import java.util.ArrayList;
import java.util.List;

import org.dorvarix.jive2ch.J2Bean;

/**
 * メタ情報のイベントリスナをサポートするためのクラスです。
 */
public class MetaInfoSupport {

	/** イベントのソース **/
	private final J2Bean source;
	
	/** 登録されたリスナ **/
	private final List<MetaInfoListener> listener = new ArrayList<MetaInfoListener>();
	
	/**
	 * インスタンスを生成します。
	 * @param source イベントのソース
	 */
	public MetaInfoSupport(J2Bean source){
		this.source = source;
	}
	
	/**
	 * リスナーを追加します。同じリスナーを複数回登録すると同じリスナーが複数回呼び出される可能性があります。
	 * @param l 追加するリスナー
	 */
	public void addMetaInfoListener(MetaInfoListener l){
		assert !this.listener.contains(l);
		this.listener.add(l);
	}

	/**
	 * リスナーを削除します。
	 * @param l 削除するリスナー
	 */
	public void removeMetaInfoListener(MetaInfoListener l){
		for( int i = 0 ; i < this.listener.size() ; i++ ){
			// Matches by identity, not equals, and removes only the first occurrence.
			if( this.listener.get(i) == l ){
				this.listener.remove(i);
				return;
			}
		}
	}

	/**
	 * 設定のコミットの発生を全リスナに通知します。
	 */
	public void fireModifyCommitted(){
		MetaInfoEvent e = new MetaInfoEvent(source);
		// Iterates over a copy so a listener may add or remove listeners during its callback
		// without disturbing this loop.
		for( MetaInfoListener l : new ArrayList<MetaInfoListener>(listener) ){
			l.metaInfoCommitted(e);
		}
	}

}
