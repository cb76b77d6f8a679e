/*
 * Rebuilds each dumped thread from an SDFF header and its core file and prints two register
 * contexts per thread, or "none" for a missing one. main scans the header sections once for the
 * typedefs location and segment table. It then reads the core through a TargetReader that maps
 * addresses by those segments and loads the typedefs. Last it walks the PRTH thread sections,
 * building a DvThread from each REGISTER section.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.frame.TargetReader;
import com.ibm.jvm.dump.frame.ThreadContext;
import com.ibm.jvm.dump.sdff.SDFFAddress;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Example: the part of a dump viewer that loads plug-ins. It reads the SDFF header that the
 * extractor wrote and the core file, then prints both register contexts of every dumped thread.
 * Usage: ShowContexts &lt;base&gt;.hdr &lt;core file&gt;
 */
public class ShowContexts {

	static String id(ByteBuffer h, int pos) {
		return new String(h.array(), pos, 8);
	}

	static String format(ThreadContext c) {
		return c == null ? "none" : String.format("ee 0x%x pc 0x%x lr 0x%x sp 0x%x bp 0x%x",
				c.getEE(), c.getPc(), c.getLr(), c.getSp(), c.getBp());
	}

	public static void main(String[] args) throws IOException {
		ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(Paths.get(args[0])));
		final RandomAccessFile core = new RandomAccessFile(args[1], "r");
		final List<long[]> segments = new ArrayList<>(); // address, size, offset in the core
		long typedefs = 0, typedefsLen = 0;
		int prth = 0;
		// the sections: DUMP, RAS, ENVDATA when found, PRTH, MEMMAP
		for (int pos = 0; pos < h.limit(); pos = (int)((pos + h.getLong(pos) + 7) & ~7)) {
			// Each section starts with its 8-byte length, then its 8-byte id; the loop advances by
			// the length rounded up to 8, so 0x4c bytes at 0 lead to 0x50.
			String id = id(h, pos + 8);
			if (id.equals("RAS     ")) {
				typedefs = h.getLong(pos + 24);
				typedefsLen = h.getLong(pos + 32);
			} else if (id.equals("PRTH    ")) {
				prth = pos;
			} else if (id.equals("MEMMAP  ")) {
				// MEMMAP entries are 64 bytes from offset 24, ended by one whose first long is -1;
				// each gives address, size and core offset.
				for (int s = pos + 24; h.getLong(s) != -1; s += 64) {
					segments.add(new long[] {h.getLong(s + 16), h.getLong(s + 24), h.getLong(s + 32)});
				}
			}
		}
		DvAddressSpace space = new DvAddressSpace(new TargetReader() {
			public int readBytes(byte[] buf, long address, int n) {
				for (long[] s : segments) {
					// A read succeeds only when all n bytes lie in one segment; otherwise 0 comes
					// back and DvAddressSpace.read throws. With a segment at 0x2000 and core
					// offset 0x6000, address 0x2010 seeks 0x6010.
					if (address >= s[0] && address + n <= s[0] + s[1]) {
						try {
							core.seek(s[2] + address - s[0]);
							core.readFully(buf, 0, n);
							return n;
						} catch (IOException e) {
							return 0;
						}
					}
				}
				return 0;
			}
		});
		if (typedefsLen > 0) {
			CType.load(new String(space.read(typedefs, (int)typedefsLen), "ISO-8859-1"));
		}

		// PRTH holds ADDRSPC, which holds PROCESS: LOADED, then the THREAD sections
		int process = prth + 128;
		int thread = process + 56;
		// PROCESS has 56 fixed bytes, then LOADED; adding LOADED's length reaches the first
		// THREAD.
		thread += h.getLong(thread);
		for (long i = h.getLong(process + 24); i > 0; i--) {
			thread = (thread + 7) & ~7;
			long ee = h.getLong(thread + 48);
			int registers = thread + 64;
			registers += h.getLong(registers); // JSTACK
			registers += h.getLong(registers); // NSTACK
			// REGISTER has its count at 16, then 16-byte entries of a space-padded name and a
			// value from offset 32.
			String[] names = new String[(int)h.getLong(registers + 16)];
			long[] values = new long[names.length];
			for (int k = 0; k < names.length; k++) {
				names[k] = id(h, registers + 32 + 16 * k);
				values[k] = h.getLong(registers + 40 + 16 * k);
			}
			DvThread dvThread = new DvThread(ee == 0 ? null : new SDFFAddress(ee),
					new DvRegister[] {new DvRegister(names, values)});
			System.out.println("thread 0x" + Long.toHexString(h.getLong(thread + 16)));
			System.out.println("  dump context: " + format(DumpContext.getDumpContext(dvThread)));
			System.out.println("  HPI context:  " + format(DumpContext.getHpiContext(dvThread, space)));
			thread += h.getLong(thread);
		}
		core.close();
	}
}
