package com.ibm.jvm.dump.sdff;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The SDFF header file, written big-endian. A section's length is written as 0 first and patched
 * by printLength once the section is complete.
 */
public class Sdff extends RandomAccessFile {

	public Sdff(String fileName) throws IOException {
		super(fileName, "rw");
		// Truncates any existing file.
		setLength(0);
	}

	/**
	 * Writes zero bytes up to the next multiple of n.
	 */
	public void align(int n) throws IOException {
		// With the pointer at 13 and n of 8, pad is 5, so 3 zero bytes are written to reach 16.
		long pad = getFilePointer() % n;
		if (pad != 0) {
			write(new byte[(int)(n - pad)]);
		}
	}

	/**
	 * Writes at pos the number of bytes from pos to the current pointer, then returns to the end.
	 */
	public void printLength(long pos) throws IOException {
		long end = getFilePointer();
		seek(pos);
		// The length includes the 8-byte length field itself.
		writeLong(end - pos);
		seek(end);
	}
}
