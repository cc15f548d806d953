package com.ibm.bluez.mZc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * mZc on .NET input: src/test/resources/cs/hello.dll, made once from hello.cs with mono's mcs
 * (mcs -target:library -doc:hello.xml hello.cs); hello.dbg is a line table for it.
 */
public class ConverterCSharpTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File dir;

	@BeforeClass
	public static void copyInput() throws Exception {
		dir = tmp.getRoot();
		for (String name : new String[] {"hello.dll", "hello.xml", "hello.dbg"}) {
			try (InputStream in = ConverterCSharpTest.class.getResourceAsStream("/cs/" + name)) {
				Files.copy(in, new File(dir, name).toPath());
			}
		}
	}

	private static List<String> convert(String outName, String... options) throws Exception {
		// .NET output is named after the namespace Demo, not after the assembly hello.
		return CliRun.convert(dir, "hello.dll", outName, "Demo.sil", options);
	}

	@Test
	public void convertsAssemblyToSil() throws Exception {
		List<String> sil = convert("out");
		// The first two lines are the header and .sil-version, so the assembly line is at index 2.
		assertEquals(Arrays.asList(".assembly hello", ".namespace Demo", ".class public Counter",
				".field public static i total", ".field private i count"), sil.subList(2, 7));
		// The instance method Add is written as a static non_virt$Add with an explicit this
		// parameter.
		List<String> add = CliRun.section(sil, ".method public static non_virt$Add(r:Demo.Counter this,i n)i");
		// Only the ", blt L" prefix is checked, because label names are not stable between runs.
		assertTrue(add.toString(), add.containsAll(Arrays.asList("mul", "ret.i")) && add.toString().contains(", blt L"));
		assertTrue(sil.contains(".method public static Run(i k)i"));
		// Counter's static constructor and User's field initializer, in that order
		assertEquals(Arrays.asList(".init hello()", ".limit stack,3", ".limit local,0",
				"ldc.b 10", "stf.asm Demo.Counter.total",
				"new r:Demo.Counter", "dup", "ldc.3", "call.asm Demo.Counter.Counter(r:Demo.Counter,i)",
				"stf.r.asm Demo.User.c", "ret", ".end"), CliRun.section(sil, ".init hello()"));
	}

	@Test
	public void docAndDebugInfoAreRead() throws Exception {
		List<String> sil = convert("doc", "-doc", "hello.xml");
		assertEquals(";;! Counts things.", sil.get(sil.indexOf(".class public Counter") - 1));
		assertEquals(";;! Total of all counters.", sil.get(sil.indexOf(".field public static i total") - 1));
		int ctor = sil.indexOf(".method public static Counter(r:Demo.Counter this,i start)v");
		assertEquals(Arrays.asList(";;! Makes a counter.", ";;! @param start first value"), sil.subList(ctor - 2, ctor));
		int add = sil.indexOf(".method public static non_virt$Add(r:Demo.Counter this,i n)i");
		assertEquals(";;! @return the new count", sil.get(add - 1));

		// The raw file is read here because silLines would hide whether the doc text is written
		// as-is.
		String text = CliRun.read(new File(dir, "doc/Demo.sil"));
		assertTrue(text.contains(";;! Counts things."));
		convert("dbg", "-debug-info", "hello.dbg");
		text = CliRun.read(new File(dir, "dbg/Demo.sil"));
		// Plain ";;" comments are stripped by silLines, so line/column info and the tab padding
		// can only be checked in the raw text.
		assertTrue(text, text.contains(";; 19:4-18"));
		assertTrue(text, text.contains(".lvar 2,i,i"));
		assertTrue(text, text.contains("Counter(r:Demo.Counter this,i start)v\t\t\t ;; hello.cs"));
	}
}
