package com.ibm.jvm.dump.frame;

/**
 * The text range of one loaded module.
 */
public class LoadMap {
	public String name;
	/**
	 * Text covers textStart up to, but not including, textStart + textSize.
	 */
	public long textStart;
	public long textSize;

	public LoadMap(String name, long textStart, long textSize) {
		this.name = name;
		this.textStart = textStart;
		this.textSize = textSize;
	}
}
