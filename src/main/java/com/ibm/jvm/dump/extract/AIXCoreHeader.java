/*
 * Parses the fixed header at the reader's current position in an AIX core file. It stops with an
 * exception when the flags lack CORE_VERSION_1 and only warns about other missing flags. It then
 * reads the main thread, the user data and the remaining thread entries through the one reader
 * owned by the AIXCore. Every read advances that shared reader, so the order of reads in the
 * constructor is the file layout and cannot be rearranged. It also sets the architecture and
 * system fields inherited from SDFFDump, choosing subsystem from the AIX release file of the
 * machine running the extraction. Helpers map addresses in the user data region to file offsets
 * for reads at virtual addresses.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.SDFFDump;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

public class AIXCoreHeader extends SDFFDump {
	DvFileReader reader;
	AIXCore core;
//from coredump.h
	long c_signo;
	long c_flag;
	static final long FULL_CORE=0x01; /* full core valid */
	static final long CORE_VERSION_1=0x02; /* level of AIX 4.3 with new coredumpinfo */
	static final long MSTS_VALID=0x04; /* mstsave structs valid */
	static final long CORE_BIGDATA=0x08; /* writable segs format0 varies */
	static final long UBLOCK_VALID=0x10; /* ublock struct valid */
	static final long USTACK_VALID=0x20; /* user stack valid */
	static final long LE_VALID=0x40; /* loader symbol table valid */
	static final long CORE_TRUNC=0x80; /* core dump was truncated (ulimit) */
	long c_entries;	/*no. of thread table entries for thread info*/
	long c_version;	/*core file version number, if not old version*/
	long c_fdsinfox;	/* offset of fdsinfox structs in core file*/
	long c_loader;	/*offset to start of loader information*/
	long c_lsize;	/*length of loader information*/
	long c_n_thr;		/*no. of threads dumped*/
	long c_thr;		/*offset to thread table data*/
	long c_segs;	/*number of writable segments*/
	long c_segregion;	/*how to print segment regions*/
	long c_stack;	/*user stack information*/
	long c_stackorg;
	long c_stacksize;
	long c_stackend;
	long c_data;	/*user data information*/
	long c_dataorg;
	long c_datasize;
	long c_dataend;
	long c_sdorg;	/*shared data information*/
	long c_sdsize;
	long c_sdend;
	long c_vmregions;	/*number of vm regions represented*/
	long c_vmm;
	long c_impl;		/*which version of power are we*/
	/*different values for c_impl*/
	static int POWER_RS1=0x0001;
	static int POWER_RSC =0x0002;
	static int POWER_RS2 = 0x0004;
	static int POWER_601 = 0x0008;
	static int POWER_603 = 0x0020;
	static int POWER_604=0x0010;
	static int POWER_620 = 0x0040;
	static int POWER_630 = 0x0080;
	static int POWER_A35 = 0x0100;
	static int POWER_RS64II = 0x0200;
	static int POWER_RS64III = 0x0400;
	static int POWER_4 = 0x0800;
	static int POWER_MPC7450= 0x1000;
	long c_pad;		
	long c_cprs;		
	long [] c_reserved=new long[7];
	
	AIXThread c_flt; /*main thread data*/
	AIXUserx c_u;	
	
	ArrayList threadList;//filled in by the constructor
		
	public AIXCoreHeader(AIXCore core) {
		this.core=core;
		reader=core.getReader();
		try {
		c_signo=reader.readByte();
		c_flag=reader.readByte();
		// Runs as soon as c_flag is read and before the rest of the header, so an unsupported file
		// is rejected before any further bytes are parsed.
		checkCoreIntegrity();
		c_entries=reader.readHalf();
		c_version=reader.readWord();
		c_fdsinfox=reader.readLong();
		c_loader=reader.readLong();
		c_lsize=reader.readLong();
			c_n_thr = (reader.readWord());
			//skip 4 bytes of padding
			skipBytes(4);
			c_thr = (reader.readLong());
		c_segs=reader.readLong();
		c_segregion=reader.readLong();
		c_stack=reader.readLong();
		c_stackorg=reader.readLong();
		c_stacksize=reader.readLong();
		// The end is exclusive and is origin plus size: origin 0x2FF00000 with size 0x100000 gives
		// 0x30000000.
		c_stackend=c_stackorg+c_stacksize;
		
		c_data=reader.readLong();
		c_dataorg=reader.readLong();
		c_datasize=reader.readLong();
		// addressToOffset treats this exclusive end as the upper bound of the mapped addresses.
		c_dataend=c_dataorg+c_datasize;
		c_sdorg=reader.readLong();
		c_sdsize=reader.readLong();
		c_sdend=c_sdorg+c_sdsize;
		c_vmregions=reader.readLong();
		c_vmm=reader.readLong();
		c_impl=reader.readWord();
		c_pad=reader.readWord();
		c_cprs=reader.readLong();
		for (int i=0; i < c_reserved.length; i++) {
			c_reserved[i]=reader.readLong();
		}	
		} catch (IOException e) {
			// Each stage wraps its IOException in a RuntimeException with its own JVMRAS code, so
			// the caller can tell which part of the file failed while the constructor declares no
			// checked exceptions.
			throw new RuntimeException("JVMRAS048: Read error "+e+" occurred on reading the core file header"+
				"This core file is badly corrupted and/or truncated and cannot be successfully extracted");
		}
		
		//now read in the main thread and user data
		try {
			// The main thread record is read straight after the header from the current position,
			// and c_n_thr is narrowed to int for the call.
			c_flt=new AIXThread(core,(int)c_n_thr);
		} catch (IOException e) {
			throw new RuntimeException("JVMRAS049: Read error "+e+" occurred on reading the core file main thread data"+
				"This core file is badly corrupted and/or truncated and cannot be successfully extracted");
		}
		try {
			c_u=new AIXUserx(core);
		} catch (IOException e) {
			throw new RuntimeException("JVMRAS050: Read error "+e+" occurred on reading the core file user data"+
			"This core file is badly corrupted and/or truncated and cannot be successfully extracted") ;
		}
		
		// The main thread goes in first, followed by the c_n_thr entries from getThreadData, so
		// the list holds c_n_thr+1 threads. It holds only the main thread when c_n_thr is zero or
		// negative.
		threadList=new ArrayList();
		threadList.add(c_flt);
		if (c_n_thr > 0) {
				try {
					getThreadData(threadList);
				} catch (IOException e) {
					throw new RuntimeException("JVMRAS051: Read error "+e+" occurred on reading the core file additional thread data"+
					"This core file is badly corrupted and/or truncated and cannot be successfully extracted") ;
				}
		}
		// Word length and end type are taken from the reader, so they describe the core file
		// rather than the machine running the extraction.
		setArchitecture(reader.wordLength,reader.endType);
		// These are fixed values. subsystem stays -1 unless the release file names a recognised
		// version.
		system=2;
		subsystem=-1;
		processor=2;
		//Now to work out what AIX it is based on the file "/usr/lpp/bos/aix_release.level"
		String version=null;
		String versionFile="/usr/lpp/bos/aix_release.level";
		// The file is read from the local filesystem, not from the core. If the read fails, only a
		// warning is printed: version stays null, subsystem stays -1 and JVMRAS031 is never
		// printed.
		try {
			BufferedReader fileContents = new BufferedReader(new FileReader(versionFile));
		
			version = fileContents.readLine();
			fileContents.close();
		} catch (IOException e) {
			System.err.println("JVMRAS030: Could not read AIX version file '"+versionFile+"' - continuing to extract.");
		}
			
		if (null != version) {
			StringTokenizer ver = new StringTokenizer(version,".");
			if (ver.hasMoreTokens()) {
				String majorVersion=ver.nextToken();
				if (majorVersion.equals("4")) {
					subsystem=12;
				} else if (majorVersion.equals("5")) {
					if (ver.hasMoreTokens()) {
						String minorVersion=ver.nextToken();
						if (minorVersion.equals("1")) {
							subsystem=7;
						} else if (minorVersion.equals("2")) {
							subsystem=8;
						} else if (minorVersion.equals("3")) {
							subsystem=13;
						}
					}
				}
			}
				
			if (subsystem== -1) { 
				System.err.println("JVMRAS031: Unexpected AIX version '"+version+"' found - continuing to extract.");		
			}
		}
	}
	/* Check the core file information for evidence that it is incomplete/corrupt
	 * in some way.
	 */
	private void checkCoreIntegrity() {
		// Only a missing CORE_VERSION_1 clears success. Every other problem sets incomplete, which
		// leads to one summary warning. CORE_TRUNC is a problem when it is set, while each of the
		// other flags is a problem when it is clear.
		boolean success=true;
		boolean incomplete=false;
		/* Perform some basic checks here */
		if ((c_flag & CORE_TRUNC) != 0) {
			System.err.println("\nJVMRAS040: Core file is truncated, which means it may not be " +
				"successfully extracted");
			incomplete=true;
		}
		/* Pre AIX 4.3 core files cannot be processed */
		if ((c_flag & CORE_VERSION_1) != CORE_VERSION_1) {
			System.err.println("\nJVMRAS041: Core file is in an unsupported format (pre AIX 4.3) and " +
				"cannot be processed\nThis can be corrected with the command \"chdev -a pre430core=false -lsys0\"");
			success=false;
		}
		if ((c_flag & FULL_CORE) != FULL_CORE) {
			System.err.println("\nJVMRAS042: Core file is incomplete as system is not configured for full " +
				"cores\nThis can be corrected with the command \"chdev -a fullcore=true -lsys0\"");
			incomplete=true;
		}
		if ((c_flag & MSTS_VALID) != MSTS_VALID) {
			System.err.println("\nJVMRAS043: Core file lacks some or all thread data");
			incomplete=true;
		}
		if ((c_flag & UBLOCK_VALID) != UBLOCK_VALID) {
			System.err.println("\nJVMRAS044: Core file lacks some or all user data");
			incomplete=true;
		}
		if ((c_flag & USTACK_VALID) != USTACK_VALID) {
			System.err.println("\nJVMRAS045: Core file lacks some or all stack data");
			incomplete=true;
		}
		// The throw comes after all the checks, so every applicable message is printed before
		// extraction stops.
		if (!success) {
			throw new RuntimeException("JVMRAS046: Core file has one or more problems and cannot be successfully extracted");
		}
		if (incomplete) {
			System.err.println("\nJVMRAS047:Core is incomplete in one or more ways\nThe extraction may fail, and even a successful extraction may not yield sufficient data for analysis");
		}
	}
			
		

	/**
	 * Seeks to c_thr as a raw file offset, without passing it through addressToOffset. It then
	 * reads c_n_thr consecutive thread records, each given its loop index, and appends them after
	 * whatever the list already holds.
	 */
	void getThreadData(ArrayList threadList) throws IOException {
		reader.setPos(c_thr);
		for (int i=0; i < c_n_thr; i++) {
			threadList.add(new AIXThread(core,i));
		}
	}	
	
	/**
	 * Traces every header field at level 2 and decodes each flag and c_impl bit. It then dumps the
	 * main thread, the user data and every listed thread, so the main thread is printed twice
	 * because it is also the first list entry.
	 */
	public void dump() {
DvUtils.trace("Signal was "+c_signo,2,false);
DvUtils.trace("Flag is  0x" +Long.toHexString(c_flag),2,false);
DvUtils.trace(((c_flag & FULL_CORE) !=0)?"FULL_CORE":"not FULL_CORE",2,false);
DvUtils.trace(((c_flag & CORE_VERSION_1) !=0)?"CORE_VERSION_1":"not CORE_VERSION_1",2,false);
DvUtils.trace(((c_flag & MSTS_VALID) !=0)?"MSTS_VALID":"not MSTS_VALID",2,false);
DvUtils.trace(((c_flag & CORE_BIGDATA) !=0)?"CORE_BIGDATA":"not CORE_BIGDATA",2,false);
DvUtils.trace(((c_flag & UBLOCK_VALID) !=0)?"UBLOCK_VALID":"not UBLOCK_VALID",2,false);
DvUtils.trace(((c_flag & USTACK_VALID) !=0)?"USTACK_VALID":"not USTACK_VALID",2,false);
DvUtils.trace(((c_flag & LE_VALID) !=0)?"LE_VALID":"not LE_VALID",2,false);
DvUtils.trace(((c_flag & CORE_TRUNC) !=0)?"CORE_TRUNC":"not CORE_TRUNC",2,false);
DvUtils.trace("c_entries = 0x"+Long.toHexString(c_entries),2,false);
	// A nonzero c_entries marks the old format. The exception is raised only after the earlier
	// fields have already been traced.
	if (c_entries != 0) {throw new RuntimeException("Old format core file - not supported" );}
DvUtils.trace("c_version = 0x"+Long.toHexString(c_version),2,false);
DvUtils.trace("c_fdsinfox = 0x"+Long.toHexString(c_fdsinfox),2,false);
DvUtils.trace("c_loader = 0x"+Long.toHexString(c_loader),2,false);
DvUtils.trace("c_lsize = 0x"+Long.toHexString(c_lsize),2,false);
DvUtils.trace("c_n_thr = 0x"+Long.toHexString(c_n_thr),2,false);
DvUtils.trace("c_thr = 0x"+Long.toHexString(c_thr),2,false);
DvUtils.trace("c_segs = 0x"+Long.toHexString(c_segs),2,false);
DvUtils.trace("c_segregion = 0x"+Long.toHexString(c_segregion),2,false);
DvUtils.trace("c_stack = 0x"+Long.toHexString(c_stack),2,false);
DvUtils.trace("c_stackorg = 0x"+Long.toHexString(c_stackorg),2,false);
DvUtils.trace("c_size = 0x"+Long.toHexString(c_stacksize),2,false);
DvUtils.trace("c_stackend = 0x"+Long.toHexString(c_stackend),2,false);
DvUtils.trace("c_data = 0x"+Long.toHexString(c_data),2,false);
DvUtils.trace("c_dataorg = 0x"+Long.toHexString(c_dataorg),2,false);
DvUtils.trace("c_datasize = 0x"+Long.toHexString(c_datasize),2,false);
DvUtils.trace("c_dataend = 0x"+Long.toHexString(c_dataend),2,false);
DvUtils.trace("c_sdorg = 0x"+Long.toHexString(c_sdorg),2,false);
DvUtils.trace("c_sdsize = 0x"+Long.toHexString(c_sdsize),2,false);
DvUtils.trace("c_sdend = 0x"+Long.toHexString(c_sdend),2,false);
DvUtils.trace("c_vmregions = 0x"+Long.toHexString(c_vmregions),2,false);
DvUtils.trace("c_vmm = 0x"+Long.toHexString(c_vmm),2,false);
DvUtils.trace("c_impl = 0x"+Long.toHexString(c_impl),2,false);
// c_impl is tested bit by bit, so a value with several bits set prints one line for each bit.
if ((c_impl & POWER_RS1) != 0) {DvUtils.trace("\tRS1 class CPU" ,2,false);}
if ((c_impl & POWER_RSC) != 0) {DvUtils.trace("\tRSC class CPU",2,false);}
if ((c_impl & POWER_RS2) != 0) {DvUtils.trace("\tRS2 class CPU",2,false);}
if ((c_impl & POWER_601) != 0) {DvUtils.trace("\t601 class CPU",2,false);}
if ((c_impl & POWER_603) != 0) {DvUtils.trace("\t603 class CPU",2,false);}
if ((c_impl & POWER_604) != 0) {DvUtils.trace("\t604 class CPU",2,false);}
if ((c_impl & POWER_620) != 0) {DvUtils.trace("\t620 class CPU",2,false);}
if ((c_impl & POWER_630) != 0) {DvUtils.trace("\t630 class CPU",2,false);}
if ((c_impl & POWER_A35) != 0) {DvUtils.trace("\tA35 class CPU",2,false);}
if ((c_impl & POWER_RS64II) != 0) {DvUtils.trace("\tRS64-II class CPU",2,false);}
if ((c_impl & POWER_RS64III) != 0) {DvUtils.trace("\tRS64-III class CPU",2,false);}
if ((c_impl & POWER_4) != 0) {DvUtils.trace("\t4 class CPU",2,false);}
if ((c_impl & POWER_MPC7450) != 0) {DvUtils.trace("\tMPC7450 class CPU",2,false);}
DvUtils.trace("c_cprs = 0x"+Long.toHexString(c_cprs),2,false);
//now dump the other data
c_flt.dump();
c_u.dump();
DvUtils.trace("Threads:",2,false);
for (Iterator i = threadList.iterator(); i.hasNext();) { ((AIXThread) i.next()).dump();}
}
	/**
	 * Shared by every readCString call, which caps a string at 1024 bytes.
	 */
	byte[] CStringBuf = new byte[1024];
	/**
	 * Reads bytes until a zero byte, end of file or 1024 bytes. A zero byte is consumed but not
	 * stored. At the 1024-byte cap no terminator is consumed, so the reader is left mid-string.
	 * Returns null when no byte was stored. The bytes are decoded with the platform default
	 * charset.
	 */
	String readCString() throws IOException {
		int i=0;
		while (i < CStringBuf.length) {
			long v;
			try {
				v = reader.readByte();
			} catch (EOFException ex) {
				break;
			}
			if (v != 0) {
				CStringBuf[i++]=(byte)v;
			} else {
				break;
			}
		}
		if (i > 0) return new String(CStringBuf, 0, i);
		return null;
	}
	
	/**
	 * An address outside the user data region maps to offset 0, so the reader seeks to the start
	 * of the file rather than raising an error.
	 */
	void goTo(long address) throws IOException {
		reader.setPos(addressToOffset(address));
	}
	/**
	 * Moves the position relative to where the reader currently is, so callers can step over
	 * padding without knowing absolute offsets.
	 */
	void skipBytes(long n) throws IOException {
		reader.setPos(reader.getPos()+n);
	}

	/**
	 * Each readXAt helper leaves the reader just after the value it read, so later plain reads
	 * continue from there.
	 */
	long readLongAt(long address) throws IOException {
		goTo(address);
		return reader.readLong();
	}
	long readWordAt(long address) throws IOException {
		goTo(address);
		return reader.readWord();
	}
	long readAddressAt(long address) throws IOException {
		goTo(address);
		return reader.readAddress();
	}
	/**
	 * For example, with c_dataorg 0x20000000 and c_data 0x5000, address 0x20000010 maps to offset
	 * 0x5010.
	 */
	long addressToOffset(long address) {
		//only addresses in the user data region are mapped
		if (address >= c_dataorg && address < c_dataend) {
			return (c_data + (address - c_dataorg));
		}
		return 0;
	}
}
