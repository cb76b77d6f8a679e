package com.ibm.jvm.dump.sdff;

import java.io.IOException;

/**
 * The RAS section: the JVM RAS block and the typedefs text it locates.
 */
public class SDFFRas {
	public long jvmRas;
	public long typedefs;
	public int typedefsLen;

	public SDFFRas() {
	}

	public void printSdff(Sdff sdff) throws IOException {
		long start = sdff.getFilePointer();
		sdff.writeLong(0);
		sdff.writeBytes("RAS     ");
		sdff.writeLong(jvmRas);
		sdff.writeLong(typedefs);
		// Written as 8 bytes. ShowContexts reads typedefs at +24 and this length at +32.
		sdff.writeLong(typedefsLen);
		sdff.writeLong(-1);
		sdff.printLength(start);
	}
}
