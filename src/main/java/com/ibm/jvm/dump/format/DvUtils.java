package com.ibm.jvm.dump.format;

/**
 * Trace output, printed on stdout only when verbose is on.
 */
public class DvUtils {
	static boolean verbose = false;

	public static void setVerbose(boolean on) {
		verbose = on;
	}

	/**
	 * level and flag are ignored; only verbose decides what is printed.
	 */
	public static void trace(String msg, int level, boolean flag) {
		if (verbose) {
			System.out.println(msg);
		}
	}
}
