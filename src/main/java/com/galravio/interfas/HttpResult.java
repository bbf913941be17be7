/*
 * Callback interface that pairs a request id with the raw response text.
 */
package com.galravio.interfas;

/**
 * 网络回调
 *
 */
public interface HttpResult {
	
	public void result(int requestId, String response);
	
}
