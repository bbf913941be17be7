package com.galravio.interfas;

/**
 * Gps、Lbs、Gps&Lbs选中回调
 *
 */
public interface SelectReslut {
	/**
	 * @param string    Gps/Lbs/Gps&Lbs
	 * @param number     0/1/2
	 */
	public void result(String string, int number);
}
