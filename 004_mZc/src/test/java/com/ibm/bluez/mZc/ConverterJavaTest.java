package com.ibm.bluez.mZc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * mZc on Java input: class files compiled here with javac, converted by the CLI in its own JVM.
 */
public class ConverterJavaTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static File dir;
	static File demoJar;

	// Counter's initializer uses Other, User's uses Counter: the jar order is Counter, Other, User
	static final String COUNTER = "package demo;\n"
			+ "public class Counter {\n"
			+ "	public static int total;\n"
			+ "	static int step;\n"
			+ "	private int count;\n"
			+ "	static {\n"
			+ "		total = 10;\n"
			+ "		step = Other.BASE + 2;\n"
			+ "	}\n"
			+ "	public Counter(int start) {\n"
			+ "		count = start;\n"
			+ "	}\n"
			+ "	public int add(int n) {\n"
			+ "		for (int i = 0; i < n; i++) {\n"
			+ "			count += i * step - 1;\n"
			+ "		}\n"
			+ "		total++;\n"
			+ "		return count;\n"
			+ "	}\n"
			+ "}\n";
	static final String OTHER = "package demo;\n"
			+ "public class Other {\n"
			+ "	static int BASE;\n"
			+ "	static {\n"
			+ "		BASE = 5;\n"
			+ "	}\n"
			+ "}\n";
	static final String USER = "package demo;\n"
			+ "public class User {\n"
			+ "	static Counter c;\n"
			+ "	static {\n"
			+ "		c = new Counter(3);\n"
			+ "	}\n"
			+ "	public static int run(int k) {\n"
			+ "		return c.add(k) + Counter.total;\n"
			+ "	}\n"
			+ "}\n";

	@BeforeClass
	public static void compileDemo() throws Exception {
		dir = tmp.getRoot();
		// The classes go to dir/demo/classes; libraryAssemblyIsRequired compiles against that
		// folder later.
		File classes = CliRun.compile(tmp.newFolder("demo"), null,
				"demo/Counter.java", COUNTER, "demo/Other.java", OTHER, "demo/User.java", USER);
		// The jar name gives the assembly name demo-1.2 and the initializer name demo12.
		demoJar = CliRun.jar(classes, new File(dir, "demo-1.2.jar"));
	}

	private static List<String> convert(String outName, String... options) throws Exception {
		// Java output is named after the package demo.
		return CliRun.convert(dir, demoJar.getName(), outName, "demo.sil", options);
	}

	@Test
	public void convertsClassesToSilWithMergedInitializer() throws Exception {
		List<String> sil = convert("out");
		assertEquals(Arrays.asList("; -*- asm -*-", ".sil-version 2.0", ".assembly demo-1.2", ".namespace demo",
				".class public Counter", ".field public static i total", ".field static i step",
				".field private i count"), sil.subList(0, 8));
		// Constructors are written static with an explicit this: ld.r.0 loads this and ld.1 loads
		// start.
		assertEquals(Arrays.asList(".method public static Counter(r:demo.Counter this,i)v",
				".limit stack,2", ".limit local,0", "ld.r.0", "ld.1", "stf demo.Counter.count", "ret", ".end"),
				CliRun.section(sil, ".method public static Counter(r:demo.Counter this,i)v"));
		List<String> add = CliRun.section(sil, ".method public add(i)i");
		// In add, slots are this 0, n 1, i 2, so i++ shows up as "inc 2, 1".
		assertTrue(add.toString(), add.containsAll(Arrays.asList("mul", "sub", "add", "inc 2, 1", "ret.i")));
		// static initializers are not written per class, but merged in dependency order
		assertFalse(sil.toString(), sil.toString().contains("<clinit>"));
		// Other comes first because Counter's initializer reads Other.BASE, then Counter, then
		// User, which constructs a Counter.
		assertEquals(Arrays.asList(".init demo12()", ".limit stack,3", ".limit local,0",
				"ldc.5", "stf.asm demo.Other.BASE",
				"ldc.b 10", "stf.asm demo.Counter.total", "ldf.asm demo.Other.BASE", "ldc.2", "add",
				"stf.asm demo.Counter.step",
				"new r:demo.Counter", "dup", "ldc.3", "call.asm demo.Counter.Counter(r:demo.Counter,i)",
				"stf.r.asm demo.User.c", "ret", ".end"), CliRun.section(sil, ".init demo12()"));
	}

	@Test
	public void optimizationLevelsAndDebugInfo() throws Exception {
		List<String> o0 = convert("o0", "-O0");
		List<String> o1 = convert("o1", "-O1");
		// Without an -O option the level is 2.
		List<String> o2 = convert("o2");
		List<String> debug = convert("dbg", "-debug-info");
		// level 2 turns "ld.r.0; ldf" into "ldf.this"; -debug-info converts as -O0
		assertTrue(o2.contains("ldf.this demo.Counter.count"));
		assertFalse(o1.contains("ldf.this demo.Counter.count"));
		assertFalse(o0.contains("ldf.this demo.Counter.count"));
		// Whole line lists are compared, so -debug-info must change nothing but the optimization
		// level.
		assertEquals(o0, debug);
		// -O1 after -debug-info wins
		assertEquals(o1, convert("dbg1", "-debug-info", "-O1"));
	}

	@Test
	public void nameAndVersionOptions() throws Exception {
		// A name without a version is accepted.
		assertTrue(convert("n1", "-assembly", "foo-3.4").contains(".assembly foo-3.4"));
		assertTrue(convert("n2", "-assembly", "foo").contains(".assembly foo"));
		List<String> sil = convert("n3", "-name", "bar", "-ver", "2.7");
		assertTrue(sil.contains(".assembly bar-2.7"));
		// The initializer name joins the name and version digits with no separators: bar-2.7 gives
		// bar27.
		assertTrue(sil.contains(".init bar27()"));
		// a value-less flag right before the file name leaves it as the file name
		CliRun r = CliRun.mzc(dir, "-nologo", "-o", "n4", "-jar", demoJar.getName());
		// r.err is the failure message, so a converter error shows up in the test report.
		assertEquals(r.err, 0, r.exit);
		assertTrue(new File(dir, "n4/demo.sil").isFile());
		// options but no file name is an error
		assertEquals(1, CliRun.mzc(dir, "-nologo", "-O1").exit);
	}

	@Test
	public void parameterNamesComeFromTheirSlots() throws Exception {
		// javac -g lists the loop variable i (slot 4) first in the local variable table
		File classes = CliRun.compile(tmp.newFolder("names"), Arrays.asList("-g"), "names/Filler.java",
				"package names;\n"
				+ "public class Filler {\n"
				+ "	public byte[] fill(byte b, short len) {\n"
				+ "		byte[] a = new byte[len];\n"
				+ "		for (short i = 0; i < len; i++) a[i] = b;\n"
				+ "		return a;\n"
				+ "	}\n"
				+ "	private short half(short v, short w) {\n"
				+ "		return (short) (v / 2 + w);\n"
				+ "	}\n"
				+ "}\n");
		CliRun.jar(classes, new File(dir, "names.jar"));
		assertEquals(0, CliRun.mzc(dir, "-nologo", "-o", "names", "names.jar").exit);
		List<String> sil = CliRun.silLines(new File(dir, "names/names.sil"));
		// Names come from slots 1 and 2, not from the table order, so the loop variable in slot 4
		// doesn't shift them. byte maps to c, short to i.
		assertTrue(sil.contains(".method public fill(c b,i len)c[]"));
		// a private method is not virtual but still has this in slot 0
		assertTrue(sil.toString(), sil.toString().contains("this,i v,i w)"));
	}

	@Test
	public void libraryAssemblyIsRequired() throws Exception {
		File appDir = tmp.newFolder("app");
		// Main is compiled against the demo classes, which are not put into app-1.0.jar.
		File classes = CliRun.compile(appDir, Arrays.asList("-cp", new File(dir, "demo/classes").getPath()), "app/Main.java",
				"package app;\n"
				+ "public class Main {\n"
				+ "	public static int go() {\n"
				+ "		return new demo.Counter(1).add(2) * demo.Counter.total;\n"
				+ "	}\n"
				+ "}\n");
		CliRun.jar(classes, new File(dir, "app-1.0.jar"));

		// The -lib assembly is written as a .requires line, and calls into it name its classes.
		CliRun r = CliRun.mzc(dir, "-nologo", "-lib", demoJar.getName(), "-o", "app", "app-1.0.jar");
		assertEquals(r.err, 0, r.exit);
		List<String> sil = CliRun.silLines(new File(dir, "app/app.sil"));
		assertEquals(Arrays.asList(".assembly app-1.0", ".requires demo-1.2", ".namespace app"), sil.subList(2, 5));
		assertTrue(sil.contains("call.virt demo.Counter.add(i)"));

		// Without -lib the class Main uses cannot be found. The error is prefixed with the input
		// file name and exits 1.
		r = CliRun.mzc(dir, "-nologo", "-o", "app", "app-1.0.jar");
		assertEquals(1, r.exit);
		assertEquals("app-1.0.jar: mZc error: missing class demo.Counter", r.err.trim());

		// repeated -lib values add up: the second, missing one is read too
		r = CliRun.mzc(dir, "-nologo", "-lib", demoJar.getName(), "-lib", "nolib.jar", "-o", "app", "app-1.0.jar");
		assertEquals(1, r.exit);
		assertTrue(r.err, r.err.contains("nolib.jar"));
	}

	@Test
	public void docFileAttachesDocumentation() throws Exception {
		// Members are keyed by .NET doc IDs (T:, F:, M:). The entry for demo.Nothing, a class not
		// in the input, is skipped without error.
		Files.write(new File(dir, "demo.xml").toPath(), ("<?xml version=\"1.0\"?>\n<doc><members>\n"
				+ "<member name=\"T:demo.Counter\"><summary>Counts.</summary></member>\n"
				+ "<member name=\"F:demo.Counter.total\"><summary>All counts.</summary></member>\n"
				+ "<member name=\"M:demo.Counter.add(int)\"><summary>Adds.</summary>"
				+ "<param name=\"n\">how many</param><returns>the count</returns></member>\n"
				+ "<member name=\"M:demo.Nothing.add(int)\"><summary>Skipped.</summary></member>\n"
				+ "</members></doc>\n").getBytes(StandardCharsets.UTF_8));
		List<String> sil = convert("doc", "-doc", "demo.xml");
		int cls = sil.indexOf(".class public Counter");
		assertEquals(";;! Counts.", sil.get(cls - 1));
		assertEquals(";;! All counts.", sil.get(sil.indexOf(".field public static i total") - 1));
		int add = sil.indexOf(".method public add(i)i");
		// Doc lines come in the order summary, @param, @return, right above the method.
		assertEquals(Arrays.asList(";;! Adds.", ";;! @param n how many", ";;! @return the count"),
				sil.subList(add - 3, add));
	}

	@Test
	public void helpPrintsUsage() throws Exception {
		CliRun r = CliRun.mzc(dir, "-help");
		// -help prints usage on standard output and still exits 1.
		assertEquals(1, r.exit);
		assertTrue(r.out, r.out.contains("usage:"));
		assertTrue(r.out, r.out.contains("[-assembly NAME-M.N]"));
	}

	@Test
	public void unsupportedInputEndsWithMessage() throws Exception {
		File bad = tmp.newFolder("bad");
		CliRun.compile(bad, null, "bad/Flt.java",
				"package bad;\npublic class Flt {\n	public static float half(int x) { return x / 2.0f; }\n}\n");
		// A single .class file is accepted as input; the error names it by the path as given.
		CliRun r = CliRun.mzc(dir, "-nologo", "-o", "bad", "bad/classes/bad/Flt.class");
		assertEquals(1, r.exit);
		assertEquals("bad/classes/bad/Flt.class: mZc error: Float is not supported.", r.err.trim());
	}

	@Test
	public void moteExceptionHasNoSuperclass() throws Exception {
		File classes = CliRun.compile(tmp.newFolder("mote"), null, "com/ibm/saguaro/system/MoteException.java",
				"package com.ibm.saguaro.system;\npublic class MoteException extends RuntimeException {\n}\n");
		CliRun.jar(classes, new File(dir, "mote.jar"));
		// Extends RuntimeException, yet converts with no -lib given.
		CliRun r = CliRun.mzc(dir, "-nologo", "-o", "mote", "mote.jar");
		assertEquals(r.err, 0, r.exit);
	}

	@Test
	public void initializerCycleIsReported() throws Exception {
		File cyc = tmp.newFolder("cyc");
		File classes = CliRun.compile(cyc, null,
				"cyc/A.java", "package cyc;\npublic class A {\n	static int a;\n	static { a = B.b + 1; }\n}\n",
				"cyc/B.java", "package cyc;\npublic class B {\n	static int b;\n	static { b = A.a + 1; }\n}\n");
		CliRun.jar(classes, new File(dir, "cyc.jar"));
		CliRun r = CliRun.mzc(dir, "-nologo", "-o", "cyc", "cyc.jar");
		assertEquals(1, r.exit);
		// A and B each read the other in their static initializers, so no initializer order exists
		// and conversion stops.
		assertEquals("cyc.jar: mZc error: Unable to make or error in topological sort.", r.err.trim());
	}
}
