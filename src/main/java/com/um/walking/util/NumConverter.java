/*
 * Packs up to four bytes into an int.
 */
package com.um.walking.util;

public class NumConverter {

	/**
	 * Big-endian, as ServerImpl.intToBytes writes: {0,0,1,2} gives 258.
	 */
	public static int bytesToInt(byte[] b) {
		int value = 0;
		// Only the first four bytes count; {1,2} gives 258.
		for (int i = 0; i < b.length && i < 4; i++) {
			value = (value << 8) | (b[i] & 0xFF);
		}
		return value;
	}
}
