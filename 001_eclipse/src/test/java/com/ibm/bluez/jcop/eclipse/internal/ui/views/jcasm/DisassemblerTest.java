package com.ibm.bluez.jcop.eclipse.internal.ui.views.jcasm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.cap.CapFile;
import com.ibm.bluez.jcop.eclipse.internal.cap.CapFileParseException;
import com.ibm.bluez.jcop.eclipse.internal.cap.JarContainedCapFile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bytecode view's own CAP parser (internal.cap) and Disassembler on a tiny CAP made here:
 * package com.x with class Calc whose method add()S is "sconst_1; bspush 5; sadd; sreturn"
 * (Calc.java lines 7 and 8), in Header, Method and Debug components.
 */
public class DisassemblerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes the tiny CAP (a jar with com/x/javacard/{Header,Method,Debug}.cap). */
	static void writeCap(File f) throws IOException {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(b);
		d.writeInt(0xdecaffed);
		d.write(new byte[] { 2, 2, 0, 0, 1, 6, (byte)0xA0, 0, 0, 0, 0x77, 4, 5 });
		d.writeBytes("com/x");
		entry(z, "Header.cap", 1, b.toByteArray());
		// no exception handlers; method at offset 1: header (max_stack 2, nargs 0, max_locals 0), body
		entry(z, "Method.cap", 7, new byte[] { 0, 0x02, 0x00, 0x04, 0x10, 0x05, 0x41, 0x78 });
		b.reset();
		String[] strings = { "com/x", "Calc", "java/lang/Object", "Calc.java", "add", "()S" };
		d.writeShort(strings.length);
		for (int i = 0; i < strings.length; i++)
			d.writeUTF(strings[i]);
		d.writeShort(0); // package name
		d.writeShort(1); // one class: name, flags, location, super, source; no interfaces, no fields, one method
		d.writeShort(1); d.writeShort(1); d.writeShort(0); d.writeShort(2); d.writeShort(3);
		d.writeByte(0); d.writeShort(0); d.writeShort(1);
		// method: name, descriptor, flags, location 1, header 2, body 5, no variables, two lines
		d.writeShort(4); d.writeShort(5); d.writeShort(1); d.writeShort(1); d.writeByte(2); d.writeShort(5);
		d.writeShort(0); d.writeShort(2);
		d.writeShort(0); d.writeShort(1); d.writeShort(7);
		d.writeShort(1); d.writeShort(5); d.writeShort(8);
		entry(z, "Debug.cap", 12, b.toByteArray());
		z.close();
	}

	private static void entry(ZipOutputStream z, String name, int tag, byte[] info) throws IOException {
		z.putNextEntry(new ZipEntry("com/x/javacard/" + name));
		z.write(new byte[] { (byte)tag, (byte)(info.length >> 8), (byte)info.length });
		z.write(info);
		z.closeEntry();
	}

	@Test
	public void methodOfTheCapIsDisassembledWithItsSourceLines() throws Exception {
		File f = tmp.newFile("x.cap");
		writeCap(f);
		CapFile cap = new JarContainedCapFile(f, "com.x");
		assertEquals("com/x", cap.getHeaderComponent().package_name);
		assertArrayEquals(new byte[] { (byte)0xA0, 0, 0, 0, 0x77, 4 }, cap.getHeaderComponent().pakkage.AID);

		// as BytecodeView looks the method up: source file, line, method
		Lookup.Package pkg = new Lookup.Package(cap.getDebugComponent());
		Lookup.Method m = pkg.getFile("Calc.java").getLine(8, false).getMethods()[0];
		assertEquals("add", m.name);
		assertEquals(7, m.start_line);
		assertEquals(8, m.end_line);

		int[] lineOffsets = new int[m.body_size];
		boolean[] isBytecode = new boolean[m.body_size];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(4, new Disassembler().disassemble(cap, m, lineOffsets, isBytecode, 0, out));
		String[] lines = out.toString().split("\n");
		assertEquals(4, lines.length);
		// offset, bytes, mnemonic (operands follow it)
		assertTrue(lines[0], lines[0].matches("P:0000 +04 +sconst_1 *"));
		assertTrue(lines[1], lines[1].matches("P:0001 +10 05 +bspush +5 \\(0x05\\) *"));
		assertTrue(lines[2], lines[2].matches("P:0003 +41 +sadd *"));
		assertTrue(lines[3], lines[3].matches("P:0004 +78 +sreturn *"));
		// each byte of the body points to its listing line
		assertArrayEquals(new int[] { 0, 1, 1, 2, 3 }, lineOffsets);
	}

	@Test(expected = CapFileParseException.class)
	public void componentWithWrongTagIsRefused() throws Exception {
		File f = tmp.newFile("bad.cap");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		entry(z, "Method.cap", 12, new byte[] { 0 });
		z.close();
		new JarContainedCapFile(f, "com.x");
	}
}
