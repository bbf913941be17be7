/*
 * Callback interface that reports the integer id of a terminal.
 */
package com.galravio.interfas;

/**
 * 终端已无数据可以取回调
 *
 */
public interface NullData {
	public void state(int id);
}
