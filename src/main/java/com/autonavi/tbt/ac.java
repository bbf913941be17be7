package com.autonavi.tbt;

/**
 * 可提交给aa执行的任务；m在开始和结束时收到通知(结束时aa忘记该任务)
 */
public abstract class ac implements Runnable {
	a m;

	public interface a {
		void a(ac task);

		void b(ac task);
	}

	@Override
	public void run() {
		try {
			if (m != null) {
				m.a(this);
			}
			runTask();
		} finally {
			if (m != null) {
				m.b(this);
			}
		}
	}

	/** The task's work, run on the executor's thread. */
	public abstract void runTask();
}
