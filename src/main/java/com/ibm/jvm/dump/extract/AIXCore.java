package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.BigEnd;
import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.frame.LoadMap;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.SDFFDump;
import com.ibm.jvm.dump.sdff.WordLength;
import com.ibm.jvm.dump.sdffArchive.SdffArchiveOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Reading a core file
 */
public class AIXCore{

	/**
	 * Header object containing the file header and header information
	 */
	AIXCoreHeader header;

	/**
	 * Reader object to read the file an array of bytes at a time
	 */
	DvFileReader reader;

	/**
	 * Shadow AIX process object
	 */
	AIXProcess process;

	/**
	 * AIXMemoryMap object containing segment information
	 * @see com.ibm.jvm.dump.extract.AIXMemoryMap
	 */
	AIXMemoryMap memoryMap=new AIXMemoryMap();

	/**
	 * List containing AIXLdInfo objects describing shared libraries
	 */
	ArrayList ldInfoList;

	/**
	 * Array map of shared libraries that are loaded in the core file
	 */
	LoadMap maps[];

	static final byte HPIRAS_EYECATCHER[] = "HPIRAS".getBytes();
	static final byte JVMRAS_EYECATCHER[] = "JVMRAS".getBytes();
	static final byte JITRAS_EYECATCHER[] = "JITRAS".getBytes();
	static final int RAS_MINOR_VERSION = 1;
	static final int RAS_MAJOR_VERSION = 1;
	/**
	 * The major version sits in the upper 16 bits and the minor in the lower 16; with both at 1
	 * this gives 0x00010001 = 65537.
	 */
	static final int RAS_VERSION = (RAS_MAJOR_VERSION << 16) | (RAS_MINOR_VERSION);

	static final int JVM_MINOR_VERSION = 1;
	static final int JVM_MAJOR_VERSION = 1;
	static final int JVM_VERSION = (JVM_MAJOR_VERSION << 16) | (JVM_MINOR_VERSION);

	static final int S64BIT = 0x00000001;

	static final int NGPRS = 32; // num of general purpose regs
	static final int NFPRS = 32; // num of floating point regs
	static final int RLIM_NLIMITS = 8;   // num of getrlimit entries defined
	//  (see <sys/resource.h>)
	static final int NSIG = 64; // num of signals
	static final int NSIG64 = 256; // num of signals, 64 bit
	static final int MAXCOMLEN = 32;

// **********************************************************************

	public AIXCore(RandomAccessFile f) throws IOException{
		/* check the core file magic */
		f.seek(4);
		// Every bit of the mask must be set in the word at offset 4, otherwise the file is
		// rejected.
		if ((f.readInt() & 0xfeeddb0) != 0xfeeddb0){
			throw new IllegalArgumentException("The input file is not a valid AIX Core file");
		}
		/* 32 bit or 64 bit */
		WordLength wordSize;
		f.seek(1276); // offset of flag field in c_u struct in core
		// Only the S64BIT bit of this flag is tested. It fixes the word and address
		// size for every later read.
		if ((f.readInt() & S64BIT) != 0) {
			DvUtils.trace("64 bits", 2, false);
			wordSize = new WordLength(64);
		}else{
			DvUtils.trace("32 bits", 2, false);
			wordSize = new WordLength(32);
		}

		/* set up a reader so we can read from the core file */
		f.seek(0L);
		DvUtils.trace("Big end",2, false);
		BigEnd bigEnd = new BigEnd();
		reader = new DvFileReader(f, bigEnd, wordSize,  4);
	}
// **********************************************************************
	/**
	 * Returns the reader created by the constructor
	 * @param f unused parameter
	 * @return	The DvFileReader object set up in the AIXCore constructor
	 * @throws IOException
	 */
	public DvFileReader getFileReader(RandomAccessFile f) throws IOException{
		return reader;
	}
// **********************************************************************
// * Initialisation                                                     *
// **********************************************************************

	/**
	 * Instantiates an AIXCoreHeader object
	 */
	public void readHeader(){
		DvUtils.trace("Create AIX Core Header",2, false);
		header = new AIXCoreHeader(this);
	}

// **********************************************************************

	public AIXMemoryMap getMemoryMap(){
		return memoryMap;
	}

// **********************************************************************
// * Memory map                                                         *
// **********************************************************************

	/**
	 * Adds the core file's segments to the AIXMemoryMap object
	 */
	private void readSegments(){
		DvUtils.trace("readSegments", 2, false);

		/* stack, data and vmm */
		try {
			// Each segment group has its own try block. A read error drops only that group and
			// extraction continues.
			memoryMap.addSegment(reader, header.c_stacksize, header.c_stackorg, header.c_stack, "Stack");
			/* stack is only 1 segment */
		} catch (IOException e) {
			System.err.println("JVMRAS052: Read error " + e + " on accessing stack segment data" +
					"Continuing to extract, but the resultant extract " +
			"file may be inadequate for problem determination");
		}
		try {
			memoryMap.addSegment(reader, header.c_datasize, header.c_dataorg, header.c_data, "User data");
			/* data is only 1 segment */
		} catch (IOException e) {
			System.err.println("JVMRAS053: Read error " + e + " on accessing user segment data" +
					"Continuing to extract, but the resultant extract " +
			"file may be inadequate for problem determination");
		}

		long origin;
		long size; 	// bytes
		long offset; // offset in core
		try {
			reader.setPos(header.c_vmm);
			// Each vmm region entry is three longs (origin, size, core offset), read in that
			// order.
			for (int a = 0; a < header.c_vmregions; a++){
				origin = reader.readLong();
				size = reader.readLong();
				offset = reader.readLong();
				memoryMap.addSegment(reader, size, origin, offset, "Anonymously mapped area");
			}
		} catch (IOException e) {
			System.err.println("JVMRAS054: Read error " + e + " on accessing anonymously mapped area data" +
					"Continuing to extract, but the resultant extract " +
			"file may be inadequate for problem determination");
		}
		/* shared memory etc */
		try {
			long flags;
			reader.setPos(header.c_segregion);
			// Each segment entry is three longs followed by two words. The second word is read
			// only to advance to the next entry.
			for (int b = 0; b < header.c_segs; b++){
				origin = reader.readLong();
				size = reader.readLong();
				offset = reader.readLong();
				flags = reader.readWord();
				reader.readWord(); // skip pointer
				// The flag bits become the descriptive name stored with the segment.
				StringBuffer flagsString = new StringBuffer();
				if ((flags & 0x0) != 0)    {
					flagsString.append("SEG_AVAIL");
				}
				if ((flags & 0x01) != 0)   {
					flagsString.append("SEG_SHARED");
				}
				if ((flags & 0x02) != 0)   {
					flagsString.append("SEG_MAPPED");
				}
				if ((flags & 0x04) != 0)   {
					flagsString.append("SEG_MRDWR");
				}
				if ((flags & 0x08) != 0)   {
					flagsString.append("SEG_DEFER");
				}
				if ((flags & 0x10) != 0)   {
					flagsString.append("SEG_MMAP");
				}
				if ((flags & 0x20) != 0)   {
					flagsString.append("SEG_WORKING");
				}
				if ((flags & 0x40) != 0)   {
					flagsString.append("SEG_RMMAP");
				}
				if ((flags & 0x80) != 0)   {
					flagsString.append("SEG_OTHER");
				}
				if ((flags & 0x100) != 0)  {
					flagsString.append("SEG_EXTSHM");
				}
				if ((flags & 0x200) != 0)  {
					flagsString.append("SEG_TEXT ");
				}

				memoryMap.addSegment(reader, size, origin, offset, flagsString.toString());
			}
		} catch (IOException e) {
			System.err.println("JVMRAS055: Read error " + e + " on accessing segment data" +
					"Continuing to extract, but the resultant extract " +
			"file may be inadequate for problem determination");
		}
	}
// **********************************************************************
// * Read whole core file to get all the data not just extract data     *
// **********************************************************************

	/**
	 * Reads the core file and populates data structures
	 */
	public void readCoreFile(){
		/* read the core header */
		readHeader();
		// The header must be read first, because every later step reads offsets and counts from
		// it.
		header.dump();

		/* read the segment data */
		readSegments();
		// Segments must be mapped before the RAS lookups below, which resolve addresses through
		// memoryMap. populateLdInfoData also adds each library's data segment.
		memoryMap.dump();

		/* read the loader data */
		ldInfoList = new ArrayList();
		if (header.c_loader != 0){
			try {
				populateLdInfoData(ldInfoList);
			} catch (IOException e) {
				System.err.println("JVMRAS056: Read error " + e + " on accessing library data" +
						"Continuing to extract, but the resultant extract " +
				"file may be inadequate for problem determination");
			}
		}
		AIXLdInfo ldInfo;
		Iterator i=ldInfoList.iterator(); // each dll in turn
		while(i.hasNext()){
			ldInfo=(AIXLdInfo)i.next();
			ldInfo.dump();
		}

		/* hpiRas structure */
		long hpiRas = -1;
		AIXLdInfo libhpi = null;
		try {
			libhpi = findLibrary("libhpi.a");
		} catch (IOException e) {
			System.err.println("JVMRAS057: Error " + e + " - cannot find libhpi.a data in the core file");
		}
		try {
			hpiRas = findRasStructure(HPIRAS_EYECATCHER, libhpi);
			DvUtils.trace("HPIRAS at 0x" + Long.toHexString(hpiRas), 2, false);
		} catch (IOException e) {
			System.err.println("JVMRAS058: Error " + e + " on searching libhpi.a data for the RAS structure");
		}

		/* hpi module */
		AIXHPIModule hpiData = null;
		// -1 is the not-found sentinel from findRasStructure. The HPI module is still built, using
		// the reader and library maps instead of a located segment.
		if (hpiRas == -1) {
			System.err.println("JVMRAS062: The HPIRAS structure cannot be located\nThe extracted file will not be useful for JVM-specific analysis");
			hpiData = new AIXHPIModule(reader, maps);
		}else{
			hpiData = new AIXHPIModule(
					memoryMap.getSegmentContaining(hpiRas),	/* may be null */
					memoryMap.getOffset(hpiRas),
					maps);
		}

		/* jvmRas structure */
		long jvmRas = -1;
		AIXLdInfo libjvm = null;
		try {
			libjvm = findLibrary("libjvm.a");
		} catch (IOException e) {
			System.err.println("JVMRAS059: Error " + e + " cannot find libjvm.a data in the core file");
		}
		try {
			jvmRas = findRasStructure(JVMRAS_EYECATCHER, libjvm);
			DvUtils.trace("JVMRAS at 0x" + Long.toHexString(jvmRas), 2, false);
		} catch (IOException e) {
			System.err.println("JVMRAS060: Error " + e + " on searching libjvm.a data for the RAS structure");
		}

		/* jvm module */
		AIXJVMModule jvmData = null;
		if (jvmRas == -1) {
			System.err.println("JVMRAS063: The JVMRAS structure cannot be located\n" +
			"The extracted file will not be useful for JVM-specific analysis");
		}else{
			// getSegmentContaining may return null when no mapped segment holds the address.
			jvmData = new AIXJVMModule(
					memoryMap.getSegmentContaining(jvmRas),	/* may be null */
					memoryMap.getOffset(jvmRas),
					jvmRas - 24);
		}

		/* build the process data */
		process=new AIXProcess(header.threadList, ldInfoList);
		process.pid = header.c_u.pi_pid;
		process.signalNumber = header.c_signo;
		// This requires at least one loader entry. The first entry in the loader chain is taken as
		// the executable.
		AIXLdInfo l = (AIXLdInfo)ldInfoList.get(0); // first on list is the executable
		process.command = l.filename();
		process.commandLine = process.command; // NYI wrong
		// we now have to fill in the bits to "fake" up a process
		/* set the locales and java home keywords */
		try {
			AIXLdInfo libjava = findLibrary("libjava.a");
			// The executable's library file is taken to be in the same directory as libjava.a.
			l.library = new File(libjava.directory() + "/" + l.filename());
			process.executable = l.name();
			process.environment = new AIXEnvData(libjava.directory());
		} catch (IOException e) {
			System.err.println("JVMRAS061: Error " + e + " on searching for libjava.a data\n" +
					"continuing, but some data will not be available for analysis");
		}

		process.hpiData = hpiData;
		process.jvmData = jvmData;
	}
// **********************************************************************
// *                                                                    *
// **********************************************************************


	/**
	 * Populates an ArrayList with AIXLdInfo objects
	 * @param ldInfos The array list to which the dump data will be added
	 * @throws IOException
	 * @throws RuntimeException
	 */
	void populateLdInfoData(List ldInfos) throws IOException{
		long nextPos;
		long curPos;
		reader.setPos(header.c_loader);
		AIXLdInfo l;
		do{
			curPos = reader.getPos();
			l = new AIXLdInfo(reader);
			ldInfos.add(l);

			memoryMap.addSegment(reader, l.datasize, l.dataorg, l.core_offset, "SEG_LIBDATA");

			// next is a byte offset relative to the start of the current entry, not an absolute
			// position. Zero ends the chain.
			if (l.next != 0L){
				nextPos = curPos + l.next;
				reader.setPos(nextPos);
			}
		}while(l.next != 0L);

		// The maps are built only after the chain is complete, one per entry in list order, so
		// maps[i] matches ldInfos index i.
		maps = new LoadMap[ldInfos.size()];
		int i = 0;
		for (Iterator m=ldInfos.iterator(); m.hasNext(); ) {
			l = (AIXLdInfo)m.next();
			maps[i++] = new LoadMap( l.name(), l.textorg, l.textsize );
		}
	}
	/**
	 * Returns an SDFFDump object representing the core file header and header information
	 * @return	An SDFF dump of the core file header
	 */
	public SDFFDump getHeader(){
		return header;
	}
// **********************************************************************
	/**
	 * Returns an DvFileReader object to read the core file
	 * @return	The file reader
	 */
	public DvFileReader getReader(){
		return reader;
	}
// **********************************************************************
	/**
	 * Returns the shadow AIX process object
	 * @return	The shadow process
	 */
	public AIXProcess getProcess(){
		return process;
	}
// **********************************************************************
// * Data reading                                                       *
// **********************************************************************

	/**
	 * Repositions the file pointer
	 * @param address The absolute address to jump to
	 * @throws IOException
	 */
	void goTo(long address) throws IOException{
		reader.setPos(addressToOffset(address));
	}
// **********************************************************************
	/**
	 * Jumps a given number of bytes forward.  JUST AN ALIAS FOR SETPOS()
	 * @param n The number of bytes to skip
	 * @throws IOException
	 */
	void skipBytes(long n) throws IOException{
		// Moves relative to the current reader position. A negative n moves backwards.
		reader.setPos(reader.getPos() + n);
	}
// **********************************************************************
	/**
	 * Goes to a specified absolute address, reads 8 bytes and returns them as a long
	 * @param address The absolute address to move to
	 * @return	the 8 bytes read as a long value
	 * @throws IOException
	 */
	long readLongAt(long address) throws IOException{
		goTo(address);
		return reader.readLong();
	}
// **********************************************************************
	/**
	 * Goes to a specified absolute address, reads a word and returns it
	 * @param address The absolute address to move to
	 * @return	the word read
	 * @throws IOException
	 */
	long readWordAt(long address) throws IOException{
		goTo(address);
		return reader.readWord();
	}
// **********************************************************************
	/**
	 * Goes to a specified absolute address, reads 4 or 8 (WordLength = 32 or 64) bytes and returns them as an address
	 * @param address The absolute address to move to
	 * @return	the address read
	 * @throws IOException
	 */
	long readAddressAt(long address) throws IOException{
		goTo(address);
		return reader.readAddress();
	}
// **********************************************************************
	/**
	 * Converts a core file address to a core file offset.
	 * @param addr
	 * @return	0 - the address is out of range & it can't be converted
	 */
	private long addressToOffset(long addr){
		// Only addresses in the user data segment [c_dataorg, c_dataend) are translated. With
		// c_dataorg 0x20000000 and c_data 0x1000, address 0x20000010 gives offset 0x1010.
		if (addr >= header.c_dataorg && addr < header.c_dataend){
			return header.c_data + (addr - header.c_dataorg);
		}
		// For any other address goTo ends up at the start of the core file.
		return 0L;
	}
// **********************************************************************
// * Library Data search                                                *
// **********************************************************************

	/**
	 * Returns an AIXLdInfo object for a specified library file
	 * @param libName The file name of the specified library
	 * @return	The ldInfo object belonging to the library, or an exception if it's not found
	 * @throws IOException
	 */
	AIXLdInfo findLibrary(String libName) throws IOException{
		AIXLdInfo l;
		Iterator i=ldInfoList.iterator(); // each dll in turn
		while(i.hasNext()){
			l=(AIXLdInfo)i.next();
			// The match is case-insensitive on the file name only, and the first match in loader
			// order wins.
			if (l.filename().equalsIgnoreCase(libName)){
				return l;
			}
		}
		throw new IOException("Can't find " + libName);
	}
// **********************************************************************
	/**
	 * Searches a library's data area in the core for an eyecatcher followed by the trailer pattern
	 * @param eyecatcher	the eyecatcher bytes to look for
	 * @param l		the library whose data area is searched
	 * @return		the address of the RAS structure, or -1 if not found
	 * @throws IOException
	 */
	long findRasStructure(byte eyecatcher[], AIXLdInfo l) throws IOException{
		int state;
		byte b[] = new byte[512];
		long startAddr;
		long endPos;
		long bSize;
		int offset;
		byte trailer[] = {(byte)0xAA, (byte)0x55, (byte)0xAA, (byte)0x55,
				(byte)0xAA, (byte)0x55, (byte)0xAA, (byte)0x55};
		// A library missing from the loader list has no data area to search.
		if (l == null) return -1;
		// The scan reads the library's data area from the core file in 512-byte blocks.
		reader.setPos(l.core_offset);

		DvUtils.trace("Looking for " + new String(eyecatcher) + " " +
				"Starting from 0x" + Long.toHexString(l.dataorg)
				+ " for 0x" + Long.toHexString(l.datasize) + " bytes"
				+ " at offset 0x " + Long.toHexString(reader.getPos()) + " in core", 2, false);
		startAddr = l.dataorg;
		// endPos is a core file position compared against reader positions. startAddr tracks the
		// virtual address of the current buffer's start.
		endPos = reader.getPos() + l.datasize;
		state = 0;
		offset = 0;
		bSize = b.length;
		reader.read(b);
		// scan the buffer in 8 byte steps: first the eyecatcher, then the trailer straight after it
		while (true){
			// state survives a buffer refill, so an eyecatcher in the last slot of one block can
			// still pair with a trailer at offset 0 of the next.
			if (offset >= bSize) {
				if (reader.getPos() >= endPos) {
					return -1;
				}else{
					reader.read(b);
					// After a refill, startAddr must advance by one block so that startAddr +
					// offset stays the address of the current slot.
					startAddr += b.length;
					offset = 0;
				}
			}
			switch (state) {
			case 0:
				// Only the first eyecatcher.length bytes of an 8-byte slot are compared, and only
				// at 8-byte steps from the start of the data area.
				if (byteArrayEqual(b, offset, eyecatcher, 0, eyecatcher.length)) {
					state = 1;
				}
				break;
			case 1:
				if (byteArrayEqual(b, offset, trailer, 0, trailer.length)) {
					// The result is 16 bytes past the trailer's start. For a block starting at
					// 0x2000 with the trailer at offset 0x48, this returns 0x2058.
					return (startAddr + offset + trailer.length + 8);
				}else{
					// A non-trailer slot after an eyecatcher restarts the search. That slot is not
					// retested as an eyecatcher.
					state = 0;
				}
				break;
			}
			offset+=8;
		}
	}
// **********************************************************************
	/**
	 * Compares a range of two byte arrays
	 * @param b1		the first array
	 * @param offset1	start in the first array
	 * @param b2		the second array
	 * @param offset2	start in the second array
	 * @param length	number of bytes to compare
	 * @return	true if the ranges are equal, false otherwise
	 */
	boolean byteArrayEqual(byte b1[], int offset1, byte b2[], int offset2, int length){
		// There is no bounds check; callers must ensure both ranges fit within their arrays.
		for (int i = 0; i < length; i++){
			if (b1[offset1 + i] != b2[offset2 + i]) {
				return false;
			}
		}
		return true;
	}

// **********************************************************************
// * Library management                                                  *
// **********************************************************************
	/**
	 * Iterates over the list of shared libraries, and writes each library (files defined by name) out to a stream
	 * @param ar The output stream to write the libraries to
	 * @throws IOException
	 */
	public void dumpLibs(SdffArchiveOutputStream ar) throws IOException{
		AIXLdInfo l;
		Iterator i=ldInfoList.iterator(); // each dll in turn

		HashSet names = new HashSet(ldInfoList.size());
		while(i.hasNext()){
			l=(AIXLdInfo)i.next();
			// Paths are recorded even when the file is missing or unreadable, so each pathname is
			// archived or warned about only once.
			if (!names.contains(l.pathname())) {
				File f = new File(l.pathname());
				if (!f.exists()) {
					System.err.println("JVMRAS026: *Warning* library/executable " + l.pathname() + " does not exist - skipping it");  // local error message
				} else if (!f.canRead()) {
					System.err.println("JVMRAS027: *Warning* library/executable " + l.pathname() + " cannot be read - skipping it");  // local error message
				} else {
					// The archived file is l.library, while the existence and readability checks
					// use l.pathname().
					ar.putFile(l.library, "Library");
				}
				names.add(l.pathname());
			}
		}
	}

}
// **********************************************************************
