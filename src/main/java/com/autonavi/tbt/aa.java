package com.autonavi.tbt;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 任务线程池执行器，用于获取全局单例并提交任务<br>
 *
 */
public class aa {
	// Used to identification a task executor global instance
	private static aa a = null;
	/**
	 * Submitted tasks mapped to their futures. A key still present here blocks resubmission of the
	 * same task.
	 */
	private ConcurrentHashMap<ac, Future<?>> c = new ConcurrentHashMap<ac, Future<?>>();
	private ExecutorService b; // the thread pool executor
	private ac.a d = new ab(this);
	
	/**
	 * Creates the fixed-size thread pool
	 */
	private aa(int threadPoolSize) {
		try{
			// If creation throws, b stays null and every later submit ends in h.
			b = Executors.newFixedThreadPool(threadPoolSize);
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get single instance of the task executor
	 * 
	 * @return the task executor
	 */
	public synchronized static aa a(int threadPoolSize) {
		// Only the first call's pool size takes effect. Later sizes are ignored until a() releases
		// the instance.
		if (a == null) {
			a = new aa(threadPoolSize);
		}
		return a;
	}
	
	/**
	 * Submit a task into the executor for work; a task that is
	 * still tracked is not submitted again.
	 * 
	 * @param task
	 *            the task to add
	 */
	public synchronized void a(ac task) throws h {
		try {
			// avoid an task that has been submitted is repeatedly submitted
			if (!b(task)) {
				// d is an ab bound to this executor. Its b() drops the task from c without
				// cancelling it.
				task.m = d;
				Future<?> future = b.submit(task);
				if (future != null) {
					a(task, future);
				}
			}
		} catch (Throwable ex) {
			// Any failure, including a null pool, surfaces to the caller as h.
			throw new h("thread pool has exception");
		}
	}
	

	/**
	 * Release the task executor and make sure it has been stopped
	 */
	public synchronized static void a() {
		try {
			a.b();
			// Clearing the instance lets the next a(int) build a fresh pool.
			a = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void b() {
		try {
			for (Map.Entry<ac, Future<?>> tmpFuture : c
					.entrySet()) {
				ac task = tmpFuture.getKey();
				Future<?> future = c.get(task);
				if (future != null) {
					try {
						future.cancel(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			c.clear();
			b.shutdown();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private synchronized boolean b(ac task) {
		boolean ret = false;
		try {
			ret = c.containsKey(task);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ret;
	}

	private synchronized void a(ac task,
			Future<?> future) {
		try {
			c.put(task, future);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * remove the task from the future list, cancelling it if requested
	 */
	synchronized void a(ac task, boolean isDone) {
		try {
			Future<?> future = c.remove(task);
			if (isDone && future != null) {
				future.cancel(true);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
