package com.ibm.bluez.mZc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The other mains: JavaReader (checks class files) and Test (SON parse and print).
 */
public class MainsTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void javaReaderChecksClassFiles() throws Exception {
		// JavaReader runs with the temp root as its directory, so its argument good/classes is
		// resolved against that root.
		File dir = tmp.getRoot();
		CliRun.compile(tmp.newFolder("good"), null, "demo/Counter.java", ConverterJavaTest.COUNTER,
				"demo/Other.java", ConverterJavaTest.OTHER, "demo/User.java", ConverterJavaTest.USER);
		CliRun r = CliRun.run(dir, "com.ibm.bluez.mZc.java.JavaReader", "good/classes");
		assertEquals(r.out + r.err, 0, r.exit);
		// A clean check writes nothing to either stream; any output at all fails the test.
		assertEquals("", r.out + r.err);

		CliRun.compile(tmp.newFolder("bad"), null, "bad/Flt.java",
				"package bad;\npublic class Flt {\n	static float f;\n}\n");
		r = CliRun.run(dir, "com.ibm.bluez.mZc.java.JavaReader", "bad/classes/bad/Flt.class");
		assertEquals(1, r.exit);
		assertTrue(r.out, r.out.startsWith("exception: class com.ibm.bluez.mZc.NotSupportedException, Float is not supported."));
	}

	@Test
	public void testMainParsesAndPrintsSon() throws Exception {
		// The second argument "{a:" is incomplete. It gets its own "Parse error" line, but the
		// exit code stays 0.
		CliRun r = CliRun.run(tmp.getRoot(), "com.ibm.bluez.mZc.Test", "{a:1,b:[2,3]}", "{a:");
		assertEquals(0, r.exit);
		String out = r.out.replace("\r", "");
		assertTrue(out, out.startsWith("Arg#0:\n{   \"a\":1,\n    \"b\":[   2,\n            3]}\nArg#1:\nArg#1: Parse error: "));
	}

	@Test
	public void sonCopiesShrinksAndMerges() {
		assertEquals("[]", SON.format(SON.deepCopy(SON.parse("[]")), 0));
		// Per the format check below, once the trailing slots are UNDEFINED the array prints as
		// [1], not with empty slots.
		Object x = SON.setArraySlot(SON.parse("[1,2,3]"), 1, SON.UNDEFINED);
		assertEquals("[1]", SON.format(SON.setArraySlot(x, 2, SON.UNDEFINED), 0));
		Object merged = SON.mergeAttributes(SON.setAttribute(SON.newObject(2), "a", 1), SON.parse("{b:2}"));
		assertEquals(1, SON.getIntValue(merged, "a"));
		assertEquals(2, SON.getIntValue(merged, "b"));
	}
}
