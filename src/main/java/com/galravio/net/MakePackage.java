/*
 * Builds and parses GBK-text frames for a socket protocol: generalPackage wraps a string in a
 * 16-byte header, an XOR checksum byte and two trailer bytes, and parseBytes walks a buffer of
 * back-to-back frames, joining their payloads into one string.
 */
package com.galravio.net;

import com.galravio.utils.LogSwitch;

import java.io.UnsupportedEncodingException;

/**
 * @类    名: 报文拼装
 */
public class MakePackage {
	private final String TAG = getClass().getSimpleName();

	/**
	 * <p>
	 * 描述: 拼装包
	 * </p>
	 * 
	 * @param from
	 * @param content
	 * @return
	 */
	public byte[] generalPackage(final int from, String content) {
		byte[] msgByte = null;
		try {
			msgByte = content.getBytes("GBK");
		} catch (Exception e) {
			LogSwitch.e(TAG, "generalPackage", "Exception", e);
			return null;
		}
		// 19 bytes of framing: 16 header bytes, one checksum and two trailer bytes.
		final byte[] bs = new byte[19 + msgByte.length];
		bs[0] = (byte) 0x28;
		bs[1] = (byte) 0x2a;
		// Bytes 2 and 3 hold the whole frame length big-endian, e.g. a 300-byte payload gives 319,
		// stored as 1 and 63.
		bs[2] = (byte) (bs.length / 256);// 报文长度大于255时这个字段不为0
		bs[3] = (byte) (bs.length % 256);
		bs[4] = (byte) 0x91;
		bs[5] = (byte) 0xf0;
		bs[6] = (byte) from;
		bs[7] = 0;
		bs[8] = 0;
		bs[9] = 0;
		bs[10] = 0;
		bs[11] = 0;
		bs[12] = 0;
		bs[13] = 1;
		bs[14] = 0;
		bs[15] = 1;
		System.arraycopy(msgByte, 0, bs, 16, msgByte.length);
		// 设置校验位
		bs[bs.length - 3] = getXorValue(bs, 0, bs.length - 3);
		bs[bs.length - 2] = (byte) 0x2a;
		bs[bs.length - 1] = (byte) 0x29;
		return bs;
	}

	/**
	 * <p>
	 * 描述: 对byte[]进行异或计算
	 * </p>
	 * 
	 * @param buff
	 * @param offset
	 * @param count
	 * @return
	 */
	private byte getXorValue(final byte[] buff, final int offset, final int count) {
		byte val = (byte) (buff[offset] & 0xFF);
		for (int i = 1; i < count; i++) {
			val ^= (byte) (buff[offset + i] & 0xFF);
		}
		return val;
	}

	/**
	 * <p>
	 * 描述: 解析socket返回的byte数组
	 * </p>
	 * 
	 * @param result
	 * @return
	 */
	public String parseBytes(final byte[] result) {
		String content = null;
		int packageSize;
		byte[] buffer = null, buff;

		for (int i = 0; i < result.length;) {
			FormaterBytes formaterBytes = new FormaterBytes();
			// Each frame's length comes from its bytes 2 and 3, and its payload, length minus 19
			// bytes, from offset 16; e.g. frames of 25 and 30 bytes give 6 + 11 = 17 payload
			// bytes.
			packageSize = formaterBytes.byteToInteger(result[i + 2], result[i + 3]);
			if (buffer == null) {
				buffer = new byte[packageSize - 19];
				System.arraycopy(result, i + 16, buffer, 0, buffer.length);
			} else {
				buff = buffer;
				buffer = new byte[buffer.length + packageSize - 19];
				System.arraycopy(buff, 0, buffer, 0, buff.length);
				System.arraycopy(result, i + 16, buffer, buff.length, packageSize - 19);
			}
			i += packageSize;
		}
		try {
			content = new String(buffer, "GBK");
		} catch (UnsupportedEncodingException e) {
			LogSwitch.e(TAG, "parseBytes", "UnsupportedEncodingException", e);
		}
		return content;
	}
}
