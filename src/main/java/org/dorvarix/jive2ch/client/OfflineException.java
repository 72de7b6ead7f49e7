/*
 * Signals, with a fixed message, that a network operation was attempted while offline.
 */
package org.dorvarix.jive2ch.client;

import java.io.IOException;

/**
 * ネットワークに接続させていない場合にスローされます。
 *
 */
public class OfflineException extends IOException {

	private static final long serialVersionUID = 1L;
	
	/*
	 * コンストラクタです。
	 */
	public OfflineException(){
		super("オフラインです");
	}
}
