/*
 * Checks DvFileReader over a 16-byte big-endian file with 32-bit words, where a mapper turns
 * addresses 0x1000 to 0x100f into file offsets. It covers plain word reads, string pointers,
 * unmapped addresses, and a read past the end that must throw EOFException.
 */
package com.ibm.jvm.dump.sdff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.jvm.dump.format.BigEnd;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DvFileReaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(expected = EOFException.class)
	public void readsValuesStringsAndAddresses() throws IOException {
		File file = tmp.newFile();
		// The bytes are: word 0xffffffff at 0, pointer 0x100c at 4, a zero pointer at 8, and "ab"
		// with a terminating zero at 12.
		byte[] bytes = {-1, -1, -1, -1, 0, 0, 0x10, 0x0c, 0, 0, 0, 0, 'a', 'b', 0, 0};
		Files.write(file.toPath(), bytes);
		DvFileReader reader = new DvFileReader(new RandomAccessFile(file, "r"), new BigEnd(), new WordLength(32), 4);
		// addresses 0x1000 to 0x1010 lie at offsets 0 to 0x10
		reader.setMapper(address -> {
			if (address < 0x1000 || address >= 0x1010) {
				throw new RuntimeException("unmapped");
			}
			return address - 0x1000;
		});
		// readWord returns the 32-bit word unsigned, while readAddressOffset on the same bytes
		// gives -1.
		assertEquals(0xffffffffL, reader.readWord());
		reader.setPos(0);
		assertEquals(-1, reader.readAddressOffset());
		// The pointer at offset 4 maps 0x100c to offset 12 for the string, yet the position ends
		// at 8, just past the pointer.
		assertEquals("ab", reader.readStringPtr());
		assertEquals(8, reader.getPos());
		assertNull(reader.readStringPtr());
		// The mapper throws for 0x2000, and the reader then sits at position 0 without the
		// exception reaching the test.
		reader.setAddress(0x2000);
		assertEquals(0, reader.getPos());
		reader.setAddress(0x100c);
		// 0x100c maps to offset 12, so 8 bytes would run 4 past the 16-byte end, which is the
		// EOFException the test expects.
		reader.read(new byte[8]);
	}
}
