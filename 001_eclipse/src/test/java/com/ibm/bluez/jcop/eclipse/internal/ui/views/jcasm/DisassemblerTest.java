package com.ibm.bluez.jcop.eclipse.internal.ui.views.jcasm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.cap.CapFile;
import com.ibm.bluez.jcop.eclipse.internal.cap.CapFileParseException;
import com.ibm.bluez.jcop.eclipse.internal.cap.JarContainedCapFile;
import com.ibm.bluez.jcop.eclipse.internal.cap.MethodComponent;
import com.ibm.bluez.jcop.eclipse.internal.cap.MethodDebugInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bytecode view's own CAP parser (internal.cap) and Disassembler on a tiny CAP kept as test
 * data (calc.cap, also used by the in-host BytecodeViewTest): package com.x (AID A00000007704),
 * class Calc whose method add()S is "sconst_1; bspush 5; sadd; sreturn" (Calc.java lines 7 and 8),
 * in Header, Method and Debug components.
 */
public class DisassemblerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void entry(ZipOutputStream z, String name, int tag, byte[] info) throws IOException {
		z.putNextEntry(new ZipEntry("com/x/javacard/" + name));
		z.write(new byte[] { (byte)tag, (byte)(info.length >> 8), (byte)info.length });
		z.write(info);
		z.closeEntry();
	}

	@Test
	public void methodOfTheCapIsDisassembledWithItsSourceLines() throws Exception {
		File f = tmp.newFile("x.cap");
		Files.copy(DisassemblerTest.class.getResourceAsStream("calc.cap"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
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

	@Test
	public void switchOperandsAreReadSignedAndInFull() throws Exception {
		File f = tmp.newFile("x.cap");
		Files.copy(DisassemblerTest.class.getResourceAsStream("calc.cap"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Lookup.Class clazz = new Lookup.Package(new JarContainedCapFile(f, "com.x").getDebugComponent())
				.getFile("Calc.java").getLine(8, false).getMethods()[0].clazz;
		// return; stableswitch default -1, low -1, high 0, offsets -1 +11;
		// itableswitch default +15, low 1, high 2, offsets +15 +16; return; return
		byte[] code = { 0x7a, 0x73, -1, -1, -1, -1, 0, 0, -1, -1, 0, 11,
				0x74, 0, 15, 0, 0, 0, 1, 0, 0, 0, 2, 0, 15, 0, 16, 0x7a, 0x7a };
		// Method component: tag, size, no handlers, two-byte method header, code
		final ByteArrayOutputStream comp = new ByteArrayOutputStream();
		comp.write(new byte[] { MethodComponent.TAG, 0, (byte)(code.length + 3), 0, 0, 0 });
		comp.write(code);
		CapFile cap = new CapFile() {{
			setMethodComponent(new MethodComponent(new DataInputStream(new ByteArrayInputStream(comp.toByteArray()))));
		}};
		Lookup.Method m = new Lookup.Method(clazz, new MethodDebugInfo(new DataInputStream(new ByteArrayInputStream(
				new byte[] { 0, 0, 0, 0, 0, 0, 0, 1, 2, 0, (byte)code.length, 0, 0, 0, 0 }))), new String[] { "sw" });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Disassembler().disassemble(cap, m, new int[code.length], new boolean[code.length], 0, out);
		String[] l = out.toString().split("\n");
		assertEquals(11, l.length);
		assertTrue(l[1], l[1].endsWith("stableswitch     default = -1 (P:0000)"));
		assertTrue(l[3], l[3].endsWith("ffff: -1 (P:0000)"));
		assertTrue(l[4], l[4].endsWith("0000: +11 (P:000c)"));
		assertTrue(l[5], l[5].endsWith("itableswitch     default = +15 (P:001b)"));
		assertTrue(l[8], l[8].endsWith("00000002: +16 (P:001c)"));
		assertTrue(l[9], l[9].matches("P:001b +7a +return *"));
	}

	@Test
	public void customComponentIsFoundByTheBytesOfItsAid() {
		CapFile cap = new CapFile() {{
			addCustomComponent(new byte[] { (byte)0xA0, 0, 0, 0, 0x77, 9 }, "custom");
		}};
		assertEquals("custom", cap.getCustomComponent(new byte[] { (byte)0xA0, 0, 0, 0, 0x77, 9 }));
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
