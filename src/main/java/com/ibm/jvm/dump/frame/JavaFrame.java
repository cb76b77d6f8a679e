package com.ibm.jvm.dump.frame;

/**
 * One Java frame: the class and the method it runs.
 */
public class JavaFrame {
	public String className;
	public String methodName;

	/**
	 * The constructor is package-private, so only the frame package creates these.
	 */
	JavaFrame(String className, String methodName) {
		this.className = className;
		this.methodName = methodName;
	}
}
