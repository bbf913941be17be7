/*
 * Callback interface that receives two strings, a model and a result, in one call.
 */
package com.galravio.interfas;

/**
 * 自己服务器解析回调
 */
public interface CoderResult {
	public void address(String model, String result);
}
