/*
 * Turns worker failures into messages for the user. A socket timeout or an offline cancellation is
 * shown through J2Component.error with a fixed text, and an abort is ignored. Any other Throwable
 * goes to J2Component.fatal. Subclasses inherit this error handling from the adapter.
 */
package org.dorvarix.jive2ch.gui;

import java.net.SocketTimeoutException;

import org.dorvarix.jive2ch.client.OfflineException;
import org.dorvarix.jive2ch.worker.AbortException;
import org.dorvarix.jive2ch.worker.Worker;

/**
 * Worker の標準エラーハンドリングを実装したアダプタクラスです。
 *
 * @param <P> Worker の進捗報告
 * @param <R> Worker の結果
 */
public abstract class J2WorkerListener<P, R> extends Worker.Adapter<P, R> {

	/* (非 Javadoc)
	 * @see org.dorvarix.jive2ch.worker.Worker.Listener#error(java.lang.Throwable)
	 */
	@Override
	public void error(Throwable ex) {
		if( ex instanceof SocketTimeoutException ) {
			J2Component.error("通信タイムアウトしました", ex);
		} else if( ex instanceof OfflineException ) {
			J2Component.error("オフラインモードが有効なため通信をキャンセルしました。\n通信を行うにはメニューの [ファイル]-[オフラインモード] を解除してください。", ex);
		} else if( ex instanceof AbortException ) {
			// 中断時は何もしない
		} else {
			J2Component.fatal(ex);
		}
	}

}
