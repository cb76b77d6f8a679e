/*
 * Walks the dumped JVM's linked list of thread structures and joins each one to a native
 * AIXThread. The join works by checking whether that thread's saved stack pointer falls inside the
 * structure's stack range. It then asks a FrameTraverser for the Java and native frames of every
 * thread in the process. populate, or populateNull when no layout block was recorded, must run
 * before populateThread, because the walk depends on the offsets they set. ExReader lets the
 * traverser read dump memory through the same DvFileReader.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.frame.FrameTraverser;
import com.ibm.jvm.dump.frame.JavaFrame;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.frame.NativeFrame;
import com.ibm.jvm.dump.frame.TargetReader;
import com.ibm.jvm.dump.frame.ThreadContext;
import com.ibm.jvm.dump.sdff.DvFileReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

class AIXHPIModule extends AIXSegment
{
   /**
    * Address of the word that holds the first thread pointer; -1 means there is no layout data,
    * and populateThread then skips the list walk.
    */
   long threadQueue;
   long threadNum;
   /**
    * Read with readAddress but used as an offset: added to each thread pointer, it locates the
    * link to the next thread.
    */
   long threadNext;
   long execEnvOffset;
   long pidOffset;
   long tidOffset;
   long pfmData;
   long hpiInfo;
   long fileOffset;
   long stackBaseOffset;
   long stackSizeOffset;
   long spOffset;
   /**
    * Load map handed to the FrameTraverser so that it can resolve frames against loaded modules.
    */
   LoadMap map[];

   /**
    * fileOffset stays 0 here, so populate on an object built this way takes the populateNull path.
    */
   AIXHPIModule(DvFileReader reader, LoadMap map[])
   {
      this.map = map;
      this.reader=reader;
   }

   /**
    * hpiData is the file offset of the layout block that populate reads; the segment's name,
    * range, type, reader and offset are copied.
    */
   AIXHPIModule(AIXSegment segment, long hpiData, LoadMap map[])
   {
      super(segment.moduleName, segment.moduleAddress.getAddressAsLong(), segment.moduleSize, segment.moduleType, segment.reader, segment.offset);
      this.fileOffset=hpiData;
      this.map=map;
   }

   /**
    * Reads the block in a fixed order: the queue address, the next-link offset, then the
    * execution-environment, stack-base, stack-size and sp offsets. pid, tid and pfm data are not
    * in the block and are set to -1.
    */
   boolean populate() throws IOException
   {
	   DvUtils.trace("populate HPIModule",0,false);
	   if (this.fileOffset == 0)
		   {
			   return populateNull();
		   }
	   DvFileReader reader;
	   reader=(DvFileReader)this.reader;
	   // setPos positions by file offset, unlike setAddress, which later positions by dumped
	   // virtual address.
	   reader.setPos(this.fileOffset);
	   threadQueue = reader.readAddress();
	   threadNext = reader.readAddress();
	   execEnvOffset = reader.readAddressOffset();
  	   pidOffset = -1;
	   tidOffset = -1;
	   pfmData = -1;
	   stackBaseOffset = reader.readAddressOffset();
	   stackSizeOffset = reader.readAddressOffset();
	   spOffset = reader.readAddressOffset();
	   DvUtils.trace("threadQueue="+Long.toHexString(threadQueue),2,false);
	   DvUtils.trace("threadNext="+Long.toHexString(threadNext),2,false);
	   DvUtils.trace("execEnvOffset="+Long.toHexString(execEnvOffset),2,false);
	   DvUtils.trace("stackBaseOffset="+Long.toHexString(stackBaseOffset),2,false);
	   DvUtils.trace("stackSizeOffset="+Long.toHexString(stackSizeOffset),2,false);
	   DvUtils.trace("spOffset="+Long.toHexString(spOffset),2,false);
	   DvUtils.trace("tidOffset="+Long.toHexString(tidOffset),2,false);
	   DvUtils.trace("pfmData="+Long.toHexString(pfmData),2,false);
	   return true;
   }

   boolean populateNull() throws IOException
   {
	   DvUtils.trace("null populate HPIModule",0,false);
	   // -1 in every field marks the data as absent; threadQueue being -1 is what populateThread
	   // tests.
	   threadQueue = -1;
	   threadNext = -1;
	   execEnvOffset = -1;
  	   pidOffset = -1;
	   tidOffset = -1;
	   pfmData = -1;
	   stackBaseOffset = -1;
	   stackSizeOffset = -1;
	   spOffset = -1;
	   return true;
   }

   boolean populateThread(AIXProcess process, HashMap dataIndex) throws IOException 
   {
	  DvUtils.trace("populateThread: process="+process+" reader="+reader,0,false);
      ExReader extractReader = new ExReader((DvFileReader)reader);
      long thread, execEnv;
      AIXThread nativeThread;
      FrameTraverser traverser=null;
      if (threadQueue!=-1)
	  {
         // The RAS address comes from the JVM module when one was found, otherwise -1.
         traverser = new FrameTraverser(extractReader, process.jvmData == null ? -1 : process.jvmData.jvmRas, map, Extract.getExeName(), null);
         ((DvFileReader)reader).setAddress(threadQueue);
         // threadQueue points at the head pointer, so this read yields the first thread structure;
         // a zero pointer ends the list.
         thread = ((DvFileReader)reader).readAddress();
	     DvUtils.trace("Thread: "+Long.toHexString(thread),2,false);
         while (thread!=0)
           {
            // The execution environment is an address derived from the thread, not a value read
            // from it: thread 0x20001000 with offset 0x40 gives 0x20001040.
            execEnv = thread + execEnvOffset;
            DvUtils.trace("thread="+thread+
	                             " execEnvOffset="+execEnvOffset+
								 " execEnv="+execEnv,1,false);
			DvUtils.trace("execEnv : "+Long.toHexString(execEnv),2,false);
			long stackSize; 
			long stackBase;
		    ((DvFileReader)reader).setAddress(thread + stackBaseOffset);
			stackBase=((DvFileReader)reader).readAddress();
			((DvFileReader)reader).setAddress(thread + stackSizeOffset);
			stackSize=((DvFileReader)reader).readAddress();
			// Adding decimal 1000 widens the range searched below the base. For base 0x30000000
			// and size 0x10000, the size becomes 0x103E8 and getNativeThread accepts sp from
			// 0x2FFEFC18 to 0x30000000.
			stackSize=stackSize+1000;
			DvUtils.trace("stackbase address: "+Long.toHexString(thread)+" value = " + Long.toHexString(stackBase),2,false);
			DvUtils.trace("Thread: "+Long.toHexString(thread),2,false);
			// This gets the AIXThread associated with the information about the AIXthread
			nativeThread = process.getNativeThread(stackBase, stackSize);
			// When no native thread's sp lies in that range, a new AIXThread is created and added
			// to the process list, so it still gets frames in the loop below.
			if (nativeThread == null) 
			{
			   DvUtils.trace("No native thread found",2,false);
               nativeThread = new AIXThread();
			   // use the EE to join the thread to its Java thread
               nativeThread.context.setEE(execEnv);
               process.thread.add(nativeThread);
            }
            // Both matched and newly created threads are attached to the execution environment.
            nativeThread.attach(execEnv);
            ((DvFileReader)reader).setAddress(thread + threadNext);
            // A zero next pointer ends the walk; a cycle in the dumped list would keep this loop
            // running.
            thread = ((DvFileReader)reader).readAddress();
	        DvUtils.trace("Thread: "+Long.toHexString(thread),2,false);
         }
      }
      else {
         // Without a thread queue, no RAS address is known, and only the threads already in the
         // process are walked.
         traverser = new FrameTraverser(extractReader, -1, map, Extract.getExeName(), null);
      }

      // This covers every thread in the process list, including those created during the walk
      // above.
      for (Iterator i = process.thread.iterator(); i.hasNext();) {
         AIXThread nativeThread2 = (AIXThread)i.next();
         ThreadContext threadContext = nativeThread2.getFrameContext();

         DvUtils.trace("Getting stacks for thread0x"+Long.toHexString(nativeThread2.tid),2,false);
         threadContext.dump();

         JavaFrame[] javaFrame = traverser.getJavaFrames(threadContext);
         // A null result leaves javaFrames null rather than an empty array.
         if (javaFrame != null) 
		 {
			DvUtils.trace("Got "+javaFrame.length+" java frames",2,false);
            nativeThread2.javaFrames = new DvJavaFrame[javaFrame.length];
            for (int j = 0; j < javaFrame.length; j++) 
            {
               nativeThread2.javaFrames[j] = new DvJavaFrame(javaFrame[j]);
            }
         } 
		 else 
		 {
			DvUtils.trace("No java frames",2,false);
            nativeThread2.javaFrames = null;
         }

         // The EE is replaced with the thread number only after the Java frames are fetched, so
         // getJavaFrames sees the value the context held before.
         threadContext.setEE(nativeThread2.getThreadNumber());
		 NativeFrame natFrame[] = traverser.getNativeFrames(threadContext);
         if (natFrame != null) 
		 {
			DvUtils.trace("Got "+natFrame.length+" native frames",2,false);
            nativeThread2.nativeFrames = new DvNativeFrame[natFrame.length];
            for (int j = 0; j < natFrame.length; j++) 
            {
               nativeThread2.nativeFrames[j] = new DvNativeFrame(natFrame[j]);
            }
         } 
		 else 
		 {
			DvUtils.trace("No native frames",2,false);
            nativeThread2.nativeFrames = null;
         }
      }
      return true;
   }
   /**
    * Adapts the file reader to TargetReader so the traverser reads dumped memory by virtual
    * address.
    */
   class ExReader extends TargetReader
   {
      DvFileReader reader;
      ExReader(DvFileReader reader)
      {
         this.reader=reader;
      }

      /**
       * Returns either n or 0, never a partial count. Any exception becomes 0, so the traverser
       * sees a failed read rather than an error.
       */
      public int readBytes(byte them[], long address, int n)
      {
         try {
           reader.setAddress(address);
           if (reader.getPos() == 0) return 0; // invalid pointer
           reader.read(them, 0, n);
           return n;
         } catch (Exception e) {
           return 0;
         }
      }
   };
}
