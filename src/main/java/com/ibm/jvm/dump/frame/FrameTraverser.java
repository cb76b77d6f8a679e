package com.ibm.jvm.dump.frame;

import com.ibm.jvm.dump.format.BigEnd;
import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.SDFFAddress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Walks a thread's Java frames through the JVM's typedefs, and its native frames by the back chain
 * of the stack.
 */
public class FrameTraverser {
	DvAddressSpace space;
	LoadMap map[];
	/**
	 * Starts at 4 and becomes 8 when any module's text starts at or above 4GB (0x100000000).
	 */
	int addressSize = 4;
	boolean typedefsLoaded = false;

	/**
	 * Loads the typedefs that the JVM RAS block locates, unless jvmRas is -1.
	 */
	public FrameTraverser(TargetReader reader, long jvmRas, LoadMap map[], String exeName, File mapFile) {
		this.space = new DvAddressSpace(reader);
		this.map = map;
		// 64-bit text is placed at or above 4GB
		for (int i = 0; i < map.length; i++) {
			if (map[i].textStart >= 0x100000000L) {
				addressSize = 8;
			}
		}
		if (jvmRas != -1) {
			try {
				// The RAS block holds the typedefs address at +24 and its length one address
				// later.
				long typedefs = readAddress(jvmRas + 24);
				int length = (int)readAddress(jvmRas + 24 + addressSize);
				CType.load(new String(space.read(typedefs, length), "ISO-8859-1"));
				typedefsLoaded = true;
			} catch (Exception e) {
				DvUtils.trace("No typedefs: " + e, 2, false);
			}
		}
	}

	/**
	 * @return the Java frames of the context's ee, innermost first, or null when there are none
	 */
	public JavaFrame[] getJavaFrames(ThreadContext context) {
		if (!typedefsLoaded || context.getEE() == 0) {
			return null;
		}
		ArrayList frames = new ArrayList();
		try {
			CTypeObject ee = new CTypeObject(CType.find("execenv"), new SDFFAddress(context.getEE()), space);
			long frame = ee.getField("current_frame").getValue();
			// Follows prev until it is 0. A failed read ends the walk but keeps the frames found
			// so far.
			while (frame != 0) {
				CTypeObject javaFrame = new CTypeObject(CType.find("javaframe"), new SDFFAddress(frame), space);
				CTypeObject method = javaFrame.getField("method");
				// a frame without a method has no JavaFrame
				if (method.getValue() != 0) {
					CTypeObject methodBlock = method.cast(CType.find("methodblock"));
					CTypeObject classBlock = methodBlock.getField("clazz").cast(CType.find("classblock"));
					frames.add(new JavaFrame(readString(classBlock.getField("name").getValue()),
							readString(methodBlock.getField("name").getValue())));
				}
				frame = javaFrame.getField("prev").getValue();
			}
		} catch (Exception e) {
			DvUtils.trace("Java frames stop: " + e, 2, false);
		}
		// No frames gives null rather than an empty array.
		return frames.isEmpty() ? null : (JavaFrame[])frames.toArray(new JavaFrame[frames.size()]);
	}

	/**
	 * Frame 0 is the context's pc and sp. The back chain at each sp gives the caller's sp, and the
	 * link register saved two words above that the caller's pc.
	 */
	public NativeFrame[] getNativeFrames(ThreadContext context) {
		ArrayList frames = new ArrayList();
		long pc = context.getPc();
		long sp = context.getSp();
		while (true) {
			// The frame is added before any read, so at least one frame is always returned.
			frames.add(nativeFrame(pc, sp));
			long next;
			try {
				next = readAddress(sp);
				// The walk stops at a back chain of 0 or one not above sp, so the stack must grow
				// toward higher addresses and a cyclic chain cannot loop.
				if (next == 0 || next <= sp) {
					break;
				}
				// The caller's pc is at next + 8 with 4-byte addresses, or next + 16 with 8-byte
				// ones.
				pc = readAddress(next + 2 * addressSize);
			} catch (IOException e) {
				break;
			}
			sp = next;
		}
		return (NativeFrame[])frames.toArray(new NativeFrame[frames.size()]);
	}

	NativeFrame nativeFrame(long pc, long sp) {
		for (int i = 0; i < map.length; i++) {
			// The text range includes textStart and excludes textStart + textSize.
			if (pc >= map[i].textStart && pc < map[i].textStart + map[i].textSize) {
				return new NativeFrame(pc, sp, map[i].name, pc - map[i].textStart);
			}
		}
		return new NativeFrame(pc, sp, null, 0);
	}

	long readAddress(long address) throws IOException {
		return new BigEnd().toLong(space.read(address, addressSize), 0, addressSize);
	}

	String readString(long address) throws IOException {
		StringBuffer s = new StringBuffer();
		byte[] b;
		// Reads one byte at a time until a NUL, and maps each byte to the char of the same value.
		while ((b = space.read(address++, 1))[0] != 0) {
			s.append((char)(b[0] & 0xff));
		}
		return s.toString();
	}
}
