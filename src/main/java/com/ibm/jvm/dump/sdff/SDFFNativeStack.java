package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvNativeFrame;

import java.io.IOException;

/**
 * The NSTACK section of a thread: pc, sp, offset and module of each native frame.
 */
public class SDFFNativeStack {
	DvNativeFrame[] frames;

	/**
	 * @param frames the frames, or null for none
	 */
	public SDFFNativeStack(DvNativeFrame[] frames) {
		this.frames = frames == null ? new DvNativeFrame[0] : frames;
	}

	public void printSdff(Sdff sdff) throws IOException {
		long start = sdff.getFilePointer();
		sdff.writeLong(0);
		sdff.writeBytes("NSTACK  ");
		sdff.writeLong(frames.length);
		for (int i = 0; i < frames.length; i++) {
			sdff.writeLong(frames[i].pc);
			sdff.writeLong(frames[i].sp);
			sdff.writeLong(frames[i].offset);
			// A null module is written as an empty string, so every entry holds a string.
			SDFFJavaStack.printString(sdff, frames[i].module == null ? "" : frames[i].module);
		}
		sdff.writeLong(-1);
		sdff.printLength(start);
	}
}
