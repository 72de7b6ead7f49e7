package org.dorvarix.jive2ch.client;

import java.io.IOException;

/**
 * スレッドがあぼーんされた場合にスローされます。
 *
 */
public class AboneException extends IOException {

	/** シリアル ID */
	private static final long serialVersionUID = 1L;

}
