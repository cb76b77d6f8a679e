/*
 * Builds a ThreadContext for a dump thread, holding its execution-environment address, pc, link,
 * sp and bp. It can read them from the HPI thread structures in the dump, walked through CType
 * descriptions, or from the thread's saved register set. getJvmMapFile finds no map file.
 */
package com.ibm.jvm.dump.plugins;

import com.ibm.jvm.dump.format.CType;
import com.ibm.jvm.dump.format.CTypeObject;
import com.ibm.jvm.dump.format.DvAddressSpace;
import com.ibm.jvm.dump.format.DvRegister;
import com.ibm.jvm.dump.format.DvThread;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.frame.ThreadContext;

import java.io.File;

class DumpContext {

    /**
     * Always returns null; no JVM map file is located.
     */
    static File getJvmMapFile(LoadMap[] loadMap) {
        return null;
    }

    /**
     * Returns null when the thread has no ee address, when neither saved context is marked set, or
     * when any exception occurs, in which case the stack trace is printed.
     */
    static ThreadContext getHpiContext(DvThread dvt, DvAddressSpace addressSpace) {
    	if (dvt.eeAddress() == null) {
    		return null;
    	}
        try {
            CTypeObject ee = new CTypeObject(CType.find("execenv"), dvt.eeAddress(), addressSpace);

            CTypeObject hpiSysThread = ee.getField("sys_thr").cast(CType.find("sys_thread"));

            CTypeObject sc = hpiSysThread.getField("signal_context");
            CTypeObject sspc = hpiSysThread.getField("suspend_context");

            CTypeObject hpc = null;

            // The signal context takes priority; the suspend context is used only when the signal
            // context's is_set is zero.
            if (sc.getField("is_set").getValue() != 0) {
                hpc = sc;
            } else if (sspc.getField("is_set").getValue() != 0) {
                hpc = sspc;
            } else {
                return null; // no valid context;
            }

            long pc = 0L;
            long link = 0L;
            long bp = 0L;
            long sp = 0L;

			long eeaddr = dvt.eeAddress().getAddressAsLong();
            // Field paths are dotted, reaching the iar and link members nested under mc.p.
            pc = hpc.getField("mc.p.iar").getValue();
            link = hpc.getField("mc.p.link").getValue();
            CTypeObject gpr = hpc.getField("mc.p.gpr");
            // gpr element 1 is kept as sp and element 15 as bp, matching the register names read
            // in getDumpContext.
            sp = gpr.getElement(1).getValue();
            bp = gpr.getElement(15).getValue();

            return new ThreadContext( eeaddr, pc, link, sp, bp);

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

	/**
	 * Only the first register set is scanned, and values are matched by name prefix. Any register
	 * not found stays 0, as do all of them when the set is null or empty.
	 */
	static ThreadContext getDumpContext(DvThread dvt) {
		long eaddr = 0L;
		long pc = 0L;
		long link = 0L;
		long sp = 0L;
		long bp = 0L;

        DvRegister[] registers = dvt.getRegisters();

        if (dvt.eeAddress() != null) {
        	eaddr = dvt.eeAddress().getAddressAsLong();
        }

        if (registers != null && registers.length > 0) {
            for (int i = 0; i < registers[0].getCount(); i++) {
                // The trailing space keeps names such as "gpr10" or "gpr15" from matching as gpr1.
                if (registers[0].getName(i).startsWith("gpr1 ", 0)) {
                    sp = registers[0].getValue(i);
                } else if (registers[0].getName(i).startsWith("gpr15", 0)) {
                    bp = registers[0].getValue(i);
                } else if (registers[0].getName(i).startsWith("iar", 0)) {
                    pc = registers[0].getValue(i);
                } else if (registers[0].getName(i).startsWith("lr", 0)) {
                	link = registers[0].getValue(i);
                }
            }
        }
    	return new ThreadContext(eaddr, pc, link, sp, bp);
    }
}
