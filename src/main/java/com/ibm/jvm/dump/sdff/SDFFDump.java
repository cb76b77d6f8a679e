package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.BigEnd;

import java.io.IOException;

/**
 * The DUMP section: the dump's word length and byte order, and the system, subsystem and
 * processor it came from.
 */
public class SDFFDump {
	public int system;
	public int subsystem;
	public int processor;
	WordLength wordLength;
	BigEnd endType;

	public void setArchitecture(WordLength wordLength, BigEnd endType) {
		this.wordLength = wordLength;
		this.endType = endType;
	}

	public void printSdff(Sdff sdff) throws IOException {
		long start = sdff.getFilePointer();
		// The length is written as 0 here and patched by printLength.
		sdff.writeLong(0);
		sdff.writeBytes("DUMP    ");
		// The dump's address size in bits: 4 bytes gives 32.
		sdff.writeLong(wordLength.size * 8);
		sdff.writeLong(1); // big-endian
		sdff.writeLong(system);
		sdff.writeLong(subsystem);
		sdff.writeLong(processor);
		// -1 closes the section's values before the length is patched.
		sdff.writeLong(-1);
		sdff.printLength(start);
	}
}
