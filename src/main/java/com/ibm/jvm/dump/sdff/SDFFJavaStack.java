package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.DvJavaFrame;

import java.io.IOException;

/**
 * The JSTACK section of a thread: class and method name of each Java frame.
 */
public class SDFFJavaStack {
	DvJavaFrame[] frames;

	/**
	 * @param frames the frames, or null for none
	 */
	public SDFFJavaStack(DvJavaFrame[] frames) {
		// null becomes an empty array, so the count written is 0.
		this.frames = frames == null ? new DvJavaFrame[0] : frames;
	}

	public void printSdff(Sdff sdff) throws IOException {
		long start = sdff.getFilePointer();
		sdff.writeLong(0);
		sdff.writeBytes("JSTACK  ");
		sdff.writeLong(frames.length);
		for (int i = 0; i < frames.length; i++) {
			printString(sdff, frames[i].className);
			printString(sdff, frames[i].methodName);
		}
		sdff.writeLong(-1);
		sdff.printLength(start);
	}

	/**
	 * Writes the length, then the bytes zero-padded to a multiple of 8.
	 */
	static void printString(Sdff sdff, String s) throws IOException {
		// The count is in chars, and writeBytes keeps only the low byte of each char. "run" takes
		// 8 bytes of length, 3 bytes of text and 5 bytes of padding.
		sdff.writeLong(s.length());
		sdff.writeBytes(s);
		sdff.align(8);
	}
}
