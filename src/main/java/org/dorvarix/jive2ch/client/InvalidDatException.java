package org.dorvarix.jive2ch.client;

import java.io.IOException;

/**
 * DAT ファイルが不正な場合にスローされます。
 * 
 */
public class InvalidDatException extends IOException {

	/** シリアル ID */
	private static final long serialVersionUID = 1L;
	
	// エラー内容
	private final String description;

	/**
	 * エラー内容を設定します。
	 * @param desc エラー内容
	 */
	public InvalidDatException(String desc) {
		// This is kept in its own field. getMessage() stays null because no message reaches the
		// superclass.
		this.description = desc;
	}

	/**
	 * エラー内容を返します。
	 * @return エラー内容
	 */
	public String getDescription(){
		return this.description;
	}
}
