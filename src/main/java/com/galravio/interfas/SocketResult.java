/*
 * Callback interface that receives an integer mode together with raw bytes.
 */
package com.galravio.interfas;

/**
 * 数据通道回调
 * 
 *
 */
public interface SocketResult {
	public void content(int mode, byte[] data);
}
