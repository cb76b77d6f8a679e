package com.ibm.jvm.dump.format;

/**
 * Big-endian byte order.
 */
public class BigEnd {

	/**
	 * Turns n big-endian bytes from offset into an unsigned value (signed when n is 8).
	 */
	public long toLong(byte[] b, int offset, int n) {
		// Bytes 01 02 with n of 2 give 0x0102. With n of 8 the result can be negative.
		long value = 0;
		for (int i = 0; i < n; i++) {
			value = (value << 8) | (b[offset + i] & 0xff);
		}
		return value;
	}
}
