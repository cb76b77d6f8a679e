package com.ibm.jvm.dump.frame;

/**
 * Reads the memory of the dumped process.
 */
public abstract class TargetReader {

	/**
	 * Reads n bytes at address into buf.
	 * @return the number of bytes read, 0 when the address is not in the dump
	 */
	public abstract int readBytes(byte[] buf, long address, int n);
}
