package org.dorvarix.jive2ch.worker;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.dorvarix.jive2ch.client.Connection;
import org.dorvarix.jive2ch.util.ProgressAdapter;

/**
 * ワーカースレッドの抽象定義です。
 */
public abstract class Worker<P, R> implements Runnable {

	/** ロガー */
	private static final Logger logger = Logger.getLogger(Worker.class.getName());

	/** バインドされるProgressBarのIndeterminateを表す値 */
	public static final int INDETERMINATE = Integer.MAX_VALUE;
	
	/** バインドされるProgressBarを無効化する値 */
	public static final int DISABLE = Integer.MAX_VALUE - 1;
	
	/** リスナー */
	private final List<Listener<P, R>> listener = new ArrayList<Listener<P, R>>();
	
	/** プロパティ変更リスナー */
	private final PropertyChangeSupport propListener = new PropertyChangeSupport(this);
	
	/** 処理の進捗状況 */
	private volatile int progress = 0;
	
	/** 処理の最小値 */
	private volatile int minimum = 0;
	
	/** 処理の最大値 */
	private volatile int maximum = INDETERMINATE;

	/** ステータス文字列 */
	private volatile String status = "";

	/** 処理結果 */
	private volatile R result = null;

	/** 発生した例外 */
	private volatile Throwable ex = null;

	/** 終了フラグ */
	private final boolean[] finish = new boolean[1];
	
	/** ワーカーを処理しているスレッド */
	private volatile Thread thread = null;
	
	/**
	 * 新しいインスタンスを構築します。
	 */
	protected Worker() {
	}
	
	/**
	 * 処理スレッドが現在動作中かを返します。
	 * 
	 * @return 動作中の場合は true
	 */
	public final boolean isAlive() {
		// True only from the start of run until its cleanup; false before run is first called.
		return ( thread != null );
	}
	
	/**
	 * 処理中の処理を中止します。
	 * 処理スレッドに割り込みをかけます。ワーカースレッドから checkCancel
	 * メソッドを呼び出した場合は AbortException が送出されます。
	 */
	public void cancel() {
		if( this.isAlive() ){
			// Read into a local because run may clear the field between isAlive and interrupt.
			final Thread t = this.thread;
			if( t != null ){
				logger.finer("*** 処理をキャンセルしています: " + t.getName());
				t.interrupt();
			} else {
				logger.finer("*** キャンセル要求が出されましたがスレッドが割り当てられていません");
			}
		}
	}

	/**
	 * 実際の処理が格納されています。
	 */
	@Override
	public final void run(){
		assert this.thread == null;
		this.thread = Thread.currentThread();
		this.finish[0] = false;
		// A worker may be run again (a restart after an abone), so an earlier failure is cleared.
		this.ex = null;
		
		R t = null;
		try {
			// Resets the bound values before execute so listeners start from 0 and an
			// indeterminate maximum.
			this.setMinimum(0);
			this.setMaximum(INDETERMINATE);
			this.setProgress(0);
			this.setStatus("");
			
			t = this.execute();
		} catch( final Throwable ex ){
			this.ex = ex;
			logger.fine("処理は例外で終了しました: " + ex);
			for( final Listener<P, R> l : this.listener ){
				l.error(ex);
			}
			
			// Every throwable, including ThreadDeath, is recorded and reported to listeners first.
			// Only ThreadDeath is then rethrown so the thread still dies; all others end here.
			if( ex instanceof ThreadDeath ){
				throw (ThreadDeath)ex;
			}
		} finally {
			// The result is stored and every waiter woken under the same lock getResult holds, so a
			// caller already waiting receives the value set here.
			synchronized(this.finish){
				this.finish[0] = true;
				this.result = t;
				this.finish.notifyAll();
			}
			// Listeners get done only when no exception was recorded. A failed run reports error
			// instead, never both.
			if( this.ex == null ){
				for( final Listener<P, R> l : this.listener ){
					l.done(this.result);
				}
			}
			this.thread = null;
			// Runs after the thread is cleared, so listeners that see DISABLE already find isAlive
			// false.
			this.setMaximum(DISABLE);
		}
	}
	
	/**
	 * 実際の処理を表すインターフェースです。
	 * 
	 * @return 処理の結果
	 * @throws Exception 処理に失敗した場合
	 */
	public abstract R execute() throws Exception;

	/**
	 * 処理の結果を返します。
	 * 処理が未完了の場合はブロックされます。すでに完了している場合は
	 * 即座に処理結果が返されます。
	 * 
	 * @return 処理結果
	 * @throws InterruptedException 処理が完了するまで待機中に割り込みを受けた場合
	 */
	public R getResult() throws InterruptedException {
		synchronized(this.finish){
			while( this.isAlive() && ! this.finish[0] ){
				// Waits only while the worker thread is set and has not finished. Otherwise the
				// stored result returns at once; it is null when execute threw.
				this.finish.wait();
			}
			return this.result;
		}
	}
	
	/**
	 * 発生した例外を返します。
	 * 例外が発生していない場合は null が返されます。
	 * 
	 * @return 発生した例外
	 */
	public Throwable getException() {
		return this.ex;
	}
	
	/**
	 * 現在の progress を戻します。
	 * 
	 * @return 現在の progress
	 */
	public int getProgress() {
		return this.progress;
	}

	/**
	 * progress を設定します。
	 * 
	 * @param progress progress
	 */
	public void setProgress(final int progress) {
		// Values are boxed for PropertyChangeSupport, which fires nothing when old and new are
		// equal and non-null. Setting the same value twice sends one event.
		final Object oldValue = this.progress;
		final Object newValue = progress;
		this.progress = progress;
		this.firePropertyChange("progress", oldValue, newValue);
	}
	
	/**
	 * 現在の minimum を戻します。
	 * 
	 * @return 現在の minimum
	 */
	public int getMinimum() {
		return this.minimum;
	}

	/**
	 * minimum を設定します。
	 * 
	 * @param minimum minimum
	 */
	public void setMinimum(final int minimum) {
		final Object oldValue = this.minimum;
		final Object newValue = minimum;
		this.minimum = minimum;
		this.firePropertyChange("minimum", oldValue, newValue);
	}
	
	/**
	 * 現在の maximum を戻します。
	 * 
	 * @return 現在の maximum
	 */
	public int getMaximum() {
		return this.maximum;
	}

	/**
	 * maximum を設定します。
	 * 
	 * @param maximum maximum
	 */
	public void setMaximum(final int maximum) {
		final Object oldValue = this.maximum;
		final Object newValue = maximum;
		this.maximum = maximum;
		this.firePropertyChange("maximum", oldValue, newValue);
	}

	/**
	 * 現在の status を戻します。
	 * 
	 * @return 現在の status
	 */
	public String getStatus() {
		return this.status;
	}

	/**
	 * status を設定します。
	 * 
	 * @param status status
	 */
	public void setStatus(final String status) {
		final Object oldValue = this.status;
		final Object newValue = status;
		this.status = status;
		this.firePropertyChange("status", oldValue, newValue);
	}
	
	/**
	 * リスナーを追加します。
	 * 
	 * @param l リスナー
	 */
	public void addListener(final Worker.Listener<P, R> l) {
		this.listener.add(l);
		// Listener is also a PropertyChangeListener, so it is registered for both kinds of event.
		// removeListener undoes both.
		this.addPropertyChangeListener(l);
	}

	/**
	 * リスナーを削除します。
	 * 
	 * @param l リスナー
	 */
	public void removeListener(final Worker.Listener<P, R> l) {
		this.listener.remove(l);
		this.removePropertyChangeListener(l);
	}

	/**
	 * 測定値の変化イベントを通知するためのリスナーを追加します。
	 * 
	 * @param l リスナー
	 */
	public void addPropertyChangeListener(final PropertyChangeListener l) {
		this.propListener.addPropertyChangeListener(l);
	}

	/**
	 * 測定値の変化イベントを通知するためのリスナーを除去します。
	 * 
	 * @param l リスナー
	 */
	public void removePropertyChangeListener(final PropertyChangeListener l) {
		this.propListener.removePropertyChangeListener(l);
	}
	
	/**
	 * 測定値の変化イベントを通知します。
	 * 測定値のプロパティ種別によっては EDT で通知されるとは限りません。
	 * 
	 * @param propertyName プロパティ名
	 * @param oldValue 変更前の値
	 * @param newValue 変更後の値
	 */
	protected void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
		this.propListener.firePropertyChange(propertyName, oldValue, newValue);
	}
	
	/**
	 * 中間処理結果をリスナーに通知します。
	 * 
	 * @param proc 中間処理の結果
	 */
	protected void processing(List<P> proc) {
		// All listeners share one copy, so later changes to the caller's list do not reach them.
		proc = new ArrayList<P>(proc);
		for( final Listener<P, R> l : this.listener ){
			l.processing(proc);
		}
	}

	/**
	 * 処理が中断されたかをチェックします。
	 * 処理が中断されていた場合は AbortException が送出されます。
	 * 
	 * @throws AbortException 処理が中断されていた場合
	 */
	protected void checkCancel() throws AbortException {
		// Thread.interrupted clears the flag, so one cancel raises AbortException once. Later
		// checks pass unless the thread is interrupted again.
		if( Thread.interrupted() ){
			logger.fine("処理の中断を検出しました");
			throw new AbortException();
		}
	}
	
	/**
	 * コネクションの進捗状況をこのワーカーの進捗状況に中継します。
	 * 
	 * @param con コネクションオブジェクト
	 */
	protected void bypassProgress(final Connection con){
		// The connection relays only progress and maximum, so the minimum is fixed at 0 here.
		this.setMinimum(0);
		con.addProgressListener(new ProgressAdapter(){
			@Override
			public void setProgress(final int progress){
				Worker.this.setProgress(progress);
			}
			@Override
			public void setMaximum(final int maximum){
				Worker.this.setMaximum(maximum);
			}
		});
	}
	
	// ******************************************************************
	// inner classes
	// ******************************************************************
	/**
	 * ワーカーの処理状況を受け取るリスナーです。
	 */
	public interface Listener<P, R> extends PropertyChangeListener {
		
		/**
		 * 処理中の通知イベントが発生したことを通知します。
		 * 
		 * @param proc 処理中データ
		 */
		public void processing(List<P> proc);
		
		/**
		 * 処理が完了したことを通知します。
		 * 処理の結果オブジェクトが引数として渡されます。
		 * 
		 * @param ret 処理結果
		 */
		public void done(R ret);
		
		/**
		 * 処理が例外終了したことを通知します。
		 * 
		 * @param ex 発生した例外
		 */
		public void error(Throwable ex);
		
		/**
		 * プロパティが変更されたことを通知します。
		 * 
		 * @param e 測定値変更イベント
		 */
		public void propertyChange(PropertyChangeEvent e);
		
	}

	/**
	 * 何もしない Listener の実装です。
	 */
	public static class Adapter<P, R> implements Listener<P, R> {

		@Override
		public void processing(final List<P> value) {
		}

		@Override
		public void done(final R ret) {
		}

		@Override
		public void error(final Throwable ex) {
		}

		@Override
		public void propertyChange(final PropertyChangeEvent e) {
		}
		
	}

}
