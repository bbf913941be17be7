/*
 * Callback interface that reports an id together with a list position.
 */
package com.galravio.interfas;

/**
 * 列表项点击回调
 *
 */
public interface ListListener {

	public void result(int id, int position);
	
}
