/*
 * Unit tests fix the byte layout that NetOpFunc's packet writers produce, and the input checks and
 * cipher of Utils. Each writer returns the number of bytes it wrote, so callers find the next
 * offset by adding returns, and it returns -1 when the field would not fit. Buffers are read back
 * in slices to check every field sits big-endian at its expected offset.
 */
package com.ixdarex.huicheng;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huicheng.utils.Utils;

import org.junit.Test;

import java.util.Arrays;

/* 数据包的构建（NetOpFunc）和 Utils 的规则 */
public class PacketRulesTest {
	@Test
	public void headerAndFieldsAreWrittenBigEndianAtTheirOffsets() {
		byte[] buf = new byte[74];
		byte[] src = new byte[16];
		byte[] dest = new byte[16];
		Arrays.fill(src, (byte) 0x5a);
		Arrays.fill(dest, (byte) 0xa5);
		// The header writer returns 60. It leaves bytes 0 to 15 zero and writes 60 at offset 16,
		// then the last argument 0x0102, then the message id. The 16-byte source and destination
		// ids follow, and four zero bytes end the header.
		assertEquals(60, NetOpFunc.ConstructNetPack_MsgHead(buf, buf.length, 0, (short) 0x4106, src, dest, (short) 0x0102));
		// The long lands as 00 00 00 03 36 8B 4A 01, the big-endian form of the number passed.
		assertEquals(8, NetOpFunc.ConstructNetPack_long(buf, buf.length, 60, 13800000001L));
		assertEquals(4, NetOpFunc.ConstructNetPack_int(buf, buf.length, 68, 0x01020304));
		assertEquals(2, NetOpFunc.ConstructNetPack_short(buf, buf.length, 72, (short) 0xbeef));
		assertArrayEquals(new byte[16], Arrays.copyOfRange(buf, 0, 16));
		assertArrayEquals(new byte[] { 0, 60, 1, 2, 0x41, 0x06, 0, 0 }, Arrays.copyOfRange(buf, 16, 24));
		assertArrayEquals(src, Arrays.copyOfRange(buf, 24, 40));
		assertArrayEquals(dest, Arrays.copyOfRange(buf, 40, 56));
		assertArrayEquals(new byte[4], Arrays.copyOfRange(buf, 56, 60));
		assertArrayEquals(new byte[] { 0, 0, 0, 3, 0x36, (byte) 0x8b, 0x4a, 0x01, 1, 2, 3, 4, (byte) 0xbe, (byte) 0xef },
				Arrays.copyOfRange(buf, 60, 74));
	}

	@Test
	public void writersRefuseATooShortBuffer() {
		byte[] buf = new byte[70];
		// Each start offset makes the field end one byte past the 70-byte limit. For example, the
		// header at 11 plus its 60 bytes ends at 71, and the long at 63 plus 8 also ends at 71.
		assertEquals(-1, NetOpFunc.ConstructNetPack_MsgHead(buf, 70, 11, (short) 0x4100, new byte[16], new byte[16], (short) 1));
		assertEquals(-1, NetOpFunc.ConstructNetPack_long(buf, 70, 63, 1L));
		assertEquals(-1, NetOpFunc.ConstructNetPack_int(buf, 70, 67, 1));
		assertEquals(-1, NetOpFunc.ConstructNetPack_short(buf, 70, 69, (short) 1));
		assertEquals(-1, NetOpFunc.ConstructNetPack_bytes(buf, 70, 55, new byte[16], 16));
		assertEquals(-1, NetOpFunc.ConstructNetPack_chars(buf, 70, 55, new char[16], 16));
		// A refused write must leave the whole buffer zero, so no field is half written.
		assertArrayEquals(new byte[70], buf);
	}

	@Test
	public void phoneIsElevenDigitMobileAndCodeIsSixDigits() {
		assertTrue(Utils.isMobileNO("13800000001"));
		// The rejected numbers have ten digits, twelve digits, a leading 2, or a letter.
		for (String bad : new String[] { "1380000000", "138000000012", "23800000001", "1380000000a" }) {
			assertFalse(bad, Utils.isMobileNO(bad));
		}
		assertTrue(Utils.checkCode("123456"));
		for (String bad : new String[] { "12345", "1234567", "12a456" }) {
			assertFalse(bad, Utils.checkCode(bad));
		}
	}

	@Test
	public void decryptInvertsEncryptBlockByBlockWithoutPadding() throws Exception {
		byte[] plain = new byte[48];
		for (int i = 0; i < plain.length; i++) {
			plain[i] = (byte) i;
		}
		byte[] sealed = Utils.encrypt(plain);
		// Forty-eight plain bytes give 48 sealed bytes, so the cipher adds no padding to whole
		// 16-byte blocks.
		assertEquals(48, sealed.length);
		assertFalse(Arrays.equals(plain, sealed));
		assertArrayEquals(plain, Utils.decrypt(sealed));
		// Sealing the first block alone gives the same first 16 bytes. Each block is therefore
		// sealed on its own, with no chaining from earlier blocks.
		assertArrayEquals(Arrays.copyOf(sealed, 16), Utils.encrypt(Arrays.copyOf(plain, 16)));
	}
}
