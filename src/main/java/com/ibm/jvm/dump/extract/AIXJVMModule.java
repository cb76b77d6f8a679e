/*
 * Holds facts about the JVM read from the core: the library path string and the command line, plus
 * the executable taken as the command line's first word. populate follows a pointer at fileOffset
 * to the VM init args and reads a run of string pointers from there.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.StringTokenizer;

class AIXJVMModule extends AIXSegment
{

   long threadQueue;
   long threadNum;
   long threadNext;
   long execEnvOffset;
   long pidOffset;
   long tidOffset;
   long pfmData;
   long hpiInfo;
   long fileOffset;
   String commandLine;
   String dll;
   String executable;
   long jvmRas;

   AIXJVMModule()
   {
	   
   }

   AIXJVMModule(AIXSegment segment, long jvmData, long jvmRas)
   {
      super(segment.moduleName, segment.moduleAddress.getAddressAsLong(), segment.moduleSize, segment.moduleType, segment.reader, segment.offset);
      this.fileOffset=jvmData;
      this.jvmRas=jvmRas;
   }

   boolean populate() throws IOException
   {
	   DvUtils.trace("populate JVMModule",0,false);
       DvFileReader reader = (DvFileReader)this.reader;
	   
	   reader.setPos(this.fileOffset);
	   // The first two addresses in the block are skipped; the third points at the init args.
	   reader.readAddress();
	   reader.readAddress();

	   long    vmInitArgs = reader.readAddress();
	   // setAddress positions by dumped virtual address, whereas setPos above used a file offset.
	   reader.setAddress(vmInitArgs);
	   String sysClassPath = reader.readStringPtr();
	   String libPath = reader.readStringPtr();
	   dll = reader.readStringPtr();
	   String javaHome = reader.readStringPtr();
	   String extdirs = reader.readStringPtr();
	   commandLine = reader.readStringPtr();
	   // When the string in the command-line slot ends in "endorsed", the following string pointer
	   // is read and used as the command line instead.
	   if (commandLine.endsWith("endorsed")) commandLine = reader.readStringPtr();
	   StringTokenizer st = new StringTokenizer(commandLine, " ");
	   // executable stays null when the command line has no tokens.
	   if (st.hasMoreTokens()) executable = st.nextToken();
	   
	   DvUtils.trace("sysClassPath="+sysClassPath,2,false);
	   DvUtils.trace("libPath="+libPath,2,false);
	   DvUtils.trace("dll="+dll,2,false);
	   DvUtils.trace("javaHome="+javaHome,2,false);
	   DvUtils.trace("extdirs="+extdirs,2,false);
	   DvUtils.trace("commandLine="+commandLine,2,false);
  	   return true;
   }
}
