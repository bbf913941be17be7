/*
 * Runs runTask between the listener's onStart and onEnd; onEnd fires from finally even when
 * runTask throws, and both are skipped while listener is null.
 */
package com.autonavi.tbt;

/**
 * 可提交给TaskExecutor执行的任务；listener在开始和结束时收到通知(结束时TaskExecutor忘记该任务)
 */
public abstract class Task implements Runnable {
	Listener listener;

	public interface Listener {
		void onStart(Task task);

		void onEnd(Task task);
	}

	@Override
	public void run() {
		try {
			if (listener != null) {
				listener.onStart(this);
			}
			runTask();
		} finally {
			if (listener != null) {
				listener.onEnd(this);
			}
		}
	}

	/** The task's work, run on the executor's thread. */
	public abstract void runTask();
}
