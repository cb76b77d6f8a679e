package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.NativeFrame;

/**
 * A native frame of a dumped thread.
 */
public class DvNativeFrame {
	public long pc;
	public long sp;
	public String module;
	public long offset;

	/**
	 * module stays null when no loaded module holds pc.
	 */
	public DvNativeFrame(NativeFrame frame) {
		pc = frame.pc;
		sp = frame.sp;
		module = frame.module;
		offset = frame.offset;
	}
}
