/*
 * Turns a core file into an SDFF header file plus an archive holding that header, the original
 * dump and, on request, the process's libraries. The constructor does all the work. It opens the
 * core read-only and parses it with AIXCore, then fills in the JVM and HPI data for the process.
 * It writes the header, RAS, environment, address-space and memory-map sections into the Sdff,
 * closes it, and only then builds the archive. Only format 1 is handled. The static exeName is
 * overwritten by each extraction and read back through getExeName.
 */
package com.ibm.jvm.dump.extract;

import com.ibm.jvm.dump.format.DvUtils;
import com.ibm.jvm.dump.sdff.DvFileReader;
import com.ibm.jvm.dump.sdff.SDFFRas;
import com.ibm.jvm.dump.sdff.Sdff;
import com.ibm.jvm.dump.sdffArchive.SdffArchiveOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class Extract {
	static String exeName = "java";
	
    public Extract(int sysCoreType, String exeName, String baseName, String coreName,
        boolean verifyOnly)
    {
        // Defaults to format 1 with library dumping on.
        this(sysCoreType, exeName, baseName, coreName, verifyOnly, 1, true);
    }

    public Extract(int sysCoreType, String exeName, String baseName, String coreName,
        boolean verifyOnly, int format, boolean dumpLibs) {

        // Any format other than 1 reaches the default branch and throws before anything is opened.
        switch (format) {
            case 1 : {
                String headerName = null;
                RandomAccessFile    dump    = null;
                Sdff                sdff    = null;
                SdffArchiveOutputStream zip = null;

         		Extract.exeName = exeName;

                try {
                    AIXCore             core    = null;
                    DvFileReader        reader  = null;

                    if (sysCoreType > 0) {
                        // A positive sysCoreType only switches on verbose tracing; main passes 1
                        // for -verbose and 0 otherwise.
                        DvUtils.setVerbose(true);
                    }

                    dump = new RandomAccessFile(coreName, "r");
                    try {
                        // A core that AIXCore rejects with IllegalArgumentException ends the
                        // process with exit status 1 after the JVMRAS001 message.
                        core = new AIXCore(dump);
                    } catch (IllegalArgumentException e) {
                        System.err.println("JVMRAS001: the input file is incompatible with jextract - " + e.getMessage());
                        System.exit(1);
                    }
                    reader = core.getFileReader(dump);

                    if (format == 0) {
                        headerName = baseName;
                    } else {
                        // Within this branch the header is always base plus ".hdr", so base
                        // "core.1" gives "core.1.hdr".
                        headerName = baseName + ".hdr";
                    }
                    sdff = new Sdff(headerName);

                    // The core is parsed before its header, memory map and process are queried
                    // below.
                    core.readCoreFile();

                    core.getHeader().printSdff(sdff);
                    AIXMemoryMap mem = core.getMemoryMap();
                    // The memory map is attached to the reader before any address-based read from
                    // it further down.
                    reader.setMapper(mem);

                    AIXProcess process = core.getProcess();

                    // Missing JVM or HPI data is only reported; extraction carries on and writes
                    // whatever sections can still be produced.
                    if (process.jvmData == null || process.hpiData == null) {
                        System.err.println("JVMRAS004: Unable to find JVM data in the core file.  The core file may be truncated or it may be incompatible with jextract.\nJVMRAS004: We will attempt to produce an SDFF file, but it may be of little value");
                    }

                    if (process.jvmData != null) {
                        process.jvmData.populate();
                    }
                    if (process.hpiData != null) {
                        process.hpiData.populate();
                    }
                    // Runs after the JVM and HPI data have been populated, each only when present.
                    process.populate(null);

                    AIXProcessAddressSpace ap = new AIXProcessAddressSpace(process);

                    SDFFRas ras = new SDFFRas();

                    if (process.jvmData != null) {
                        ras.jvmRas = process.jvmData.jvmRas;

                        DvUtils.trace("JvmRas is 0x" + Long.toHexString(ras.jvmRas)
                                        + " typedefs address "
                                        + "0x" + Long.toHexString(ras.jvmRas + 24), 2, false);

                        // the typedefs address and length follow at offset 24 of the JvmRas block
                        reader.setAddress(ras.jvmRas + 24);
                        DvUtils.trace("jvmRas typedefs at 0x" + Long.toHexString(reader.getPos()),
                                        2, false);
                        ras.typedefs = reader.readAddress();
                        DvUtils.trace("typedefs address 0x" + Long.toHexString(ras.typedefs),
                                        2, false);
                        // The length is read as a full address-sized word and then narrowed to
                        // int.
                        ras.typedefsLen = (int) reader.readAddress();
                        DvUtils.trace("typedefs length 0x" + Long.toHexString(ras.typedefsLen), 2, false);
                    }

                    // Written even when no JVM data was found, in which case the typedef fields
                    // are left unset.
                    ras.printSdff(sdff);
                    if (process.environment != null) {
                        process.environment.printSdff(sdff);
                    }

                    ap.printSdff(sdff, mem);

                    mem.printSdff(sdff);

                    // The header is closed before the archive is built from its file.
                    sdff.close();

                    // The archive is named from base and takes the header file and the original
                    // core as its first two entries.
                    zip = new SdffArchiveOutputStream(baseName, new File(headerName), new File(coreName));
                    zip.putFile(new File(headerName), "SDFF Header");
                    zip.putFile(new File(coreName), "Original Dump");

					if (dumpLibs) {
						core.dumpLibs(zip);
					}

                    zip.close();

                } catch (IOException e) { 
                    // An IOException is reported and its stack trace printed, but not rethrown, so
                    // the constructor returns normally.
                    System.err.println("JVMRAS006: Extract failed : " + e);
                    e.printStackTrace();
                } finally {
                    // Closes the dump, and the header and archive when extraction stopped early.
                    try {
                        if (dump != null) dump.close();
                        if (sdff != null) sdff.close();
                        if (zip != null) zip.close();
                    } catch (IOException e) {
                    }
                }

                break;
            }

            default :
                throw new IllegalArgumentException("Unsupported format version" + format);
        }
    }
    
    /**
     * Extracts a core file: [-verbose] &lt;core file&gt; [&lt;base&gt;], the base defaulting to the core
     * file's path.
     */
    public static void main(String[] args) {
        // Example: "-verbose core.1" gives first = 1, core "core.1" and base "core.1"; "core.1
        // out" gives first = 0 and base "out".
        boolean verbose = args.length > 0 && args[0].equals("-verbose");
        int first = verbose ? 1 : 0;
        if (args.length <= first) {
            System.err.println("Usage: java -jar dump-extract.jar [-verbose] <core file> [<base>]");
            System.exit(1);
        }
        String core = args[first];
        String base = args.length > first + 1 ? args[first + 1] : core;
        // The core path is also passed as exeName, with verifyOnly false.
        new Extract(verbose ? 1 : 0, core, base, core, false);
    }

    static String getExeName() {
    	// Returns the value stored by the most recent extraction, or "java" if none has run.
    	return Extract.exeName;
    }
}
