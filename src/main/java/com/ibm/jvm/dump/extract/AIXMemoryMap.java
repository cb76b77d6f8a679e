/*
 * Keeps the core's memory segments, each pairing a virtual address range with the file offset of
 * its bytes. As a Mapper it turns addresses into file offsets for readers. Lookups scan the list
 * in the order segments were added, so the first match wins if ranges overlap. printSdff writes a
 * standard header, then each segment, then a terminator.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.Mapper;
import com.ibm.jvm.dump.sdff.Sdff;
import com.ibm.jvm.dump.sdff.SdffConstants;
import com.ibm.jvm.dump.sdff.SdffStd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

class AIXMemoryMap implements Mapper
{
   public ArrayList segments=new ArrayList(50);

   AIXMemoryMap()
   {

   }

   void addSegment(DvFileReader reader, long size, long origin, long offset, String type) throws IOException
   {
      DvUtils.trace("Adding memory segment",2,false);
      // The file offset is how getOffset maps an address into the core.
      AIXSegment segment=new AIXSegment("", origin, size, 2, reader, offset);
      segments.add(segment);
	  DvUtils.trace(Long.toHexString(size)+" "+Long.toHexString(offset)+" "+Long.toHexString(origin)+" "+Long.toHexString(size),2,false);
   }

   /**
    * Ranges are half-open, from the start up to but not including start plus size. An address
    * outside every segment throws RuntimeException instead of returning null, and
    * AIXProcess.addThreadIndex relies on catching it.
    */
   public AIXSegment getSegmentContaining(long address)
   {
      DvUtils.trace("getSegmentContaining("+Long.toHexString(address)+")",2,false);
      for (Iterator entry= segments.iterator(); entry.hasNext();)
      {
         AIXSegment segment=(AIXSegment)entry.next();
         if ((address>= segment.moduleAddress.getAddressAsLong()) &&
            (address < (segment.moduleAddress.getAddressAsLong()+ segment.moduleSize)))
            return segment;
      }
      throw new
         RuntimeException("Can't find segment containing 0x"+Long.toHexString(address));
   }

   /**
    * The offset is the segment's file offset plus the distance from its start: a segment at
    * 0x20000000 with offset 0x5000 maps 0x20000100 to 0x5100. Unmapped addresses throw.
    */
   public long getOffset(long address)
   {
      DvUtils.trace("getOffset("+Long.toHexString(address)+")",2,false);
      AIXSegment segment = getSegmentContaining(address);
      if (segment!=null)
	  {
		DvUtils.trace("Segment start="+Long.toHexString(segment.moduleAddress.getAddressAsLong())+ " offset="+Long.toHexString(segment.offset) + 
                      " return="+Long.toHexString(segment.offset+address-segment.moduleAddress.getAddressAsLong()),2,false);
        return segment.offset+address-segment.moduleAddress.getAddressAsLong();
	  }
      else
	  {
         return 0;
	  }
   }

   /**
    * Matches only an exact segment start, and returns null when nothing matches.
    */
   AIXSegment getSegment(long address)
   {
      for (Iterator i= segments.iterator(); i.hasNext();)
      {
         AIXSegment segment=(AIXSegment)i.next();
         if (address == segment.moduleAddress.getAddressAsLong())
            return segment;
      }
      return null;
   }

   void dump()
   {
      for (Iterator i= segments.iterator();  i.hasNext();)
      {
         AIXSegment segment=(AIXSegment)i.next();
         DvUtils.trace ("Segment",2,false);
         DvUtils.trace ("\tStarts at 0x"+Long.toHexString(segment.moduleAddress.getAddressAsLong()),2,false);
         DvUtils.trace ("\tSize is 0x"+Long.toHexString(segment.moduleSize),2,false);
         DvUtils.trace ("\tOffset is 0x"+Long.toHexString(segment.offset),2,false);
      }
   }

   /**
    * printSdff writes the memory map Section to an sdff file.
    * @param sdffOut Sdff writes chunks to.
    */
   public void printSdff(Sdff sdffOut) throws IOException
   {
      dump();
      long position=sdffOut.getFilePointer();
      new SdffStd(SdffConstants.SEGMENT_Sdffmmap, SdffConstants.VERSION1_0_0).printSdff(sdffOut);
      for (Iterator i= segments.iterator(); i.hasNext();)
      {
         AIXSegment segment = (AIXSegment)i.next();
         segment.printSdff(sdffOut);
      }
      // Here the -1 terminator is written before the length is patched.
      sdffOut.writeLong(-1);
      sdffOut.printLength(position);
   }
} // class AIXMemoryMap
