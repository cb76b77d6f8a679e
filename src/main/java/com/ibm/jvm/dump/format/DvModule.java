package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.sdff.SDFFAddress;

/**
 * A named range of the dumped process: a segment or a loaded module.
 */
public class DvModule {
	public SDFFAddress moduleAddress;
	public String moduleName;
	public long moduleSize;
	public int moduleType;

	/**
	 * Leaves every field null or zero for the caller to assign.
	 */
	public DvModule() {
	}

	public DvModule(SDFFAddress address, String name, long size, int type) {
		moduleAddress = address;
		moduleName = name;
		moduleSize = size;
		moduleType = type;
	}
}
