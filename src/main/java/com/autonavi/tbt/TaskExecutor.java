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
public class TaskExecutor {
	// Used to identification a task executor global instance
	private static TaskExecutor instance = null;
	/**
	 * Submitted tasks mapped to their futures. A key still present here blocks resubmission of the
	 * same task.
	 */
	private ConcurrentHashMap<Task, Future<?>> futures = new ConcurrentHashMap<Task, Future<?>>();
	private ExecutorService pool; // the thread pool executor
	private Task.Listener listener = new TaskEndListener(this);
	
	/**
	 * Creates the fixed-size thread pool
	 */
	private TaskExecutor(int threadPoolSize) {
		try{
			// If creation throws, pool stays null and every later submit ends in TaskException.
			pool = Executors.newFixedThreadPool(threadPoolSize);
		}catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Get single instance of the task executor
	 * 
	 * @return the task executor
	 */
	public synchronized static TaskExecutor getInstance(int threadPoolSize) {
		// Only the first call's pool size takes effect. Later sizes are ignored until release()
		// clears the instance.
		if (instance == null) {
			instance = new TaskExecutor(threadPoolSize);
		}
		return instance;
	}
	
	/**
	 * Submit a task into the executor for work; a task that is
	 * still tracked is not submitted again.
	 * 
	 * @param task
	 *            the task to add
	 */
	public synchronized void submit(Task task) throws TaskException {
		try {
			// avoid an task that has been submitted is repeatedly submitted
			if (!isSubmitted(task)) {
				// listener is a TaskEndListener bound to this executor. Its onEnd() drops the task
				// from futures without cancelling it.
				task.listener = listener;
				Future<?> future = pool.submit(task);
				if (future != null) {
					addFuture(task, future);
				}
			}
		} catch (Throwable ex) {
			// Any failure, including a null pool, surfaces to the caller as TaskException.
			throw new TaskException("thread pool has exception");
		}
	}
	

	/**
	 * Release the task executor and make sure it has been stopped
	 */
	public synchronized static void release() {
		try {
			instance.shutdown();
			// Clearing the instance lets the next getInstance(int) build a fresh pool.
			instance = null;
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void shutdown() {
		try {
			for (Map.Entry<Task, Future<?>> tmpFuture : futures
					.entrySet()) {
				Task task = tmpFuture.getKey();
				Future<?> future = futures.get(task);
				if (future != null) {
					try {
						future.cancel(true);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			futures.clear();
			pool.shutdown();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	private synchronized boolean isSubmitted(Task task) {
		boolean ret = false;
		try {
			ret = futures.containsKey(task);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return ret;
	}

	private synchronized void addFuture(Task task,
			Future<?> future) {
		try {
			futures.put(task, future);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * remove the task from the future list, cancelling it if requested
	 */
	synchronized void removeTask(Task task, boolean cancel) {
		try {
			Future<?> future = futures.remove(task);
			if (cancel && future != null) {
				future.cancel(true);
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
