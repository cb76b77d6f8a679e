package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.frame.JavaFrame;

/**
 * A Java frame of a dumped thread.
 */
public class DvJavaFrame {
	public String className;
	public String methodName;

	/**
	 * Copies the class and method names of the frame.
	 */
	public DvJavaFrame(JavaFrame frame) {
		className = frame.className;
		methodName = frame.methodName;
	}
}
