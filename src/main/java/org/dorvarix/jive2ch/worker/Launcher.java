/*
 * Runs workers in the background with one single-thread pool per concrete worker class. Workers of
 * one class therefore run one after another, while different classes run side by side. start looks
 * up or creates the Launcher for the class under a class-wide lock. kick then empties the pool's
 * one-slot waiting queue before submitting, so at most one worker waits and a newer worker
 * replaces the one waiting.
 */
package org.dorvarix.jive2ch.worker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

/**
 * ワーカーを起動します.
 *
 * このクラスは、次の目的のためのワーカー起動をサポートします。
 *
 *	1. ワーカーは起動後すぐに制御を戻し、処理は別スレッドで行う。
 *	2. ワーカーのタイプ毎に1つだけ直列に稼働を行う。
 *	3. 稼働中のワーカーと異なるタイプのワーカーは並列に稼働する。
 *	4. 稼働中のワーカーと同じタイプのワーカーのみ、待機キューを共有する。
 *	5. 新しいワーカーの起動時には待機中のワーカーを棄却し、最新のワーカーのみを保持する。
 */
public final class Launcher {

	// [class members] =========================================================

	/** このクラスのロガー */
	private static final Logger logger =
			Logger.getLogger(Launcher.class.getName());

	/** ワーカーの型ごとのランチャー */
	private static final Map<Class<?>,Launcher> LAUNCHER =
			Collections.synchronizedMap(new HashMap<Class<?>,Launcher>());

	// [instance members] ======================================================

	/** 待機キュー */
	private final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(1);

	/** スレッドプール */
	private final ThreadPoolExecutor pool;

	// [constructors] ==========================================================

	/**
	 * このクラスのインスタンスを構築します.
	 *
	 * @param poolSize スレッドプールのサイズ
	 */
	private Launcher(int poolSize) {
		// Core and maximum size are equal, so the five-second keep-alive never removes a thread.
		// With poolSize 1 and a capacity-one queue, one worker runs and at most one waits.
		this.pool = new ThreadPoolExecutor(poolSize, poolSize, 5, TimeUnit.SECONDS, this.queue);
	}

	// [methods] ===============================================================

	/**
	 * ワーカーを蹴ります. 待機リストにワーカーが存在する場合は
	 * 待機リストをクリアした上で渡されたワーカーが実行されます。
	 *
	 * @param worker キックするワーカー
	 */
	private void kick(Worker<?,?> worker) {
		synchronized(this.queue) {
			if(this.queue.size() > 0) {
				logger.finer("待機中の " + this.queue.size() + " 処理を除去");
			}
			// Clearing first leaves room in the capacity-one queue. That lets execute queue the
			// worker behind a running one instead of rejecting it.
			this.queue.clear();
			this.pool.execute(worker);
		}
	}

	/**
	 * ワーカーを起動します. このメソッドは直ちにリターンし、処理は別スレッドで実行されます。
	 *
	 * @param worker 実行するワーカー
	 */
	public static synchronized void start(Worker<?,?> worker) {
		Launcher launcher = LAUNCHER.get(worker.getClass());
		if(launcher == null) {
			launcher = new Launcher(1);
			LAUNCHER.put(worker.getClass(), launcher);
		}
		launcher.kick(worker);
	}

	/**
	 * 全てのランチャーを終了します.
	 */
	public static synchronized void dispose() {
		// shutdown stops new submissions but still lets running and queued workers finish.
		for(Launcher l : LAUNCHER.values()) {
			l.pool.shutdown();
		}
	}

}
