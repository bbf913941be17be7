package com.autonavi.tbt;

/**
 * 任务执行器异常
 */
public class h extends Exception {
	private static final long serialVersionUID = 1L;

	public h(String message) {
		super(message);
	}
}
