package com.ibm.jvm.dump.sdff;

/**
 * Section ids and versions of the SDFF header.
 */
public class SdffConstants {
	/**
	 * Ids are 8 chars, space padded, as ShowContexts compares them.
	 */
	public static final String SEGMENT_Sdffprth = "PRTH    ";
	public static final String SEGMENT_Sdffmmap = "MEMMAP  ";
	public static final long VERSION1_0_0 = 0x010000L;
}
