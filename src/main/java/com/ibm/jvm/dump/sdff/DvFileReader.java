package com.ibm.jvm.dump.sdff;

import com.ibm.jvm.dump.format.BigEnd;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a dump file from the file's current position. Byte, half, word and address values are
 * unsigned; readLong and readAddressOffset are signed. An address of the dumped process is turned
 * into a file position by the mapper.
 */
public class DvFileReader extends DvReader {
	RandomAccessFile file;
	Mapper mapper;
	int wordSize;
	/**
	 * One scratch buffer is shared by all reads, so two threads must not read through one instance
	 * at once.
	 */
	byte[] buf = new byte[8];
	public WordLength wordLength;
	public BigEnd endType;

	public DvFileReader(RandomAccessFile f, BigEnd endType, WordLength wordLength, int wordSize) {
		this.file = f;
		this.endType = endType;
		this.wordLength = wordLength;
		this.wordSize = wordSize;
	}

	public void setMapper(Mapper mapper) {
		this.mapper = mapper;
	}

	/**
	 * Moves to the file offset of a dumped address, or to 0 when no segment holds the address.
	 */
	public void setAddress(long addr) throws IOException {
		// Any RuntimeException from the mapper sends the position to 0.
		long pos;
		try {
			pos = mapper.getOffset(addr);
		} catch (RuntimeException e) {
			pos = 0;
		}
		setPos(pos);
	}

	public long getPos() throws IOException {
		return file.getFilePointer();
	}

	public void setPos(long pos) throws IOException {
		file.seek(pos);
	}

	long readValue(int n) throws IOException {
		file.readFully(buf, 0, n);
		// Decodes the bytes through endType.
		return endType.toLong(buf, 0, n);
	}

	public long readByte() throws IOException {
		return readValue(1);
	}

	public long readHalf() throws IOException {
		return readValue(2);
	}

	/**
	 * Uses wordSize, which is set apart from wordLength.
	 */
	public long readWord() throws IOException {
		return readValue(wordSize);
	}

	public long readLong() throws IOException {
		return readValue(8);
	}

	public long readAddress() throws IOException {
		return readValue(wordLength.size);
	}

	/**
	 * An address-sized signed value.
	 */
	public long readAddressOffset() throws IOException {
		long value = readAddress();
		// With 4-byte addresses the int cast sign-extends: 0xfffffff0 becomes -16.
		return wordLength.size == 4 ? (int)value : value;
	}

	public void read(byte[] b) throws IOException {
		file.readFully(b);
	}

	public void read(byte[] b, int off, int len) throws IOException {
		file.readFully(b, off, len);
	}

	public byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[n];
		file.readFully(b);
		return b;
	}

	/**
	 * Reads the NUL-terminated string at the position and leaves the position after the NUL.
	 */
	public String readString() throws IOException {
		StringBuffer s = new StringBuffer();
		int c;
		// readUnsignedByte throws EOFException when the file ends before a NUL.
		while ((c = file.readUnsignedByte()) != 0) {
			s.append((char)c);
		}
		return s.toString();
	}

	/**
	 * Reads an address and returns the string it points to, or null for 0. The position is left
	 * just after the pointer.
	 */
	public String readStringPtr() throws IOException {
		long ptr = readAddress();
		if (ptr == 0) {
			return null;
		}
		// The position is saved and restored, so reading continues just after the pointer.
		long pos = getPos();
		setAddress(ptr);
		String s = readString();
		setPos(pos);
		return s;
	}
}
