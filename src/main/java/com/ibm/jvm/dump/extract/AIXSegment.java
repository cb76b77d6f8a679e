package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvModule;
import com.ibm.jvm.dump.sdff.DvReader;
import com.ibm.jvm.dump.sdff.SDFFAddress;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;

/**
 * A memory segment, written to SDFF as:
 *
 * Header                         8 byte   = 0
 * Header                         8 byte   = 0
 * SegmentAddress                 8 byte
 * SegmentSize                    8 byte
 * OffsetIntoBuffer               8 byte
 * Flags                         24 bytes
 *
 */

public class
AIXSegment
   extends    DvModule {

    public DvReader reader;
    public long offset;
    public byte[] flags;

    public AIXSegment() {
    }

    public AIXSegment(String name, long addr, long size, int type) {
       super(new SDFFAddress(addr), name, size, type);
       // Flags must stay 24 bytes to match the documented layout.
       this.flags = new byte[24];
    }

    /**
     * The offset into the file where the segment begins.
     */
    public AIXSegment(String name, long addr, long size, int type, DvReader reader, long offset) {
      this(name,addr,size,type);
      // This file offset is the one written by printSdff.
      this.offset = offset;
      this.reader = reader;
    }

    void
    printSdff(Sdff dff)
     throws IOException {
       // header fields for the enclosing struct
       //
       dff.writeLong(0L);
       dff.writeLong(0L);

       dff.writeLong(moduleAddress.getAddressAsLong());
       dff.writeLong(moduleSize);
       dff.writeLong(offset);
       // flags is null after the no-argument constructor, so it must be set before this is called.
       dff.writeBytes(new String(flags));
    }
}
