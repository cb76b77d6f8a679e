/*
 * Holds the five register values a frame walk starts from, with plain getters and setters and no
 * checks; the no-argument constructor leaves all five at 0.
 */
package com.ibm.jvm.dump.frame;

import com.ibm.jvm.dump.format.DvUtils;

/**
 * The registers a thread's frames are walked from: execution environment, pc, link register,
 * stack pointer and base pointer.
 */
public class ThreadContext {
	long ee;
	long pc;
	long lr;
	long sp;
	long bp;

	public ThreadContext() {
	}

	public ThreadContext(long ee, long pc, long lr, long sp, long bp) {
		this.ee = ee;
		this.pc = pc;
		this.lr = lr;
		this.sp = sp;
		this.bp = bp;
	}

	public long getEE() {
		return ee;
	}

	public void setEE(long ee) {
		this.ee = ee;
	}

	public long getPc() {
		return pc;
	}

	public void setPc(long pc) {
		this.pc = pc;
	}

	public long getLr() {
		return lr;
	}

	public void setLr(long lr) {
		this.lr = lr;
	}

	public long getSp() {
		return sp;
	}

	public void setSp(long sp) {
		this.sp = sp;
	}

	public long getBp() {
		return bp;
	}

	public void setBp(long bp) {
		this.bp = bp;
	}

	public void dump() {
		// Prints all five in hex through DvUtils.trace, so nothing appears unless verbose is on.
		DvUtils.trace("ee 0x" + Long.toHexString(ee) + " pc 0x" + Long.toHexString(pc)
				+ " lr 0x" + Long.toHexString(lr) + " sp 0x" + Long.toHexString(sp)
				+ " bp 0x" + Long.toHexString(bp), 2, false);
	}
}
