/*
 * Reads one AIX thread record from a core dump into fields and exposes its registers as a thread
 * context. The constructor picks the 32-bit or 64-bit layout from the reader's word length. Each
 * populate method reads fields strictly in the order the layout stores them, starting at the
 * reader's current position. The constructor then loads the general and floating-point banks and
 * the named special registers into an AIXRegister, and sets pc, lr, sp and bp on a ThreadContext.
 * attach later adds the execution environment to that same context, and printSdff writes a THREAD
 * chunk holding the thread, its stacks and its registers.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvJavaFrame;
import com.ibm.jvm.dump.format.DvNativeFrame;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.frame.ThreadContext;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.SDFFJavaStack;
import com.ibm.jvm.dump.sdff.SDFFNativeStack;
import com.ibm.jvm.dump.sdff.Sdff;

import java.io.IOException;
import java.util.HashMap;

/**
 * Extracts attributes of AIX threads from the core dump
 */
class AIXThread {

	/**
	 * Single context object shared by the constructor, attach and getFrameContext; callers receive
	 * this instance, so later changes made through attach are visible to them.
	 */
	ThreadContext context = new ThreadContext();
	/**
	 * Zero until attach is called; written into the SDFF chunk and pushed into the context.
	 */
	long execEnv;
	AIXRegister register = new AIXRegister();
	/**
	 * Not assigned in this class; printSdff wraps whatever javaFrames and nativeFrames hold in
	 * SDFF stack writers.
	 */
	DvJavaFrame[] javaFrames;
	DvNativeFrame[] nativeFrames;
	/**
	 * Stays -1 when the no-argument constructor is used.
	 */
	private int threadNumber;
	
	/*
	 * 32/64 bit thread info
	 */
	
	long ti_tid;
	/**
	 * Some thread-info fields are filled by one layout only: the loset/hiset pairs and ti_resvd by
	 * the 32-bit path, the 64-element-style arrays, ti_64bit_resvd and ti_ru_* by the 64-bit path.
	 */
	long ti_pid;
	long ti_pri;
	long ti_policy;
	long ti_state;
	long ti_flag;
	long ti_scount;
	long ti_wtype;
	long ti_wchan;
	long ti_cpu;
	long ti_cpuid;
	long ti_affinity;
	long ti_sigmask_loset;
	long ti_sigmask_hiset;
	long[] ti_sigmask64 = new long[4];
	long ti_sig_loset;
	long ti_sig_hiset;
	long[] ti_sig64 = new long[4];
	/* siginfo_t */
	long ti_code;
	long ti_scp;
	long ti_cursig;
	/**
	 * Seven bytes read right after the one-byte ti_cursig, so the two together span 1 + 7 = 8
	 * bytes before the next field.
	 */
	byte[] ti_pad = new byte[7];
	/* sigset_t */
	long ti_oldmask_loset;
	long ti_oldmask_hiset;
	long[] ti_oldmask64 = new long[4];
	/* end */

	long ti_stkb;
	long ti_ucontext;
	long ti_sigsp;
	long ti_sigssz;
	long ti_userdata;
	long ti_errnopp;

	long ti_ustk;
	long ti_ticks;
	long ti_dispct;
	long ti_fpuct;
	long ti_watch;

	long[] ti_resvd = new long[7];

	long[] ti_64bit_resvd = new long[8];
        
	/* mstsave */
	long prev;
	long kjmpbuf;
	long stackfix;
	long intpri;
	long backt;
	byte[] rsvd = new byte[2];
	long curid;
	long excp_type;
	long mq;
	long tid;
	long fpscr;
	long fpeu;
	long fpinfo;
	byte[] pad = new byte[2]; // alignment for fpregs
	long[] except = new long[5];
	byte[] pad1 = new byte[4]; // alignment for genregs
	long o_iar;
	long o_toc;
	long o_arg1;
	long excbranch;
	long fpscrx;
	long o_vaddr;
	long[] cachealign = new long[7];
	long alloc;

	/* register save areas */
	long[] srval = new long[16]; // segment regs
   /* end mstsave */

	/* resource usage (64-bit thread info) */
	long ti_ru_utime_sec;
	long ti_ru_utime_usec;
	long ti_ru_stime_sec;
	long ti_ru_stime_usec;
	long ti_ru_maxrss;
	long ti_ru_ixrss;
	long ti_ru_idrss;
	long ti_ru_isrss;
	long ti_ru_minflt;
	long ti_ru_majflt;
	long ti_ru_nswap;
	long ti_ru_inblock;
	long ti_ru_oublock;
	long ti_ru_msgsnd;
	long ti_ru_msgrcv;
	long ti_ru_nsignals;
	long ti_ru_nvcsw;
	long ti_ru_nivcsw;

	/**
	 * Floating-point registers are kept as raw 64-bit patterns; dump converts them with
	 * Double.longBitsToDouble.
	 */
	long[] gpr = new long[AIXCore.NGPRS];
	long[] fpr = new long[AIXCore.NFPRS];
	/**
	 * Maps register names (iar, msr, cr, lr, ctr, xer) to Long values; both populate methods put
	 * all six keys, which the constructor and dump unbox by name.
	 */
	HashMap specials = new HashMap();

     /**
      * Reads nothing, so specials stays empty and the register fields stay zero; dump and
      * printSdff expect an instance built by the other constructor.
      */
     AIXThread () {
	threadNumber = -1;
}

	AIXThread (AIXCore core, int threadNumber) throws IOException {
		DvFileReader reader = core.getReader();
		this.threadNumber = threadNumber;
		// A word length of 4 selects the 32-bit layout; any other size takes the 64-bit path.
		if (reader.wordLength.size == 4) {
			populate32BitThread(reader);
		} else {
			populate64BitThread(reader);
		}
		
		// Populate the register section
		register.setBank("gpr",gpr);
		register.setBank("fpr",fpr);
		register.setSpecial(specials);
		// pc comes from the iar special and lr from the lr special, while sp and bp are taken from
		// gpr[1] and gpr[15]; the banks must already be filled, which is why this runs after
		// populate.
		context.setPc(((Long)specials.get("iar")).longValue());
		context.setLr(((Long)specials.get("lr")).longValue());
		context.setSp(gpr[1]);
		context.setBp(gpr[15]);
		
		DvUtils.trace("Set up thread context for 0x"+Long.toHexString(tid), 2, false);
	}

	/**
	 * Reads the 64-bit thread-info layout followed by the __context64 register block; every read
	 * advances the reader, so adding, removing or reordering a read shifts all later fields.
	 */
	private void populate64BitThread(DvFileReader reader) throws IOException {
		ti_tid = reader.readLong();
		ti_pid = reader.readWord();
		ti_pri = reader.readWord();
		ti_policy = reader.readWord();
		ti_state = reader.readWord();
		ti_flag = reader.readWord();
		ti_scount = reader.readWord();
		ti_wtype = reader.readWord();
		ti_cpu = reader.readWord();
		// cpuid and affinity are half-words, and the word after them is padding that brings
		// ti_wchan to its position.
		ti_cpuid = reader.readHalf();
		ti_affinity = reader.readHalf();
		reader.readWord(); // padding
		ti_wchan = reader.readLong();
		// Signal masks here are four-long arrays instead of the loset/hiset pairs used by the
		// 32-bit layout.
		for (int i = 0; i < ti_sigmask64.length; i++)
			 ti_sigmask64[i] = reader.readLong();
		for (int i = 0; i < ti_sig64.length; i++)
			 ti_sig64[i] = reader.readLong();
		ti_code = reader.readLong();
		ti_scp = reader.readLong();
		ti_cursig = reader.readByte();
		reader.read(ti_pad);
		/* sigset_t */
		for (int i = 0; i < ti_oldmask64.length; i++)
			 ti_oldmask64[i] = reader.readLong();
		/* end */
		ti_stkb = reader.readLong();
		ti_ucontext = reader.readLong();
		ti_sigsp = reader.readLong();
		ti_sigssz = reader.readLong();
		ti_userdata = reader.readLong();
		ti_errnopp = reader.readLong();
		ti_ustk = reader.readLong();
		ti_ticks = reader.readWord();
		ti_dispct = reader.readWord();
		ti_fpuct = reader.readWord();
		ti_watch = reader.readWord();
		ti_ru_utime_sec = reader.readLong();
		// Each microsecond count is a word followed by a padding word, so every time pair takes
		// the same space as two longs.
		ti_ru_utime_usec = reader.readWord();
		reader.readWord();	// padding
		ti_ru_stime_sec = reader.readLong();
		ti_ru_stime_usec = reader.readWord();
		reader.readWord();	// padding
		ti_ru_maxrss = reader.readLong();
		ti_ru_ixrss = reader.readLong();
		ti_ru_idrss = reader.readLong();
		ti_ru_isrss = reader.readLong();
		ti_ru_minflt = reader.readLong();
		ti_ru_majflt = reader.readLong();
		ti_ru_nswap = reader.readLong();
		ti_ru_inblock = reader.readLong();
		ti_ru_oublock = reader.readLong();
		ti_ru_msgsnd = reader.readLong();
		ti_ru_msgrcv = reader.readLong();
		ti_ru_nsignals = reader.readLong();
		ti_ru_nvcsw = reader.readLong();
		ti_ru_nivcsw = reader.readLong();
		// The eight reserved slots are read as words, not longs.
		for (int i = 0; i < ti_64bit_resvd.length; i++)
			ti_64bit_resvd[i] = reader.readWord();
		/* __context64 */
		DvUtils.trace("__context64 register dump", 2, false);
		// Register block order is the gprs, msr, iar, lr, ctr, then cr and xer as words, which
		// differs from the 32-bit order; values are stored by key, so readers of specials need not
		// care.
		for (int i = 0; i < AIXCore.NGPRS; i++) {
			gpr[i] = reader.readLong();
		}			
		specials.put("msr",new Long(reader.readLong())); // __PTR_KIND
		specials.put("iar",new Long(reader.readLong())); // __PTR_KIND
		specials.put("lr",new Long(reader.readLong()));	 // __PTR_KIND
		specials.put("ctr",new Long(reader.readLong())); // __PTR_KIND
		specials.put("cr",new Long(reader.readWord()));
		specials.put("xer",new Long(reader.readWord()));
		fpscr = reader.readWord();
		fpscrx = reader.readWord();
		// This layout holds a single exception value, stored in except[1]; the other except
		// entries stay zero.
		except[1] = reader.readLong();
		for (int i = 0; i < AIXCore.NFPRS; i++) {
			fpr[i] = reader.readLong();
		}		
		fpeu = reader.readByte();
		fpinfo = reader.readByte();
		// Skips two bytes between fpinfo and excp_type.
		reader.readBytes(2);	// skip 2 bytes
		excp_type = reader.readWord();
	}

	/**
	 * Reads the 32-bit thread-info layout followed by mstsave; the fields marked __PTR_KIND are
	 * read with readLong even in this layout.
	 */
	private void populate32BitThread(DvFileReader reader) throws IOException {
		ti_tid = reader.readWord();
		// Provisional copy of the thread id; it is overwritten by the tid word read from mstsave
		// further down.
		tid = ti_tid;
		ti_pid = reader.readWord();
		ti_pri = reader.readWord();
		ti_policy = reader.readWord();
		ti_state = reader.readWord();
		ti_flag = reader.readWord();
		ti_scount = reader.readWord();
		ti_wtype = reader.readWord();
		ti_wchan = reader.readLong(); // __PTR_KIND
		ti_cpu = reader.readWord();
		ti_cpuid = reader.readHalf();
		ti_affinity = reader.readHalf();
		/* sigset_t */
		ti_sigmask_loset = reader.readWord();
		ti_sigmask_hiset = reader.readWord();
		/* end */
		/* siginfo_t */
		ti_sig_loset = reader.readWord();
		ti_sig_hiset = reader.readWord();
		ti_code = reader.readLong(); // __PTR_KIND
		ti_scp = reader.readLong(); // __PTR_KIND
		ti_cursig = reader.readByte();
		reader.read(ti_pad);
		/* sigset_t */
		ti_oldmask_loset = reader.readWord();
		ti_oldmask_hiset = reader.readWord();
		/* end */
		ti_stkb = reader.readLong(); // __PTR_KIND
		ti_ucontext = reader.readLong(); // __PTR_KIND
		ti_sigsp = reader.readLong(); // __PTR_KIND
		ti_sigssz = reader.readLong(); // __PTR_KIND
		ti_userdata = reader.readLong(); // __PTR_KIND
		ti_errnopp = reader.readLong(); // __PTR_KIND
		ti_ustk = reader.readLong(); // __PTR_KIND
		ti_ticks = reader.readWord();
		ti_dispct = reader.readWord();
		ti_fpuct = reader.readWord();
		ti_watch = reader.readWord();
		for (int i = 0; i < ti_resvd.length; i++)
			ti_resvd[i] = reader.readWord();
		// Skips one padding word between the reserved area and mstsave.
		reader.readWord();	// padding
		/* mstsave */
		DvUtils.trace("mstsave register dump", 2, false);
		// The first three mstsave fields are address-sized and read with readAddress, unlike the
		// fixed-size reads around them.
		prev = reader.readAddress();
		kjmpbuf = reader.readAddress();
		stackfix = reader.readAddress();
		intpri = reader.readByte();
		backt = reader.readByte();
		reader.read(rsvd);
		curid = reader.readWord();
		excp_type = reader.readWord();
		// In this layout iar comes first among the specials, then msr, cr, lr, ctr and xer.
		specials.put("iar",new Long(reader.readWord()));
		specials.put("msr",new Long(reader.readWord()));
		specials.put("cr",new Long(reader.readWord()));
		specials.put("lr",new Long(reader.readWord()));
		specials.put("ctr",new Long(reader.readWord()));
		specials.put("xer",new Long(reader.readWord()));
		mq = reader.readWord();
		tid = reader.readWord();
		fpscr = reader.readWord();
		fpeu = reader.readByte();
		fpinfo = reader.readByte();
		// Two pad bytes after fpeu and fpinfo keep the except words aligned.
		reader.read(pad);
		for (int i = 0; i < except.length; i++) {
			except[i] = reader.readWord();
		}
		reader.read(pad1); // 32 bit struct requires padding before genregs
		// struct marking the offsets of reg areas (lists) in mstsave
		o_iar = reader.readWord();
		o_toc = reader.readWord();
		o_arg1 = reader.readWord();
		excbranch = reader.readWord();
		fpscrx = reader.readWord();
		o_vaddr = reader.readWord();
		for (int i = 0; i < cachealign.length; i++)
			cachealign[i] = reader.readWord();
		alloc = reader.readWord();
		// Sixteen segment register values, matching the size of srval.
		for (int i = 0; i < 16; i++) {
			srval[i] = reader.readWord();
		}
		for (int i = 0; i < AIXCore.NGPRS; i++) 
			gpr[i] = reader.readWord();
		// Floating-point registers are read as longs even in the 32-bit layout.
		for (int i = 0; i < AIXCore.NFPRS; i++)
			fpr[i] = reader.readLong();
	}
	
	/**
	 * Stores the execution environment and copies it into the shared context, so getFrameContext
	 * and printSdff both see it.
	 */
	void attach(long execEnv) {
		DvUtils.trace("ExThread pid="+ti_pid+" tid="+ti_tid, 2, false);
		this.execEnv=execEnv;
		context.setEE(execEnv);
	}
	
	/**
	 * Recreate a ThreadContext for this thread
	 * @return ThreadContext
	 */
	ThreadContext getFrameContext(){
		// Re-applies execEnv before returning the same context object; no copy is made.
		context.setEE(execEnv);
		
		DvUtils.trace("Using ThreadContext with ee:"+Long.toHexString(context.getEE())+
				" ip:"+Long.toHexString(context.getPc())+
				" lr:"+Long.toHexString(context.getLr())+
				" sp:"+Long.toHexString(context.getSp())+
				" bp:"+Long.toHexString(context.getBp()), 2, false);
		return context;
	}

	int getThreadNumber() {
		return threadNumber;
	}

	/**
	 * Traces the thread fields for debugging.
	 */
	void dump() {
		// struct __thrdsinfo
		DvUtils.trace("ti_tid = 0x"+Long.toHexString(ti_tid),2, false);
		DvUtils.trace("ti_pid = 0x"+Long.toHexString(ti_pid),2, false);
		DvUtils.trace("ti_pri = 0x"+Long.toHexString(ti_pri),2, false);
		DvUtils.trace("ti_policy = 0x"+Long.toHexString(ti_policy),2, false);
		DvUtils.trace("ti_state = 0x"+Long.toHexString(ti_state),2, false);
		DvUtils.trace("ti_flag = 0x"+Long.toHexString(ti_flag),2, false);
		DvUtils.trace("ti_scount = 0x"+Long.toHexString(ti_scount),2, false);
		DvUtils.trace("ti_wtype = 0x"+Long.toHexString(ti_wtype),2, false);
		DvUtils.trace("ti_wchan = 0x"+Long.toHexString(ti_wchan),2, false);
		DvUtils.trace("ti_cpu = 0x"+Long.toHexString(ti_cpu),2, false);
		DvUtils.trace("ti_cpuid = 0x"+Long.toHexString(ti_cpuid),2, false);
		DvUtils.trace("ti_affinity = 0x"+Long.toHexString(ti_affinity),2, false);
		DvUtils.trace("ti_sigmask_hiset = 0x"+Long.toHexString(ti_sigmask_hiset),2, false);
		DvUtils.trace("ti_sigmask_loset = 0x"+Long.toHexString(ti_sigmask_loset),2, false);
		DvUtils.trace("ti_sig_hiset = 0x"+Long.toHexString(ti_sig_hiset),2, false);
		DvUtils.trace("ti_sig_loset = 0x"+Long.toHexString(ti_sig_loset),2, false);
		DvUtils.trace("ti_code = 0x"+Long.toHexString(ti_code),2, false);
		DvUtils.trace("ti_scp = 0x"+Long.toHexString(ti_scp),2, false);
		DvUtils.trace("ti_cursig = 0x"+Long.toHexString(ti_cursig),2, false);
		DvUtils.trace("ti_oldmask_hiset = 0x"+Long.toHexString(ti_oldmask_hiset),2, false);
		DvUtils.trace("ti_oldmask_loset = 0x"+Long.toHexString(ti_oldmask_loset),2, false);
		DvUtils.trace("ti_stkb = 0x"+Long.toHexString(ti_stkb),2, false);
		DvUtils.trace("ti_ucontext = 0x"+Long.toHexString(ti_ucontext),2, false);
		DvUtils.trace("ti_sigsp = 0x"+Long.toHexString(ti_sigsp),2, false);
		DvUtils.trace("ti_sigssz = 0x"+Long.toHexString(ti_sigssz),2, false);
		DvUtils.trace("ti_userdata = 0x"+Long.toHexString(ti_userdata),2, false);
		DvUtils.trace("ti_errnopp = 0x"+Long.toHexString(ti_errnopp),2, false);
		DvUtils.trace("ti_ustk = 0x"+Long.toHexString(ti_ustk),2, false);
		DvUtils.trace("ti_ticks = 0x"+Long.toHexString(ti_ticks),2, false);
		DvUtils.trace("ti_dispct = 0x"+Long.toHexString(ti_dispct),2, false);
		DvUtils.trace("ti_fpuct = 0x"+Long.toHexString(ti_fpuct),2, false);
		DvUtils.trace("ti_watch = 0x"+Long.toHexString(ti_watch),2, false);
		// struct mstsave
		DvUtils.trace("prev = 0x"+Long.toHexString(prev),2, false);
		DvUtils.trace("kjmpbuf = 0x"+Long.toHexString(kjmpbuf),2, false);
		DvUtils.trace("stackfix = 0x"+Long.toHexString(stackfix),2, false);
		DvUtils.trace("intpri = 0x"+Long.toHexString(intpri),2, false);
		DvUtils.trace("backt = 0x"+Long.toHexString(backt),2, false);
		DvUtils.trace("curid = 0x"+Long.toHexString(curid),2, false);
		DvUtils.trace("excp_type = 0x"+Long.toHexString(excp_type),2, false);
		
		// Unboxing fails if a key is missing, so this relies on the populate methods having put
		// all six specials.
		DvUtils.trace("iar = 0x"+Long.toHexString(((Long)specials.get("iar")).longValue()),2, false);
		DvUtils.trace("msr = 0x"+Long.toHexString(((Long)specials.get("msr")).longValue()),2, false);
		DvUtils.trace("cr = 0x"+Long.toHexString(((Long)specials.get("cr")).longValue()),2, false);
		DvUtils.trace("lr = 0x"+Long.toHexString(((Long)specials.get("lr")).longValue()),2, false);
		DvUtils.trace("ctr = 0x"+Long.toHexString(((Long)specials.get("ctr")).longValue()),2, false);
		DvUtils.trace("xer = 0x"+Long.toHexString(((Long)specials.get("xer")).longValue()),2, false);
		DvUtils.trace("mq = 0x"+Long.toHexString(mq),2, false);
		DvUtils.trace("tid = 0x"+Long.toHexString(tid),2, false);
		DvUtils.trace("fpscr = 0x"+Long.toHexString(fpscr),2, false);
		DvUtils.trace("fpeu = 0x"+Long.toHexString(fpeu),2, false);
		DvUtils.trace("fpinfo = 0x"+Long.toHexString(fpinfo),2, false);
		for (int i = 0; i < except.length; i++)
			DvUtils.trace("except[" + i + "] = 0x"+Long.toHexString(except[i]),2, false);
		DvUtils.trace("o_iar = 0x"+Long.toHexString(o_iar),2, false);
		DvUtils.trace("o_toc = 0x"+Long.toHexString(o_toc),2, false);
		DvUtils.trace("o_arg1 = 0x"+Long.toHexString(o_arg1),2, false);
		DvUtils.trace("excbranch = 0x"+Long.toHexString(excbranch),2, false);
		DvUtils.trace("fpscrx = 0x"+Long.toHexString(fpscrx),2, false);
		DvUtils.trace("o_vaddr = 0x"+Long.toHexString(o_vaddr),2, false);
		DvUtils.trace("alloc = 0x"+Long.toHexString(alloc),2, false);
		for (int i = 0; i < 16; i++)
			DvUtils.trace("srval[" + i + "] = 0x"+Long.toHexString(srval[i]),2, false);
		for (int i = 0; i < AIXCore.NGPRS; i++) 
			DvUtils.trace("gpr[" + i + "] = 0x"+Long.toHexString(gpr[i]),2, false);
		for (int i = 0; i < AIXCore.NFPRS; i++)
			DvUtils.trace("fpr[" + i + "] = "+Double.longBitsToDouble(fpr[i]),2, false);
	}
	/**
	 * Writes one THREAD chunk: size placeholder, tag, thread fields, Java stack, native stack,
	 * registers, padding and a check word, then patches the size.
	 */
	void printSdff(Sdff sdff) throws IOException{
		DvUtils.trace("Printing AIXThread",0, false);
		DvUtils.trace("tid     0x"+Long.toHexString(tid), 0, false);
		DvUtils.trace("ExecEnv 0x"+Long.toHexString(execEnv), 0, false);
		DvUtils.trace("sp      0x"+Long.toHexString(context.getSp()), 0, false);
		DvUtils.trace("pc      0x"+Long.toHexString(context.getPc()), 0, false);
		// Chunks start on 8-byte boundaries, and the recorded position is where the size word
		// begins.
		sdff.align(8);
		long rollbackPosition = sdff.getFilePointer();
		// printLength receives rollbackPosition at the end to fill in this placeholder once the
		// chunk's full length is known.
		sdff.writeLong(0); // ChunkSZ this is rolled back later
		// Eight-character tag with two trailing spaces, padded to the width of a long.
		sdff.writeBytes("THREAD  ");
		sdff.writeLong(ti_tid);
		sdff.writeInt(-1); //lockID
		// ti_state is narrowed to int, keeping only its low 32 bits.
		sdff.writeInt((int)ti_state);
		sdff.writeLong(context.getSp());
		sdff.writeLong(context.getPc());
		sdff.writeLong(execEnv);
		// Two -1 ints take the same 8 bytes as the lockID and state pair above.
		sdff.writeInt(-1);
		sdff.writeInt(-1); //pad
		SDFFJavaStack javaStack = new SDFFJavaStack(javaFrames);
		SDFFNativeStack nativeStack = new SDFFNativeStack(nativeFrames);
		// Java frames, then native frames, then registers: this write order is the chunk layout,
		// so it must not change.
		javaStack.printSdff(sdff);
		nativeStack.printSdff(sdff);	
		register.printSdff(sdff);
		
		// Eight four-byte "PAD " strings add 32 bytes of padding before the check word.
		for(int i=0; i<8; i++)
			sdff.writeBytes("PAD ");
		// -1 written as a long serves as the chunk's check marker.
		sdff.writeLong(-1); // CHCK
		sdff.printLength(rollbackPosition);
	}
}
