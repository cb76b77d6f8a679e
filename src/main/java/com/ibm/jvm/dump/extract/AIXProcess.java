/*
 * Collects one process's state from the core: native threads, loaded libraries, the memory map and
 * optional HPI and JVM module data. It links the JVM's thread structures to native threads by
 * stack pointer and writes the PROCESS section with the LOADED section and each thread nested
 * inside. setMemoryMap must come before addThreadIndex, and hpiData must be populated before
 * populate runs.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

class AIXProcess
{
   /**
    * Indexed by signal number, with each name padded to 8 characters and index 0 blank. It has 32
    * entries, so signalNumber must lie between 0 and 31 for printSdff.
    */
   static final String sigName[]=
   {
         "        ", "SIGHUP  ", "SIGINT  ", "SIGQUIT ", "SIGILL  ", "SIGTRAP ",
         "SIGABRT ", "SIGBUS  ", "SIGFPE  ", "SIGKILL ", "SIGUSR1 ", "SIGSEGV ",
         "SIGUSR2 ", "SIGPIPE ", "SIGALRM ", "SIGTERM ", "SIGSTKFL", "SIGCHLD ",
         "SIGCONT ", "SIGSTOP ", "SIGTSTP ", "SIGTTIN ", "SIGTTOU ", "SIGURG  ",
         "SIGXCPU ", "SIGXFSZ ", "SIGVTALR", "SIGPROF ", "SIGWINCH", "SIGIO   ",
         "SIGPWR  ", "SIGSYS  "
   };
   long signalNumber=0;
   long pid=0;
   String command;
   String executable;
   String commandLine;
   ArrayList thread;
   AIXMemoryMap map;
   HashMap threadIndex = new HashMap();
   AIXHPIModule hpiData;
   AIXJVMModule jvmData;
   AIXEnvData   environment;
   AIXLoaded loaded;

   AIXProcess(ArrayList threads, ArrayList libraries)
   {
      loaded=new AIXLoaded(libraries);
      // The caller's list is kept, not copied, so threads added during populate appear in it too.
      thread=threads;
   }

   /**
    * executable is the first space-separated word of the command line and stays null if the line
    * is blank.
    */
   void generateExecutable(String commandName, String commandLine)
   {
      DvUtils.trace ("commandLine=<"+commandLine+">",3,false);
      command=commandName;
      this.commandLine=commandLine;
      StringTokenizer st = new StringTokenizer(this.commandLine, " ");
      if (st.hasMoreTokens()) executable = st.nextToken();
   }

   void setMemoryMap(AIXMemoryMap map)
   {
      this.map=map;
   }

   // This function works out which segment of the memory map is associated
   // with the current sp. This is, in turn, associated with the AIXThread and
   // it is indexed accordingly.
   void addThreadIndex (AIXThread thread) {
     // When the sp is in no segment, a message is printed and the thread is left out of the index;
     // a later thread in the same segment replaces an earlier one.
     try {
       AIXSegment seg = map.getSegmentContaining(thread.context.getSp());
	   DvUtils.trace("Index segment "+seg+" for address "+thread.context.getSp(),2,false);
       threadIndex.put(seg,thread);
     } catch (RuntimeException e) {
       System.err.println ("JVMRAS029: Unable to match stack pointer 0x"+Long.toHexString(thread.context.getSp())+" to a data segment - continuing the extract process.");
     }
   }

   /**
    * Stacks are taken to grow down from base, so a thread matches when its sp lies between base
    * minus size and base, both ends included. The first match wins, and null means none matched.
    */
   AIXThread getNativeThread(long base, long size) {
   AIXThread me = null;
      DvUtils.trace ("getNativeThread stack base = " +  "0x" + Long.toHexString(base) +
                                                             " , stackSize =" +  "0x" + Long.toHexString(size),2,false);

      long end = base - size;
      DvUtils.trace ("There are "+thread.size()+"threads in the vector",2,false);
      for (Iterator i = thread.iterator(); i.hasNext();)
      {
        AIXThread t2 = (AIXThread)i.next();
        long sp = t2.context.getSp();
        DvUtils.trace ("got a thread with SP = " + "0x" + Long.toHexString(sp),2,false);
        if (sp >= end && sp <= base)
        {
          me = t2;
          break;
        }
      }
      DvUtils.trace ("found - native thread " + me,2,false);
      return me;
   }

   boolean populate(HashMap dataIndex) throws IOException {
      // Without HPI data there is nothing to join, and the call succeeds without doing anything.
      if (hpiData!=null)
         return hpiData.populateThread (this, dataIndex);
      else return true;
   }

   /**
    * printSdff writes the PROCESS Section to an sdff file.
    * @param sdffOut Sdff writes chunks to.
    */
   void printSdff(Sdff sdffOut,  AIXMemoryMap map) throws IOException
   {
      DvUtils.trace ("Printing Process",2,false);
      long position=sdffOut.getFilePointer();
      // Length placeholder, filled in by printLength(position) after the threads are written.
      sdffOut.writeLong(0);
      sdffOut.writeBytes("PROCESS ");
      sdffOut.writeLong(pid);
      sdffOut.writeLong(thread.size());
      sdffOut.writeLong(-1);
      sdffOut.writeLong(signalNumber);
      DvUtils.trace ("Signal "+signalNumber,2,false);
      // Only a signal number from 0 to 31 has a name here.
      sdffOut.writeBytes(sigName[(int)signalNumber]);

      long pos2 = sdffOut.getFilePointer();
      // The nested LOADED section has its own length patched from pos2 before the threads follow.
      loaded.printSdff(sdffOut);
      sdffOut.printLength (pos2);

      for (Iterator i = thread.iterator(); i.hasNext();)
      {
         AIXThread aixThread = (AIXThread)i.next();
         aixThread.printSdff(sdffOut);
      }
      // A -1 long ends the thread list before the outer length is written.
      sdffOut.writeLong(-1);
      sdffOut.printLength(position);
   }

} // class AIXProcess
