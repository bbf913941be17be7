package com.galravio.net;

import com.galravio.utils.LogSwitch;

import java.io.UnsupportedEncodingException;

/**
 * @类    名: 类型转化类
 */
public class FormaterBytes {
	// log标识
	private final String TAG = getClass().getSimpleName();

	/**
	 * <p>
	 * 描述: byte数组的形式转换成字符串的形式
	 * </p>
	 * 
	 * @param data
	 * @return
	 */
	public String toHexString(final byte[] data) {
		final StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			final int n = data[i] & 0xff;
			if (n > 0xf) {
				sb.append(Integer.toHexString(n) + " ");
			} else {
				sb.append("0" + Integer.toHexString(n) + " ");
			}
		}
		LogSwitch.i(TAG, "toHexString", "");
		return sb.toString();
	}

	/**
	 * <p>
	 * 描述: 两个byte转换成一个整形数
	 * </p>
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public int byteToInt(final byte a, final byte b) {
		final int highValue = a & 0xff;
		String resultA = null;
		if (highValue > 0xf) {
			resultA = Integer.toHexString(highValue);
		} else {
			resultA = "0" + Integer.toHexString(highValue);
		}

		final int lowValue = b & 0xff;
		String resultB = null;
		if (lowValue > 0xf) {
			resultB = Integer.toHexString(lowValue);
		} else {
			resultB = "0" + Integer.toHexString(lowValue);
		}
		final String hex = resultA + resultB;
		return Integer.parseInt(hex, 16);
	}

	/**
	 * <p>
	 * 描述: 两个byte转换成一个整形数
	 * </p>
	 * 
	 * @param index0
	 * @param index1
	 * @return
	 */
	public int byteToInteger(final int index0, final int index1) {
		int hi = index0 & 255;
		int low = index1 & 255;
		return hi * 256 + low;
	}

	/**
	 * <p>
	 * 描述: 三个byte转换成一个整形数
	 * </p>
	 * 
	 * @param index0
	 * @param index1
	 * @param index2
	 * @return
	 */
	public int byteToInteger(int index0, int index1, int index2) {
		return index0 << 16 | index1 << 8 | index2;
	}

	/**
	 * <p>
	 * 描述: 四个byte转换成一个整形数
	 * </p>
	 * 
	 * @param index0
	 * @param index1
	 * @param index2
	 * @param index3
	 * @return
	 */
	public int byteToInteger(final int index0, final int index1, final int index2, final int index3) {
		return index0 << 24 | index1 << 16 | index2 << 8 | index3;
	}

	/**
	 * <p>
	 * 描述: 给报文长度补零
	 * </p>
	 * 
	 * @param length
	 * @return
	 */
	public String appendZero(int length, String content) {
		int lengthByte = 0;
		try {
			lengthByte = content.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
		}
		String len = lengthByte + "";
		for (int i = 0; i < length - (lengthByte + "").length(); i++) {
			len = "0" + len;
		}
		return len;
	}

	/**
	 * <p>
	 * 描述: 给报文长度补零
	 * </p>
	 * 
	 * @param length
	 * @return
	 */
	public String appendZero(int length, String content, int pkgLength) {
		String result = "";
		try {
			byte[] bytes = content.getBytes("GBK");
			int lengthByte = bytes.length;
			lengthByte = lengthByte + pkgLength;
			result = lengthByte + "";
			for (int i = 0; i < length - (lengthByte + "").length(); i++) {
				result = "0" + result;
			}
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
}
