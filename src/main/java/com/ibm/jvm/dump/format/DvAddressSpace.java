package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.TargetReader;

import java.io.IOException;

/**
 * The memory of the dumped process, read through a TargetReader.
 */
public class DvAddressSpace {
	TargetReader reader;

	public DvAddressSpace(TargetReader reader) {
		this.reader = reader;
	}

	/**
	 * Reads n bytes at address.
	 * @throws IOException when fewer than n bytes are in the dump
	 */
	public byte[] read(long address, int n) throws IOException {
		byte[] b = new byte[n];
		// A short read, including 0 for an unmapped address, throws. Callers never see a partly
		// filled buffer.
		if (reader.readBytes(b, address, n) < n) {
			throw new IOException("Can't read " + n + " bytes at 0x" + Long.toHexString(address));
		}
		return b;
	}
}
