/*
 * Turns each loader entry into a segment covering the library's text and writes the list as the
 * LOADED section of an sdff file.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class AIXLoaded
{
   ArrayList segment=new ArrayList();

   AIXLoaded(List lib)
   {
      for (Iterator i=lib.iterator(); i.hasNext();)
      {
         AIXLdInfo entry= (AIXLdInfo)i.next();
         // Only the text origin and size are kept; the entry's data region is not carried over.
         AIXSegment segment=new AIXSegment(entry.name(), entry.textorg, entry.textsize, 1);
         this.segment.add(segment);
      }
   }

   /**
    * printSdff writes the LOADED Section to an sdff file.
    * @param sdffOut Sdff writes chunks to.
    */
   void printSdff(Sdff sdffOut) throws IOException
   {
      DvUtils.trace ("Printing Loaded",2,false);
      sdffOut.align(4);
      long position=sdffOut.getFilePointer();
      // The placeholder is overwritten by printLength(position) once the entries are written.
      sdffOut.writeLong(0);  // Space for length
      sdffOut.writeBytes("LOADED  "); // ID

      for (Iterator i = segment.iterator(); i.hasNext();)
	  {
         AIXSegment segment = (AIXSegment)i.next();
         // Each entry is written as address, size, name length, then the name bytes zero-padded to
         // a multiple of 8; a 13-character name gets 3 pad bytes.
         sdffOut.writeLong(segment.moduleAddress.getAddressAsLong());
         sdffOut.writeLong(segment.moduleSize);
         sdffOut.writeLong(segment.moduleName.length());
         sdffOut.writeBytes(segment.moduleName);
         if (segment.moduleName.length()%8!=0)
 		    sdffOut.write(new byte[8 - segment.moduleName.length()%8]);
	  }
      sdffOut.printLength(position);
      sdffOut.writeLong(-1);
   }
}
