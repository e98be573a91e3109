/*
 * Reads big-endian integers of up to eight bytes from byte arrays, either unsigned or
 * sign-extended from the top bit of the first byte.
 */
package com.ralnotor.reader.utils;

public class NumberArrays {

	private NumberArrays(){}
	
	@SuppressWarnings("fallthrough")
	static private long arrayToLong(byte[] array, int offset, int len, boolean preserveSign){
	   long wynik = 0;
	   for (int i = 0; i < len; i++){
	      // The byte at offset is the most significant: {0x01, 0x02} gives 0x0102, which is 258.
	      wynik |= ((long)fromByte(array[offset+len-i-1])) << (8*i);
	   }
	   // dopełnienie do 2 dla ujemnych liczb
	   if (preserveSign && (array[offset] & 128) == 128){
	      // Shifting the len-byte value to the top of the long and arithmetically back copies its
	      // sign bit upward: {0xFF, 0xFE} becomes -2.
	      wynik = (wynik << (64 - 8*len)) >> (64 - 8*len);
	   }
	   return wynik;
	}
	static public long arrayToULong(byte[] array, int offset, int len){
	   return arrayToLong(array, offset, len, false);
	}
	static private long arrayToLong(byte[] array, int offset, int length){
		return arrayToLong(array, offset, length, true);
	}
	

	static public long arrayToULong(byte[] array){
	   return arrayToULong(array, 0, array.length);
	}
	static private long arrayToLong(byte[] array){
		return arrayToLong(array, 0, array.length, true);
	}
	/**
	 * The char cast sign-extends, so the mask is what yields 0 to 255; byte -1 gives 255.
	 */
	static public int fromByte(byte _b){
	   return ((char)_b) & 0xFF;
	}
	/**
	 * The int versions keep only the low 32 bits of the long.
	 */
	static public int arrayToUInt(byte[] array){return (int)arrayToULong(array);}
	static public int arrayToInt(byte[] array){return (int)arrayToLong(array);}
	static public int arrayToInt(byte[] array, int offset, int len){return (int)arrayToLong(array, offset, len);}
	static public int arrayToUInt(byte[] array, int offset, int len){return (int)arrayToULong(array, offset, len);}
	
}
