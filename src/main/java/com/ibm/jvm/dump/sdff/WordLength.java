package com.ibm.jvm.dump.sdff;

/**
 * The address size of a dump.
 */
public class WordLength {
	/**
	 * Size in bytes: 4 for 32 bits, 8 for 64 bits.
	 */
	public int size;

	public WordLength(int bits) {
		// 32 bits gives 4 bytes and 64 bits gives 8.
		size = bits / 8;
	}
}
