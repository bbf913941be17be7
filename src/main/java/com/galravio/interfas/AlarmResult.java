/*
 * Callback interface for receiving a single content string as the result.
 */
package com.galravio.interfas;

/**
 * 报警回调
 *
 */
public interface AlarmResult {

	public void result(String content);
	
}
