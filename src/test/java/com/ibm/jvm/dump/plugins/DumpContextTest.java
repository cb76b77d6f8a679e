/*
 * Tests how DumpContext builds a ThreadContext for a thread, compared as the array EE, pc, lr, sp
 * and bp. In one case the context comes straight from the thread's saved register names. In the
 * other it is read from thread structures that CoreBuilder lays out in memory and serves through a
 * DvAddressSpace.
 */
package com.ibm.jvm.dump.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.jvm.dump.extract.CoreBuilder;
import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.frame.TargetReader;
import com.ibm.jvm.dump.frame.ThreadContext;
import com.ibm.jvm.dump.sdff.SDFFAddress;

import java.util.Arrays;

import org.junit.Test;

public class DumpContextTest {

	static void assertContext(long[] expected, ThreadContext context) {
		assertEquals(Arrays.toString(expected), Arrays.toString(new long[] {context.getEE(), context.getPc(),
				context.getLr(), context.getSp(), context.getBp()}));
	}

	@Test
	public void dumpContextReadsRegistersAsWritten() {
		// Names are padded to 8 characters. The expected result shows EE taken from the thread
		// address, pc from iar, lr from lr, sp from gpr1 and bp from gpr15; gpr10, gpr14 and ctr
		// do not appear in it.
		String[] names = {"gpr1    ", "gpr10   ", "gpr14   ", "gpr15   ", "iar     ", "lr      ", "ctr     "};
		long[] values = {1, 10, 14, 15, 0x100, 0x200, 0x300};
		DvThread thread = new DvThread(new SDFFAddress(0x5000), new DvRegister[] {new DvRegister(names, values)});
		assertContext(new long[] {0x5000, 0x100, 0x200, 1, 15}, DumpContext.getDumpContext(thread));
	}

	@Test
	public void hpiContextPrefersSignalContext() {
		final CoreBuilder memory = new CoreBuilder(false);
		// Type layouts for the 4-byte case are loaded before any structure is read through the
		// space.
		CType.load(CoreBuilder.typedefs(4));
		DvAddressSpace space = new DvAddressSpace(new TargetReader() {
			public int readBytes(byte[] buf, long address, int n) {
				return memory.read(buf, address, n);
			}
		});
		long[] signal = {0xa1, 0xa2, 0xa3, 0xa4}, suspend = {0xc1, 0xc2, 0xc3, 0xc4};
		// Each case is signal context, suspend context and expected result: the signal context
		// wins when present, the suspend context is used when only it exists, and neither gives
		// null.
		long[][][] cases = {{signal, suspend, signal}, {null, suspend, suspend}, {null, null, null}};
		for (long[][] c : cases) {
			long ee = memory.hpiThread(0, 0, 0, 0, memory.sysThread(c[0], c[1])) + 4 * memory.w;
			ThreadContext context = DumpContext.getHpiContext(new DvThread(new SDFFAddress(ee), null), space);
			if (c[2] == null) {
				assertNull(context);
			} else {
				assertContext(new long[] {ee, c[2][0], c[2][1], c[2][2], c[2][3]}, context);
			}
		}
		// A thread with no address yields no context.
		assertNull(DumpContext.getHpiContext(new DvThread(null, null), space));
	}
}
