package com.ibm.jvm.dump.sdffArchive;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The SDFF archive: a zip written to baseName + ".zip" holding the header, the dump and the
 * libraries.
 */
public class SdffArchiveOutputStream extends ZipOutputStream {

	public SdffArchiveOutputStream(String baseName, File header, File dump) throws IOException {
		super(new FileOutputStream(baseName + ".zip"));
	}

	/**
	 * Adds one entry named by the file's path, with the description as its comment.
	 */
	public void putFile(File f, String description) throws IOException {
		// The entry name is the path as given, so a relative path stays relative in the zip.
		ZipEntry entry = new ZipEntry(f.getPath());
		entry.setComment(description);
		putNextEntry(entry);
		FileInputStream in = new FileInputStream(f);
		try {
			// The input file is closed even when the copy fails. The entry is closed only after a
			// successful copy.
			in.transferTo(this);
		} finally {
			in.close();
		}
		closeEntry();
	}
}
