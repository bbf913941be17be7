/*
 * When a task reports its end, this removes it from the executor's map without cancelling it, so
 * the task can be submitted again.
 */
package com.autonavi.tbt;

/**
 * 任务结束后的监听器<br>
 *
 */
class TaskEndListener implements Task.Listener {
	final TaskExecutor executor;

	TaskEndListener(TaskExecutor manager) {
		this.executor = manager;
	}

	public void onEnd(Task task) {
		executor.removeTask(task, false);
	}
	
	public void onStart(Task task) {}
}
