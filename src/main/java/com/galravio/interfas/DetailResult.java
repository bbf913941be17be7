/*
 * Callback interface that receives an integer id and its matching address string.
 */
package com.galravio.interfas;

/**
 * 查看详细地址回调
 *
 */
public interface DetailResult {
	public void content(int id, String address);
}
