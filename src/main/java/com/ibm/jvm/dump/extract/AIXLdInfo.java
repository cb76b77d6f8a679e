/*
 * Parses one loader-information entry from an AIX core, with field widths set by the dump's word
 * length. It then names the library the entry describes, by path and optional archive member.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.File;
import java.io.IOException;

class AIXLdInfo
{
   long next;
   long ldinfo_flags;
   long core_offset;
   long textorg;
   long textsize;
   long dataorg;
   long datasize;
   File library;
   String member;
   
   /**
    * AIXLdInfo reads a ldinfo entry from a given file and fills in its fields
    * with the information from it.
    * @param reader DvFileReader file to extract the ldinfo entry from.
    */
   AIXLdInfo(DvFileReader reader) throws IOException
   {
      // With an 8-byte word, a flags field is present and the sizes and core offset are read as
      // longs. The 32-bit layout has no flags, so ldinfo_flags stays 0.
      boolean wide=reader.wordLength.size==8;
      next = reader.readWord();
      if (wide)
      {
         ldinfo_flags = reader.readWord();
         core_offset = reader.readLong();
         textorg = reader.readAddress();
         textsize = reader.readLong();
         dataorg = reader.readAddress();
         datasize = reader.readLong();
      }
      else
      {
         core_offset = reader.readWord();
         textorg = reader.readAddress();
         textsize = reader.readWord();
         dataorg = reader.readAddress();
         datasize = reader.readWord();
      }
      // Two strings follow the numeric fields: the library path, then the member name, which may
      // be empty.
      library = new File(reader.readString());
      member=reader.readString();
   }

   String filename()
   {
      return library.getName();
   }

   String directory()
   {
      return library.getParent();
   }

   String pathname()
   {
      return library.getPath();
   }

   /**
    * Gives the path with the member in parentheses: "/usr/lib/libc.a" and "shr.o" give
    * "/usr/lib/libc.a(shr.o)", while an empty member gives the path alone. The extra 2 in the
    * capacity is for the parentheses.
    */
   String name()
   {
      StringBuffer buffer=new StringBuffer(library.getPath().length()+member.length()+2);
      buffer.append(library.getPath());
      if (member.length()!=0)
         buffer.append ("("+member+")");
      return buffer.toString();
   }

   void dump()
   {
     DvUtils.trace ("Library "+name(),2,false);
     DvUtils.trace ("Text @ 0x"+Long.toHexString(textorg)+" Size 0x"+Long.toHexString(textsize),2,false);
     DvUtils.trace ("Data @ 0x"+Long.toHexString(dataorg)+" Size 0x"+Long.toHexString(datasize),2,false);
     DvUtils.trace ("core_offset = 0x"+Long.toHexString(core_offset),2,false);
     DvUtils.trace ("next = "+next,2,false);
   }
}
