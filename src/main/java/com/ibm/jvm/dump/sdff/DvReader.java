package com.ibm.jvm.dump.sdff;

/**
 * The type of reader a memory segment keeps; DvFileReader is the one that reads a dump file.
 */
public abstract class DvReader {
}
