package com.ibm.jvm.dump.sdff;

/**
 * Translates an address of the dumped process to an offset in the dump file.
 */
public interface Mapper {
	/**
	 * DvFileReader turns any RuntimeException thrown here into offset 0.
	 */
	long getOffset(long address);
}
