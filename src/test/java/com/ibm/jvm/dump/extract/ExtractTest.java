/*
 * Builds synthetic core files with CoreBuilder in a temporary folder and runs Extract on them with
 * stderr captured. It then checks the results by parsing the written core.hdr and listing
 * core.zip. The ByteBuffer helpers read the header as top-level sections, each an 8-byte length
 * followed by an 8-byte id and padded to 8 bytes, with strings stored as an 8-byte length and
 * padded bytes. Error cases are checked by looking for JVMRAS message codes in the captured text.
 * Whether core.zip exists or what it holds shows whether archiving went ahead.
 */
package com.ibm.jvm.dump.extract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExtractTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Extracts the core, the executable named "java", to core.hdr and core.zip; returns stderr and
	 * the message of any exception.
	 */
	static String extract(File core, int format, boolean dumpLibs) {
		// The old stream is kept so the finally block can restore it; without that, later tests
		// would print into this discarded buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			new Extract(0, "java", core.getPath(), core.getPath(), false, format, dumpLibs);
		} catch (RuntimeException e) {
			// Runtime failures are folded into the captured text, so a thrown message such as
			// "Unsupported format" is matched the same way as printed codes.
			System.err.print(e.getMessage());
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}

	static ByteBuffer header(File core) throws IOException {
		return ByteBuffer.wrap(Files.readAllBytes(new File(core.getPath() + ".hdr").toPath()));
	}

	static String id(ByteBuffer h, int pos) {
		return new String(h.array(), pos, 8);
	}

	/** The ids of the top-level sections, each skipped by its length. */
	static List<String> sections(ByteBuffer h) {
		List<String> ids = new ArrayList<>();
		// Each step adds the section's length to its start and rounds up to 8, e.g. a section at 0
		// with length 0x2c gives (0 + 0x2c + 7) & ~7 = 0x30.
		for (int pos = 0; pos < h.limit(); pos = (int)((pos + h.getLong(pos) + 7) & ~7)) {
			ids.add(id(h, pos + 8));
		}
		return ids;
	}

	static int find(ByteBuffer h, String id, int from) {
		// Only 8-aligned positions from `from` are compared, so a match can also come from data
		// bytes inside a section; -1 means no match up to the limit.
		for (int pos = from; pos + 8 <= h.limit(); pos += 8) {
			if (id(h, pos).equals(id)) {
				return pos;
			}
		}
		return -1;
	}

	/** The position of the id of the THREAD section of tid. */
	static int thread(ByteBuffer h, long tid) {
		int pos = find(h, "THREAD  ", 0);
		// The word after the THREAD id holds the thread id, and the search resumes 8 bytes past
		// the last hit.
		while (h.getLong(pos + 8) != tid) {
			pos = find(h, "THREAD  ", pos + 8);
		}
		return pos;
	}

	static String string(ByteBuffer h) {
		// This reads at the buffer's own position and advances it, so consecutive calls walk a
		// packed list, e.g. "run" at p has length 3 and leaves the position at p + 16.
		byte[] s = new byte[(int)h.getLong()];
		h.get(s);
		h.position((h.position() + 7) & ~7);
		return new String(s);
	}

	static long register(ByteBuffer h, int section, String name) {
		// The register count is at section + 8, and 16-byte entries start at section + 24, each an
		// 8-byte name followed by its value.
		for (int i = 0, pos = section + 24; i < h.getLong(section + 8); i++, pos += 16) {
			if (id(h, pos).equals(name)) {
				return h.getLong(pos + 8);
			}
		}
		throw new AssertionError("no register " + name);
	}

	static List<String> entries(File core) throws IOException {
		try (ZipFile zip = new ZipFile(core.getPath() + ".zip")) {
			return zip.stream().map(ZipEntry::getName).collect(Collectors.toList());
		}
	}

	List<String> files(File dir, String... names) {
		List<String> paths = new ArrayList<>();
		for (String name : names) {
			paths.add(new File(dir, name).getPath());
		}
		return paths;
	}

	void checkExtract(CoreBuilder b) throws IOException {
		File dir = tmp.newFolder();
		File core = b.write(dir);
		String err = extract(core, 1, true);
		// JVMRAS030 is removed because a good run may print it; any other JVMRAS code fails the
		// test with the whole stderr as the message.
		assertFalse(err, err.replace("JVMRAS030", "").contains("JVMRAS"));
		ByteBuffer h = header(core);
		assertEquals(Arrays.asList("DUMP    ", "RAS     ", "ENVDATA ", "PRTH    ", "MEMMAP  "), sections(h));
		assertEquals(b.w * 8, h.getLong(16));
		assertEquals(b.jvm, h.getLong(find(h, "RAS     ", 0) + 8));
		int process = find(h, "PROCESS ", 0);
		// The PROCESS section carries 4242 at +8, 4 at +16 and the signal name as an 8-byte id at
		// +40.
		assertEquals(4242, h.getLong(process + 8));
		assertEquals(4, h.getLong(process + 16));
		assertEquals("SIGSEGV ", id(h, process + 40));

		int a = thread(h, 0x201);
		// Threads 0x203 and 0x100 have no record in the builder, so their word at +40 is 0.
		assertEquals(b.recordA + 4 * b.w, h.getLong(a + 40));
		assertEquals(b.recordB + 4 * b.w, h.getLong(thread(h, 0x202) + 40));
		assertEquals(0, h.getLong(thread(h, 0x203) + 40));
		assertEquals(0, h.getLong(thread(h, 0x100) + 40));
		// At +72 comes a frame count, then one class and method string pair per frame, then a -1
		// terminator, then the NSTACK section's length word.
		h.position(a + 72);
		assertEquals(2, h.getLong());
		assertEquals(Arrays.asList("java/lang/Thread", "run", "Main", "main"),
				Arrays.asList(string(h), string(h), string(h), string(h)));
		assertEquals(-1, h.getLong());
		assertEquals("NSTACK  ", id(h, h.position() + 8));
		// This skips NSTACK's length and id. Each native frame is pc, sp, offset into the library
		// text and library path; e.g. the first frame's offset 0x10 equals its pc minus text[1].
		h.position(h.position() + 16);
		assertEquals(2, h.getLong());
		List<String> libs = files(dir, "libhpi.a", "libjvm.a");
		assertEquals(Arrays.asList(b.text[1] + 0x10, b.stack + 0x100, 0x10L, libs.get(0)),
				Arrays.asList(h.getLong(), h.getLong(), h.getLong(), string(h)));
		assertEquals(Arrays.asList(b.text[2] + 0x40, b.stack + 0x180, 0x40L, libs.get(1)),
				Arrays.asList(h.getLong(), h.getLong(), h.getLong(), string(h)));
		// The search starts at thread a, so the first REGISTER found belongs to that thread.
		int registers = find(h, "REGISTER", a);
		assertEquals(b.text[2] + 0x20, register(h, registers, "lr      "));
		assertEquals(b.stack + 0x100, register(h, registers, "gpr1    "));
		// the back chain of 0x202 is not above its sp: one frame
		assertEquals(1, h.getLong(find(h, "NSTACK  ", thread(h, 0x202)) + 8));

		int memmap = find(h, "MEMMAP  ", 0);
		// The length word just before the MEMMAP id is 24 + 8 * 64 + 8 = 544.
		assertEquals(24 + 8 * 64 + 8, h.getLong(memmap - 8));
		assertEquals(Arrays.asList(b.stack, 0x1000L, 0x5000L),
				Arrays.asList(h.getLong(memmap + 32), h.getLong(memmap + 40), h.getLong(memmap + 48)));

		// Archive order is the header, the core, then CoreBuilder.LIBS in the order given, all as
		// paths inside dir.
		List<String> expected = new ArrayList<>(Arrays.asList(core.getPath() + ".hdr", core.getPath()));
		expected.addAll(files(dir, CoreBuilder.LIBS));
		assertEquals(expected, entries(core));
	}

	@Test
	public void extracts32BitCore() throws IOException {
		checkExtract(new CoreBuilder(false));
	}

	@Test
	public void extracts64BitCore() throws IOException {
		checkExtract(new CoreBuilder(true));
	}

	@Test
	public void reads32BitUserArea() throws IOException {
		File core = new CoreBuilder(false).write(tmp.newFolder());
		try (RandomAccessFile f = new RandomAccessFile(core, "rw")) {
			// 216 + 792 + 360 = 1368; the two 8-byte values written there must come back as
			// pi_ru_idrss and pi_ru_isrss from the 32-bit user area.
			f.seek(216 + 792 + 360); // pi_ru_idrss, then pi_ru_isrss
			f.writeLong(7);
			f.writeLong(9);
			AIXCore c = new AIXCore(f);
			c.readHeader();
			AIXUserx u = ((AIXCoreHeader)c.getHeader()).c_u;
			assertEquals(Arrays.asList(7L, 9L), Arrays.asList(u.pi_ru_idrss, u.pi_ru_isrss));
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsFileThatIsNotACore() throws IOException {
		File file = tmp.newFile();
		// 2048 zero bytes are enough data for the constructor to examine but are not a core, so it
		// must throw.
		Files.write(file.toPath(), new byte[2048]);
		new AIXCore(new RandomAccessFile(file, "r"));
	}

	@Test
	public void checksCoreFlags() throws IOException {
		CoreBuilder b = new CoreBuilder(false);
		b.flag = 0x82; // CORE_VERSION_1 and CORE_TRUNC only
		File core = b.write(tmp.newFolder());
		String err = extract(core, 1, true);
		// Every listed code must appear, and the archive is still written despite the missing
		// flags.
		for (String code : new String[] {"040", "042", "043", "044", "045", "047"}) {
			assertTrue(code, err.contains("JVMRAS" + code));
		}
		assertTrue(new File(core.getPath() + ".zip").exists());

		b = new CoreBuilder(false);
		b.flag = 0x75; // all but CORE_VERSION_1: pre AIX 4.3
		core = b.write(tmp.newFolder());
		err = extract(core, 1, true);
		assertTrue(err, err.contains("JVMRAS041") && err.contains("JVMRAS046"));
		// Unlike the first case, this flag set stops extraction before any zip is written.
		assertFalse(new File(core.getPath() + ".zip").exists());
	}

	@Test
	public void archivesCoreWithoutRasBlocks() throws IOException {
		CoreBuilder b = new CoreBuilder(false);
		b.ras = false;
		File core = b.write(tmp.newFolder());
		String err = extract(core, 1, true);
		// Without RAS blocks, the thread word at +40 and the Java frame count at +72 are both 0,
		// yet the archive still gets six entries.
		assertTrue(err, err.contains("JVMRAS062") && err.contains("JVMRAS063") && err.contains("JVMRAS004"));
		ByteBuffer h = header(core);
		assertEquals(0, h.getLong(thread(h, 0x201) + 40));
		assertEquals(0, h.getLong(thread(h, 0x201) + 72));
		assertEquals(6, entries(core).size());
	}

	@Test
	public void archivesCoreLackingALibrary() throws IOException {
		// Each case gives the library to leave out and two codes that must appear; for libjava.a
		// the same code is checked twice.
		String[][] cases = {{"libhpi.a", "JVMRAS057", "JVMRAS062"}, {"libjvm.a", "JVMRAS059", "JVMRAS063"},
				{"libjava.a", "JVMRAS061", "JVMRAS061"}};
		for (String[] c : cases) {
			CoreBuilder b = new CoreBuilder(false);
			b.without.add(c[0]);
			File core = b.write(tmp.newFolder());
			String err = extract(core, 1, true);
			assertTrue(err, err.contains(c[1]) && err.contains(c[2]));
			ByteBuffer h = header(core);
			// ENVDATA is missing only when libjava.a is left out, and the thread record word is 0
			// only when libhpi.a is left out.
			assertEquals(c[0], !c[0].equals("libjava.a"), sections(h).contains("ENVDATA "));
			assertEquals(c[0], c[0].equals("libhpi.a") ? 0 : b.recordA + 16, h.getLong(thread(h, 0x201) + 40));
			assertEquals(5, entries(core).size());
		}
	}

	@Test
	public void archiveOptionsAndErrors() throws IOException {
		File dir = tmp.newFolder();
		File core = new CoreBuilder(false).write(dir);
		// The library is deleted from disk after the core was written, so extraction reports
		// JVMRAS026 and the archive skips it.
		new File(dir, "libjvm.a").delete();
		assertTrue(extract(core, 1, true).contains("JVMRAS026"));
		assertEquals(files(dir, "core.hdr", "core", "java", "libhpi.a", "libjava.a"), entries(core));
		// The zip is rewritten on each run; with dumpLibs false it holds only the header and the
		// core.
		extract(core, 1, false);
		assertEquals(files(dir, "core.hdr", "core"), entries(core));
		assertTrue(extract(core, 2, true).contains("Unsupported format"));
		// A path to a core that does not exist gives JVMRAS006 instead of an exception escaping.
		assertTrue(extract(new File(dir, "none"), 1, true).contains("JVMRAS006"));
	}
}
