/*
 * Callback interface that receives a single result string after a login.
 */
package com.galravio.interfas;

/**
 * 登录回调
 *
 */
public interface LoginResult {

	public void result(String result);
	
}
