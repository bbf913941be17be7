/*
 * A checked exception that carries only a message and no cause.
 */
package com.autonavi.tbt;

/**
 * 任务执行器异常
 */
public class TaskException extends Exception {
	private static final long serialVersionUID = 1L;

	public TaskException(String message) {
		super(message);
	}
}
