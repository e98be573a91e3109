/*
 * Pins how NumberArrays reads big-endian byte arrays as signed ints and as unsigned longs.
 */
package com.ralnotor.reader.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NumberArraysTest {

	@Test
	public void bytesReadBigEndianSignedFromTheNumbersOwnFirstByteAndUnsignedPastTheSignBit() {
		assertEquals(-1, NumberArrays.arrayToInt(new byte[] {(byte) 0xFF, (byte) 0xFF}));
		// Offset 1 and length 1 read only the 0xFF, which is signed on its own and gives -1.
		assertEquals(-1, NumberArrays.arrayToInt(new byte[] {0, (byte) 0xFF}, 1, 1));
		// As unsigned, a set top bit gives 2147483648, not a negative number.
		assertEquals(0x80000000L, NumberArrays.arrayToULong(new byte[] {(byte) 0x80, 0, 0, 0}));
		assertEquals(1L << 32, NumberArrays.arrayToULong(new byte[] {1, 0, 0, 0, 0}));
	}
}
