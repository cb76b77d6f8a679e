package com.ibm.jvm.dump.extract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * Test helper: lays out a small AIX core byte by byte, as AIXCoreHeader, AIXThread, AIXUserx and
 * AIXLdInfo read it, with the library files of its loader list beside it. Thread 0x201 is joined
 * to an HPI record with Java frames and a signal context, 0x202 to one with only a suspend context,
 * 0x203 and the faulting thread 0x100 to none.
 */
public class CoreBuilder {
	public static final String[] LIBS = {"java", "libhpi.a", "libjvm.a", "libjava.a"};
	public final int w;
	public int flag = 0x77; // FULL_CORE, CORE_VERSION_1, MSTS, UBLOCK, USTACK and LE valid
	public boolean ras = true;
	public Set<String> without = new HashSet<>();
	/**
	 * This buffer is the whole core file, and regions map dump addresses to offsets in it.
	 */
	final ByteBuffer b = ByteBuffer.allocate(0x6600);
	public final long data, stack, hpi, jvm, vm, seg;
	public final long[] text;
	final long[][] regions;
	long next;
	public long recordA, recordB;

	public CoreBuilder(boolean is64) {
		w = is64 ? 8 : 4;
		// 64-bit addresses sit at or above 4GB, which is how FrameTraverser picks 8-byte
		// addresses.
		long hi = is64 ? 0x100000000L : 0;
		data = hi + 0x20000000L; stack = hi + 0x2ff00000L; hpi = hi + 0x30000000L;
		jvm = hi + 0x30001000L; vm = hi + 0x40000000L; seg = hi + 0x50000000L;
		text = new long[] {hi + 0x10000000L, hi + 0xd0000000L, hi + 0xd0100000L, hi + 0xd0200000L};
		// Each region is {address, size, core offset}, so data + 0x10 is at core offset 0x3010.
		regions = new long[][] {{data, 0x2000, 0x3000}, {stack, 0x1000, 0x5000}, {hpi, 0x200, 0x6000},
				{jvm, 0x200, 0x6200}, {vm, 0x100, 0x6400}, {seg, 0x100, 0x6500}};
		next = data;
	}

	/** The typedefs text that the JVM RAS block points to, for an address size of w bytes. */
	public static String typedefs(int w) {
		String p = " u" + w;
		// A context is a 4-byte is_set padded to 8, then iar, link and 32 gprs. That is 144 bytes
		// with w of 4 and 280 bytes with w of 8.
		int ctx = 8 + 34 * w;
		return "struct sys_thread " + 2 * ctx + "\nfield signal_context 0 context\nfield suspend_context "
				+ ctx + " context\n\nstruct context " + ctx + "\nfield is_set 0 u4\nfield mc 8 mcontext"
				+ "\nstruct mcontext " + 34 * w + "\nfield p 0 regs\nstruct regs " + 34 * w + "\nfield iar 0" + p
				+ "\nfield link " + w + p + "\nfield gpr " + 2 * w + p + "[32]\nstruct execenv " + 2 * w
				+ "\nfield current_frame 0" + p + "\nfield sys_thr " + w + p + "\nstruct javaframe " + 2 * w
				+ "\nfield prev 0" + p + "\nfield method " + w + p + "\nstruct methodblock " + 2 * w
				+ "\nfield clazz 0" + p + "\nfield name " + w + p + "\nstruct classblock " + w + "\nfield name 0" + p + "\n";
	}

	void put(long off, int n, long v) {
		for (int i = 0; i < n; i++) {
			// Writes the low n bytes of v big-endian: put(off, 2, 0x1234) writes 12 34.
			b.put((int)off + i, (byte)(v >>> 8 * (n - 1 - i)));
		}
	}

	long offset(long address) {
		for (long[] r : regions) {
			if (address >= r[0] && address < r[0] + r[1]) {
				return r[2] + address - r[0];
			}
		}
		// -1 marks an unmapped address. Passing it to put makes ByteBuffer throw
		// IndexOutOfBoundsException.
		return -1;
	}

	public void word(long address, long v) {
		put(offset(address), w, v);
	}

	/** Reads dump memory as a TargetReader does: n bytes, or 0 when the address is not mapped. */
	public int read(byte[] buf, long address, int n) {
		long off = offset(address);
		if (off < 0) {
			return 0;
		}
		// Only the start address is looked up; n bytes are copied from its offset.
		b.get((int)off, buf, 0, n);
		return n;
	}

	public long alloc(int n) {
		long at = next;
		// Rounds up to 8, so alloc(5) advances by 8 and alloc(16) by 16.
		next += (n + 7) & ~7;
		return at;
	}

	long str(String s) {
		// The extra byte holds the NUL, which the zeroed buffer already contains.
		long at = alloc(s.length() + 1);
		b.put((int)offset(at), s.getBytes());
		return at;
	}

	/** An HPI thread record: next, stack base, stack size, sp, then the ee (current_frame, sys_thr). */
	public long hpiThread(long nextThread, long base, long size, long frame, long sysThread) {
		// The word at 3w, the sp, is left 0. The ee at 4w follows the execenv layout:
		// current_frame, then sys_thr.
		long r = alloc(6 * w);
		word(r, nextThread); word(r + w, base); word(r + 2 * w, size);
		word(r + 4 * w, frame); word(r + 5 * w, sysThread);
		return r;
	}

	/** A sys_thread; each context is {iar, link, gpr1, gpr15}, or null when not set. */
	public long sysThread(long[] signal, long[] suspend) {
		int ctx = 8 + 34 * w;
		long st = alloc(2 * ctx);
		long[][] contexts = {signal, suspend};
		for (int i = 0; i < 2; i++) {
			long at = st + i * ctx;
			if (contexts[i] != null) {
				// is_set is a 4-byte 1. gpr1 is at 8 + 3w and gpr15 at 8 + 17w, since gprs start
				// at 8 + 2w.
				put(offset(at), 4, 1);
				word(at + 8, contexts[i][0]); word(at + 8 + w, contexts[i][1]);
				word(at + 8 + 3 * w, contexts[i][2]); word(at + 8 + 17 * w, contexts[i][3]);
			}
		}
		return st;
	}

	long frame(long prev, long method) {
		long f = alloc(2 * w);
		// The javaframe layout has prev at 0 and method at w.
		word(f, prev); word(f + w, method);
		return f;
	}

	long method(String cls, String name) {
		// The classblock holds only the name. The methodblock holds clazz, then name.
		long cb = alloc(w), mb = alloc(2 * w);
		word(cb, str(cls)); word(mb, cb); word(mb + w, str(name));
		return mb;
	}

	/**
	 * Each field has one offset for w of 4 and another for w of 8.
	 */
	void thread(int off, long tid, long iar, long lr, long sp) {
		boolean narrow = w == 4;
		put(off, w, tid);
		put(off + (narrow ? 16 : 20), 4, 1);
		put(off + (narrow ? 224 : 688), w, iar);
		put(off + (narrow ? 236 : 696), w, lr);
		put(off + (narrow ? 412 : 432), w, sp);
		put(off + (narrow ? 468 : 544), w, tid + 0x1500);
	}

	void rasBlock(long at, String eyecatcher) {
		b.put((int)offset(at), eyecatcher.getBytes());
		put(offset(at + 8), 8, 0xAA55AA55AA55AA55L);
	}

	/** Writes dir/core and the library files; returns the core. */
	public File write(File dir) throws IOException {
		// Layout is a 216-byte header, the faulting thread at 216, a u-byte area at 216 + t, three
		// t-byte threads, then the loader list. With w of 4, thr is 2544 and ldr is 4920.
		int t = w == 4 ? 792 : 1000, u = w == 4 ? 1536 : 4897;
		int thr = 216 + t + u, ldr = thr + 3 * t;
		// c_fdsinfox, c_loader, c_lsize, c_n_thr + pad, c_thr, c_segs ... c_vmregions, c_vmm
		long[] header = {0, ldr, 0, 3L << 32, thr, 1, 0x2f40, 0x5000, stack, 0x1000, 0x3000, data, 0x2000, 0, 0, 1, 0x2f00};
		for (int i = 0; i < header.length; i++) {
			put(8 + 8 * i, 8, header[i]);
		}
		// flag goes into byte 1, so a test can change it before write.
		put(0, 1, 11); put(1, 1, flag); put(4, 4, 0x0feeddb1);
		put(216 + t, 4, 4242);
		if (w == 8) {
			put(216 + t + 60, 4, 1); // pi_flags2: 64-bit, at 1276
		}
		// Each descriptor is address, size and core offset, matching the vm and seg regions. The
		// header points to them at 0x2f00 and 0x2f40.
		put(0x2f00, 8, vm); put(0x2f08, 8, 0x100); put(0x2f10, 8, 0x6400);
		put(0x2f40, 8, seg); put(0x2f48, 8, 0x100); put(0x2f50, 8, 0x6500); put(0x2f58, 4, 3);

		// sp 0 leaves the faulting thread with no stack to walk.
		thread(216, 0x100, text[0] + 8, 0, 0);
		thread(thr, 0x201, text[1] + 0x10, text[2] + 0x20, stack + 0x100);
		thread(thr + t, 0x202, text[1] + 0x20, 0, stack + 0xa00);
		thread(thr + 2 * t, 0x203, text[0] + 0x30, 0, vm + 0x80);
		// The back chain leads from stack + 0x100 to stack + 0x180, where the saved link gives
		// caller pc text[2] + 0x40. The word at stack + 0x180 is 0, so the walk yields two frames.
		word(stack + 0x100, stack + 0x180);
		word(stack + 0x180 + 2 * w, text[2] + 0x40);
		word(stack + 0xa00, stack + 0x900); // back chain not above sp: the walk stops

		if (ras) {
			// f2 has no method and is skipped, so the chain f1, f2, f3 yields run, then main.
			long f3 = frame(0, method("Main", "main")), f2 = frame(f3, 0);
			long f1 = frame(f2, method("java/lang/Thread", "run"));
			recordB = hpiThread(0, stack + 0xf00, 0x400, 0, sysThread(null, new long[] {0xb1, 0xb2, 0xb3, 0xb4}));
			recordA = hpiThread(recordB, stack + 0x800, 0x800, f1,
					sysThread(new long[] {0xa1, 0xa2, 0xa3, 0xa4}, new long[] {0xc1, 0xc2, 0xc3, 0xc4}));
			rasBlock(hpi, "HPIRAS");
			// hpi + 0x100 is the word that holds the first record, recordA. The other values equal
			// word offsets used by hpiThread.
			long[] hpiRecord = {hpi + 0x100, 0, 4 * w, w, 2 * w, 3 * w};
			for (int i = 0; i < hpiRecord.length; i++) {
				word(hpi + 24 + i * w, hpiRecord[i]);
			}
			word(hpi + 0x100, recordA);
			rasBlock(jvm, "JVMRAS");
			// The trailing NULs count in the length and are trimmed away by CType.load.
			String typedefs = typedefs(w) + "\0\0\0";
			word(jvm + 24, str(typedefs));
			// The length sits one address after the typedefs pointer, where FrameTraverser reads
			// it.
			word(jvm + 24 + w, typedefs.length());
			String[] args = {"/jre/lib/rt.jar", "/jre/bin", "libjvm.a", "/jre", "/jre/lib/ext", "/jre/lib/endorsed", "java Main"};
			long vmInitArgs = alloc(args.length * w);
			for (int i = 0; i < args.length; i++) {
				word(vmInitArgs + i * w, str(args[i]));
			}
			word(jvm + 24 + 2 * w, vmInitArgs);
		}

		// Only libhpi.a and libjvm.a have data, at hpi and jvm, stored at core 0x6000 and 0x6200
		// as in regions.
		long[] dataOrg = {0, hpi, jvm, 0}, coreOffset = {0, 0x6000, 0x6200, 0};
		int pos = ldr, last = -1;
		for (int i = 0; i < LIBS.length; i++) {
			File lib = new File(dir, LIBS[i]);
			try (FileOutputStream out = new FileOutputStream(lib)) {
				// Every library file is written, even one in without, which then stays on disk but
				// out of the loader list.
				out.write(("library " + LIBS[i]).getBytes());
			}
			if (without.contains(LIBS[i])) {
				continue;
			}
			if (last >= 0) {
				// The first 4 bytes of each entry give the distance to the next entry. The last
				// entry keeps 0.
				put(last, 4, pos - last);
			}
			last = pos;
			// From pos + w on: core offset, text start, text size 0x10000, data origin, and data
			// size (0x200 or 0).
			long[] fields = {coreOffset[i], text[i], 0x10000, dataOrg[i], dataOrg[i] == 0 ? 0 : 0x200};
			for (int k = 0; k < fields.length; k++) {
				put(pos + w + k * w, w, fields[k]);
			}
			b.put(pos + 6 * w, (lib.getPath() + "\0\0").getBytes());
			// The next entry starts at the 8-byte boundary after the path and its two NULs.
			pos = (pos + 6 * w + lib.getPath().length() + 2 + 7) & ~7;
		}
		File core = new File(dir, "core");
		try (FileOutputStream out = new FileOutputStream(core)) {
			out.write(b.array());
		}
		return core;
	}
}
