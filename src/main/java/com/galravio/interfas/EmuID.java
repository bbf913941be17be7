package com.galravio.interfas;

/**
 * 后台服务连接状态下发ID回调
 */
public interface EmuID {
	/**
	 * 连接回调，把自己的emu id下发
	 * @param id	:Emu-ID
	 */
	public void state(String id);
}
