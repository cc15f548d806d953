package com.ibm.bluez.mZc.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the stub generator as its command line does (StubGen.main) on the small .sxp files under
 * src/test/resources/stubs: lamp.sxp (interface, class, delegate, doc comments, [Deprecated]) and
 * dimmer.sxp, which requires lamp.sxp and extends its class.
 */
public class StubGenTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Resolves a resource under /stubs to a file path, because main and readAssembly take paths. A
	 * missing resource name makes getResource return null, so it fails here with a
	 * NullPointerException.
	 */
	private static String sxp(String name) throws Exception {
		return new File(StubGenTest.class.getResource("/stubs/" + name).toURI()).getPath();
	}

	private static String read(File f) throws Exception {
		// Decoded as UTF-8 explicitly, so the checks do not depend on the platform charset.
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void javaStubsForMainWithReferencedFile() throws Exception {
		File dir = tmp.newFolder("java");
		// dimmer.sxp requires lamp.sxp, so both files are passed. dimmer.sxp comes first.
		StubGen.main(new String[] { "-nologo", sxp("dimmer.sxp"), sxp("lamp.sxp"), "-java", dir.getPath() });
		String dimmer = read(new File(dir, "Dimmer.java"));
		assertTrue(dimmer, dimmer.contains("package com.example.dimmer;"));
		assertTrue(dimmer, dimmer.contains("class Dimmer extends com.example.lamp.Lamp"));
		assertTrue(dimmer, dimmer.contains("Sets a level."));
		// Exactly one file: lamp.sxp is read only to resolve the reference and gets no stub of its
		// own.
		assertEquals(1, dir.list().length);
	}

	@Test
	public void csharpStubFile() throws Exception {
		File cs = new File(tmp.getRoot(), "lamp.cs");
		StubGen.main(new String[] { "-nologo", sxp("lamp.sxp"), "-cs", cs.getPath() });
		String text = read(cs);
		assertTrue(text, text.contains("namespace com.example.lamp {"));
		assertTrue(text, text.contains("interface Switch"));
		assertTrue(text, text.contains("/// <summary>A lamp.</summary>"));
		assertTrue(text, text.contains("Obsolete"));
		assertTrue(text, text.contains("<param name=\"level\">the level</param>"));
	}

	@Test
	public void jsonAndJsFiles() throws Exception {
		File json = new File(tmp.getRoot(), "lamp.json");
		StubGen.main(new String[] { "-nologo", sxp("lamp.sxp"), "-json", json.getPath() });
		String text = read(json);
		assertTrue(text, text.startsWith("{"));
		assertTrue(text, text.contains("\"lamp\""));
		assertTrue(text, text.contains("Old name of on."));
		File js = new File(tmp.getRoot(), "lamp.js");
		// The same -json option with a .js file name writes the JSON text behind a "var DOC="
		// line.
		StubGen.main(new String[] { "-nologo", sxp("lamp.sxp"), "-json", js.getPath() });
		assertEquals("var DOC=\n" + text, read(js));
	}

	/** A syntax error reports the parser's expected tokens; a lexical error comes out the same way. */
	@Test
	public void syntaxAndLexicalErrors() throws Exception {
		try {
			StubGen.readAssembly(sxp("syntax.sxp"));
			fail();
		} catch (IllegalStateException e) {
			// readAssembly wraps parser failures in IllegalStateException; the parser's own
			// exception is the cause.
			assertTrue(e.getCause() instanceof ParseException);
			String msg = e.getCause().getMessage();
			assertTrue(msg, msg.contains("Encountered \".field\" at line 7, column 2."));
			assertTrue(msg, msg.contains("Was expecting one of:"));
			assertTrue(msg, msg.contains("\".end\""));
		}
		try {
			StubGen.readAssembly(sxp("lexical.sxp"));
			fail();
		} catch (IllegalStateException e) {
			assertTrue(e.getCause() instanceof TokenMgrError);
			// For a lexical error the line and column are checked on the wrapper's message, not
			// the cause's.
			assertTrue(e.getMessage(), e.getMessage().contains("line 4, column 19"));
		}
	}
}
