package com.ibm.jvm.dump.frame;

/**
 * One native frame: pc and sp, and the module holding pc (null when none) with pc's offset in it.
 */
public class NativeFrame {
	public long pc;
	public long sp;
	public String module;
	public long offset;

	/**
	 * offset is pc minus the module's text start, and 0 when module is null.
	 */
	NativeFrame(long pc, long sp, String module, long offset) {
		this.pc = pc;
		this.sp = sp;
		this.module = module;
		this.offset = offset;
	}
}
