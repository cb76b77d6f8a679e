/*
 * Writes a process's address spaces as one SDFF segment. The constructor always holds exactly one
 * AIXAddressSpace. printSdff writes a standard header, the address-space count, each space through
 * its own printSdff with the shared memory map, eight "PAD " blocks and a -1, then passes the
 * recorded start offset to printLength.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;
import com.ibm.jvm.dump.sdff.SdffConstants;
import com.ibm.jvm.dump.sdff.SdffStd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

@SuppressWarnings("unchecked")
class
AIXProcessAddressSpace {

  ArrayList				addressSpace;

  AIXProcessAddressSpace(AIXProcess proc)
  {
    addressSpace = new ArrayList();
    // Only a single address space is created per process
    AIXAddressSpace aspace = new AIXAddressSpace(proc);
    addressSpace.add(aspace);
  }

  void
  printSdff(Sdff dff, AIXMemoryMap mmap)
    throws IOException
  {
    DvUtils.trace("Printing ProcessAddressSpace",
                  0,
                  false);
    // Taken before the header is written, so the offset handed to printLength covers the whole
    // segment.
    long start = dff.getFilePointer();

    new SdffStd(SdffConstants.SEGMENT_Sdffprth,
                SdffConstants.VERSION1_0_0).printSdff(dff);

    dff.writeLong(addressSpace.size());
    Iterator i = addressSpace.iterator();
    while (i.hasNext()) {
      AIXAddressSpace as = (AIXAddressSpace) i.next();
      as.printSdff(dff, mmap);
    }

    // write out padding
    //
    for (int z = 0; z < 8; z++) {
      dff.writeBytes("PAD ");
    }

    dff.writeLong(-1);

    dff.printLength(start);

  }
}
