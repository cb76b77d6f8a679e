package com.ibm.jvm.dump.format;

/**
 * A set of dumped registers. Names are kept as the REGISTER section holds them: 8 bytes, space
 * padded.
 */
public class DvRegister {
	String[] names;
	long[] values;

	/**
	 * names and values are parallel arrays, stored without copying.
	 */
	public DvRegister(String[] names, long[] values) {
		this.names = names;
		this.values = values;
	}

	public int getCount() {
		return names.length;
	}

	public String getName(int i) {
		return names[i];
	}

	public long getValue(int i) {
		return values[i];
	}
}
