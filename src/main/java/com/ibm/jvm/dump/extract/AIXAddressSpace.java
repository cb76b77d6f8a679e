package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;

/**
 *
 *
 * How one address space is dumped
 *
 */
public class AIXAddressSpace {
	// aix process
	AIXProcess process;

// **********************************************************************

	AIXAddressSpace(AIXProcess p){
		// The process is held by reference and written by printSdff, so it must be fully populated
		// before printing.
		process=p;
		DvUtils.trace("AIXAddress created", 2, false);
	}

// **********************************************************************

	void printSdff(Sdff w, AIXMemoryMap ms) throws IOException{
		long l;
		int i;

		// The zero long written next is a length placeholder; printLength(l) later patches it at
		// this saved position.
		l = w.getFilePointer(); // remember this so we can patch the length later
		w.writeLong(0L); // leave as blank

		w.writeBytes("ADDRSPC ");
		w.writeLong(0L); 			// ent
		w.writeLong(1L); 			// count

		// the real address space structure
		w.writeInt(0);				// a_quota
		// Fifteen 4-byte "PAD " entries fill 60 bytes after a_quota.
		for (i = 0 ; i < 15; i++) {
			w.writeBytes("PAD ");
		}

		// process data
		process.printSdff(w, ms);

		// then end
		w.writeLong(-1L);

		// Runs last, after the -1 end marker, so the patched length covers the whole block.
		w.printLength(l);
	}

}
