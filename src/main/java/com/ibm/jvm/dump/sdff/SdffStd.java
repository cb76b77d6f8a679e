package com.ibm.jvm.dump.sdff;

import java.io.IOException;

/**
 * The standard start of a section: a length that the caller patches, the 8-byte id and the version.
 */
public class SdffStd {
	String id;
	long version;

	public SdffStd(String id, long version) {
		this.id = id;
		this.version = version;
	}

	public void printSdff(Sdff sdff) throws IOException {
		// The 0 length must be patched with printLength from the section start.
		sdff.writeLong(0);
		sdff.writeBytes(id);
		sdff.writeLong(version);
	}
}
