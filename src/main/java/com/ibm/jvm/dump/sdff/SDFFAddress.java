package com.ibm.jvm.dump.sdff;

/**
 * An address in the dumped process.
 */
public class SDFFAddress {
	long address;

	/**
	 * Any long is accepted, including 0.
	 */
	public SDFFAddress(long address) {
		this.address = address;
	}

	public long getAddressAsLong() {
		return address;
	}
}
