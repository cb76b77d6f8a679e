package com.ibm.jvm.dump.format;

import com.ibm.jvm.dump.sdff.SDFFAddress;

/**
 * A dumped thread as the viewer models it: its execution environment and its registers.
 */
public class DvThread {
	/**
	 * ShowContexts passes null here when the dumped ee is 0.
	 */
	SDFFAddress ee;
	DvRegister[] registers;

	/**
	 * @param ee the execution environment, null when the thread has none
	 */
	public DvThread(SDFFAddress ee, DvRegister[] registers) {
		this.ee = ee;
		this.registers = registers;
	}

	public SDFFAddress eeAddress() {
		return ee;
	}

	public DvRegister[] getRegisters() {
		return registers;
	}
}
