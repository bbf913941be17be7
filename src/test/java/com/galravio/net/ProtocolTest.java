/*
 * Checks MakePackage's framing. generalPackage wraps a GBK payload in a 16-byte header, then adds
 * an xor checksum and two tail bytes. parseBytes takes the payload back out and joins payloads
 * spread over several packages. frame and concat build server-style input for parseBytes, and the
 * last tests cover the FormaterBytes conversions the format uses.
 */
package com.galravio.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.Charset;
import java.util.Arrays;

import org.junit.Test;

/** The TCP package format: what MakePackage builds and parses, and the conversions it rests on. */
public class ProtocolTest {
	private static final Charset GBK = Charset.forName("GBK");
	private final MakePackage pkg = new MakePackage();

	@Test
	public void packageHasHeaderGbkPayloadChecksumAndTail() {
		byte[] payload = "1,京A".getBytes(GBK); // 5 bytes: each Chinese character is two
		byte[] bs = pkg.generalPackage(2, "1,京A");

		// Nineteen framing bytes (16 header, 1 checksum, 2 tail) plus the 5 payload bytes make 24,
		// which is the big-endian length 0, 24 at bytes 2 and 3.
		assertEquals(19 + 5, bs.length);
		// The header starts with the 0x28 0x2a marker, and the type, 2, sits at index 6.
		assertArrayEquals(new byte[] { 0x28, 0x2a, 0, 24, (byte) 0x91, (byte) 0xf0, 2, 0, 0, 0, 0, 0, 0, 1, 0, 1 },
				Arrays.copyOfRange(bs, 0, 16));
		assertArrayEquals(payload, Arrays.copyOfRange(bs, 16, 21));
		byte xor = 0;
		for (int i = 0; i < bs.length - 3; i++) {
			xor ^= bs[i];
		}
		assertEquals("checksum: xor of every byte before it", xor, bs[bs.length - 3]);
		assertEquals(0x2a, bs[bs.length - 2]);
		assertEquals(0x29, bs[bs.length - 1]);
	}

	@Test
	public void parsesThePayloadOfOnePackage() {
		String json = "[{\"plate\":\"粤B12345\",\"speed\":\"60\"}]";
		assertEquals(json, pkg.parseBytes(pkg.generalPackage(2, json)));
		// At this size the length's high byte is non-zero, so parseBytes must combine both length
		// bytes.
		String longJson = "[" + String.join(",", java.util.Collections.nCopies(20, json)) + "]"; // over 255 bytes
		assertEquals(longJson, pkg.parseBytes(pkg.generalPackage(2, longJson)));
	}

	@Test
	public void joinsAPayloadSplitOverSeveralPackages() {
		byte[] text = "[{\"plate\":\"粤B12345\",\"addr\":\"深圳市南山区\"}]".getBytes(GBK);
		// The cuts fall inside two-byte characters: only the joined bytes decode.
		int cut1 = 12, cut2 = text.length - 6;
		// Each frame carries one chunk, so parseBytes has to join the payloads before decoding
		// them as GBK.
		byte[] joined = concat(frame(Arrays.copyOfRange(text, 0, cut1)),
				frame(Arrays.copyOfRange(text, cut1, cut2)),
				frame(Arrays.copyOfRange(text, cut2, text.length)));

		assertEquals(new String(text, GBK), pkg.parseBytes(joined));
	}

	@Test
	public void lengthBytesReadAsUnsignedBigEndian() {
		FormaterBytes f = new FormaterBytes();
		// 0x01, 0xc8 gives 1*256 + 200 = 456; reading 0xc8 as signed (-56) would give 200.
		assertEquals(0x01c8, f.byteToInteger((byte) 0x01, (byte) 0xc8));
		assertEquals(0x01c8, f.byteToInt((byte) 0x01, (byte) 0xc8));
	}

	@Test
	public void appendZeroPadsTheGbkByteCount() {
		FormaterBytes f = new FormaterBytes();
		assertEquals("0005", f.appendZero(4, "粤B12")); // 4 characters, 5 bytes
		// The byte count 5 plus the extra 20 gives 25, padded to five digits.
		assertEquals("00025", f.appendZero(5, "粤B12", 20));
	}

	/** A server package around a payload chunk: length (big endian) at 2..3, payload from 16. */
	private static byte[] frame(byte[] chunk) {
		// The length in bytes 2..3 counts the whole package, framing included.
		byte[] bs = new byte[19 + chunk.length];
		bs[0] = 0x28;
		bs[1] = 0x2a;
		bs[2] = (byte) (bs.length >> 8);
		bs[3] = (byte) bs.length;
		bs[5] = (byte) 0xf1;
		bs[6] = 0x02;
		System.arraycopy(chunk, 0, bs, 16, chunk.length);
		bs[bs.length - 2] = 0x2a;
		bs[bs.length - 1] = 0x29;
		return bs;
	}

	private static byte[] concat(byte[]... parts) {
		// Two passes: the first sums the lengths to size the array, the second copies each part at
		// a running offset.
		int n = 0;
		for (byte[] p : parts) {
			n += p.length;
		}
		byte[] all = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}
}
