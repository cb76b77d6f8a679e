/*
 * Holds the Java home, library path and version bytes for an AIX extraction and writes them as an
 * ENVDATA section, with each string padded with spaces to a multiple of four bytes.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.File;
import java.io.IOException;

public class AIXEnvData {
	byte[] javaVersion = new byte[32];
	StringBuffer javaDLLDir;
	StringBuffer javaHome;
	static String threeSpaces="   ";

	AIXEnvData(String path)  {
		javaDLLDir = new StringBuffer(path);
		if (path.startsWith("/")) {
		} else {
			// A relative name gets a ./ prefix so getParent has a directory: libjvm.so becomes
			// ./libjvm.so with parent "." while javaDLLDir keeps the unprefixed path.
			path = "./"+path;
		}
		int len = javaDLLDir.length();
		// Pads javaDLLDir, the original path, to a multiple of 4.
		if (len%4 != 0) {
			// A length of 10 leaves a remainder of 2, so two spaces are appended, giving 12.
			javaDLLDir.append(threeSpaces.substring(0,4- len%4));
		}
		javaHome = new StringBuffer(new File(path).getParent());
		len = javaHome.length();
		if (len%4 != 0) {
			javaHome.append(threeSpaces.substring(0,4-len%4));
		}
		javaVersion = "-|java-version|--|java-version|-".getBytes();
	}
	void printSdff(Sdff sdffOutput) throws IOException {
		DvUtils.trace("Printing Environment",2,false);
		DvUtils.trace("java version is "+ new String(javaVersion)+"\njavaHome is "+javaHome+"\njavaDLLDir is "+javaDLLDir,2,false);
		long startOffset = sdffOutput.getFilePointer();
		// This placeholder is overwritten by printLength with the section size once all fields
		// have been written.
		sdffOutput.writeLong(0);//we will fill this later in with the total length
		sdffOutput.writeBytes("ENVDATA ");

		sdffOutput.write(javaVersion);
		int len = javaHome.length();
		sdffOutput.writeInt(len);
		sdffOutput.writeBytes(javaHome.toString());
		len = javaDLLDir.length();
		sdffOutput.writeInt(len);
		sdffOutput.writeBytes(javaDLLDir.toString());
		sdffOutput.align(4);
		sdffOutput.writeInt(0);
		sdffOutput.writeInt(0);
		sdffOutput.writeLong(-1);
		//Fill in the section size
		sdffOutput.printLength(startOffset);
		//pad to an 8 byte boundary
		sdffOutput.align(8);
		DvUtils.trace("Environment: wrote "+(sdffOutput.getFilePointer()-startOffset) + "bytes",2,false);
		}
}
