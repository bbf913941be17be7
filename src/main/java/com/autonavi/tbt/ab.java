package com.autonavi.tbt;

/**
 * 任务结束后的监听器<br>
 *
 */
class ab implements ac.a {
	final aa a;

	ab(aa manager) {
		this.a = manager;
	}

	/**
	 * Forgets the task without cancelling, so it can be submitted again.
	 */
	public void b(ac task) {
		a.a(task, false);
	}
	
	public void a(ac task) {}
}
