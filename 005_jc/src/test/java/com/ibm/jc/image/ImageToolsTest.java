package com.ibm.jc.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageToolsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Intel HEX record with its checksum: count, address, type, data. */
	static String record(int addr, int type, byte[] data, int from, int len) {
		StringBuilder sb = new StringBuilder(":");
		// Checksum: the low byte of minus the sum of count, both address bytes, type and data. For
		// ":020000040000FA", 02+00+00+04+00+00 = 06 and -06 & 0xff = FA.
		int sum = len + (addr >> 8) + (addr & 0xff) + type;
		sb.append(String.format("%02X%04X%02X", len, addr, type));
		for (int i = from; i < from + len; i++) {
			sb.append(String.format("%02X", data[i] & 0xff));
			sum += data[i] & 0xff;
		}
		return sb.append(String.format("%02X", -sum & 0xff)).append("\n").toString();
	}

	static byte[] image() {
		byte[] data = new byte[128];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) i;
		}
		return data;
	}

	File hexFile(String name, byte[] data) throws Exception {
		// A leading segment record with two zero bytes; the parser refuses a first byte other than
		// 0x00.
		StringBuilder sb = new StringBuilder(record(0, HexFileParser.REC_TYPE_SEGM, new byte[2], 0, 2));
		// 16 bytes per data record, so data.length must be a multiple of 16. The 128-byte image
		// gives 8 records at 0x00 to 0x70.
		for (int a = 0; a < data.length; a += 16) {
			sb.append(record(a, HexFileParser.REC_TYPE_DATA, data, a, 16));
		}
		sb.append(record(0, HexFileParser.REC_TYPE_EOF, data, 0, 0));
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), sb.toString().getBytes());
		return f;
	}

	static String run(ThrowingRunnable r) throws Exception {
		return new String(output(r));
	}

	/** What r writes to standard output, as bytes. */
	static byte[] output(ThrowingRunnable r) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// autoflush, so printed lines reach buf before it is read.
		System.setOut(new PrintStream(buf, true));
		try {
			r.run();
		} finally {
			// Restored in finally, so a throwing run does not leave later tests writing into buf.
			System.setOut(old);
		}
		return buf.toByteArray();
	}

	interface ThrowingRunnable {
		void run() throws Exception;
	}

	@Test
	public void hexFileParserDumpsTheImage() throws Exception {
		String path = hexFile("a.hex", image()).getPath();
		String out = run(() -> HexFileParser.main(new String[] { path }));
		// Dump addresses carry the 0xC00000 base, 8 bytes per line. The last line starts at 0x78,
		// and byte i holds value i.
		assertTrue(out, out.contains("C00000: 00 01 02 03 04 05 06 07"));
		assertTrue(out, out.contains("C00078: 78 79 7A 7B 7C 7D 7E 7F"));
	}

	@Test
	public void badChecksumAndMissingSegmentAreRefused() throws Exception {
		File f = tmp.newFile("bad.hex");
		// The second record sums to 04+00+00+00+01+02+03+04 = 0x0E, so its checksum should be F2.
		// F1 is refused, and records are counted from 1.
		Files.write(f.toPath(), ":020000040000FA\n:0400000001020304F1\n".getBytes());
		try {
			new HexFileParser(f).parseFile();
			fail("bad checksum accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid checksum in record 2", e.getMessage());
		}
		// Here the segment byte is 01. The sum 02+04+01 = 07 makes F9 a correct checksum, so only
		// the segment byte causes the refusal.
		Files.write(f.toPath(), ":020000040100F9\n".getBytes());
		try {
			new HexFileParser(f).parseFile();
			fail("segment byte accepted");
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid segment adress byte[0] - must be 0x00 !!", e.getMessage());
		}
	}

	@Test
	public void fabkeyParserPrintsTheNamedFields() throws Exception {
		String path = hexFile("f.hex", image()).getPath();
		String out = run(() -> FabkeyParser.main(new String[] { path }));
		// Fields sit at fixed offsets of the image, where byte i holds i: JSTACK_BEG is bytes 0-1,
		// PKG_FILTER 0x0c-0x0f, CHECKVALUE 0x22-0x24, PERSO_ROOTKEY 0x70-0x7f.
		assertTrue(out, out.contains("JSTACK_BEG: 0001"));
		assertTrue(out, out.contains("PKG_FILTER: 0c0d0e0f"));
		assertTrue(out, out.contains("CHECKVALUE: 222324"));
		assertTrue(out, out.contains("PERSO_ROOTKEY: 70 71 72 73 74 75 76 77 78 79 7a 7b 7c 7d 7e 7f"));
	}

	@Test
	public void encryptThenDecryptGivesBackHeaderAndBytes() throws Exception {
		String in = hexFile("in.hex", image()).getPath();
		File dat = new File(tmp.getRoot(), "out.dat");
		File txt = new File(tmp.getRoot(), "out.txt");
		run(() -> EncryptImage.main(new String[] { "-hex", "-defaultkeys", "-tn=SmartMX", "-tv=generic",
				"-mask=39", in, dat.getPath() }));
		run(() -> DecryptImage.main(new String[] { dat.getPath(), txt.getPath() }));
		byte[] plain = Files.readAllBytes(txt.toPath());
		HashMap header = FabkeyHelper.readFileHeader(plain);
		assertEquals("SmartMX", header.get(EncryptImage.TARGET_NAME));
		assertEquals("generic", header.get(EncryptImage.TARGET_VERSION));
		assertEquals("39", header.get(EncryptImage.MASK_ID));
		assertEquals("0xC00000", header.get(EncryptImage.HAL_FABKEY));
		byte[] expected = image();
		// With -defaultkeys, bytes 96-111 come back as 0xcc and bytes 112-127 as 0xbb. Every other
		// byte is unchanged.
		for (int i = 0; i < 16; i++) {
			expected[96 + i] = (byte) 0xcc;
			expected[112 + i] = (byte) 0xbb;
		}
		byte[] data = FabkeyHelper.convertHexString2Byte(FabkeyHelper.readFabkeyArea(plain));
		assertArrayEquals(expected, data);
		// the library route the plug-in uses decrypts the same way
		assertArrayEquals(plain, DecryptImage.decrypt(new FileInputStream(dat)));

		// a raw image piped to standard input (available() is 0 there) is read in full
		InputStream oldIn = System.in;
		// available() returning 0 acts like a pipe. The encrypter must read to end of stream
		// rather than rely on available().
		System.setIn(new FilterInputStream(new ByteArrayInputStream(image())) {
			public int available() {
				return 0;
			}
		});
		byte[] enc;
		try {
			enc = output(() -> EncryptImage.main(new String[] { "-tn=SmartMX", "-tv=generic", "-mask=39" }));
		} finally {
			// Restored in finally, so later tests read the real standard input.
			System.setIn(oldIn);
		}
		plain = DecryptImage.decrypt(new ByteArrayInputStream(enc));
		// Without -defaultkeys the whole image comes back unchanged.
		assertArrayEquals(image(), FabkeyHelper.convertHexString2Byte(FabkeyHelper.readFabkeyArea(plain)));
	}

	@Test
	public void encryptImagesEncryptsEveryHexFileOfAFolder() throws Exception {
		File dir = tmp.newFolder("gen");
		byte[] data = image();
		for (String n : new String[] { "gen/a.hex", "gen/b.hex" }) {
			hexFile(n, data);
		}
		// Not a .hex file, so with -hex it is skipped and the count stays at 2.
		Files.write(new File(dir, "notes.txt").toPath(), "x".getBytes());
		String out = run(() -> EncryptImages.main(new String[] { "-hex", "-tn=SmartMX", "-tv=generic", "-mask=39",
				dir.getPath() }));
		assertTrue(out, out.contains("EncryptImage: 2 Files sucessfull encrypted"));
		assertTrue(new File(dir, "a.dat").length() > 0 && new File(dir, "b.dat").length() > 0);

		// without -hex every file is an input, but an earlier .dat output is not overwritten
		EncryptImages.hex = false;
		File raw = tmp.newFolder("raw");
		Files.write(new File(raw, "a.bin").toPath(), data);
		Files.write(new File(raw, "old.dat").toPath(), data);
		// The static hex flag was left set by the -hex run above, so it is cleared by hand before
		// this run.
		run(() -> EncryptImages.main(new String[] { "-tn=SmartMX", "-tv=generic", "-mask=39", raw.getPath() }));
		assertTrue(new File(raw, "a.dat").length() > 0);
		// old.dat is still byte for byte what was written, not replaced by an output.
		assertArrayEquals(data, Files.readAllBytes(new File(raw, "old.dat").toPath()));
	}
}
