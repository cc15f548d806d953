package cardtools.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.OPKey;
import com.ibm.jc.apps.tric.TricException;
import com.ibm.jc.apps.tric.jc.CapConverter;
import com.ibm.jc.terminal.TimeJCTerminal;
import com.ibm.jc.tools.CardManagerPlugin;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.OPKeyData;
import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;

import cardtools.stubs.sim.CardSimulator;
import cardtools.stubs.sim.SimCard;

/** The stand-ins used the way the plug-in uses them, against the simulator on loopback. */
public class StandInsTest {
	private static final String PKG_AID = "A00000000101";
	private static final String APP_AID = "A0000000010101";
	private static final String KEYS = "255/1/DES-ECB/404142434445464748494A4B4C4D4E4F "
			+ "255/2/DES-ECB/404142434445464748494A4B4C4D4E4F 255/3/DES-ECB/404142434445464748494A4B4C4D4E4F";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CardSimulator sim;
	private ByteArrayOutputStream shellOut;

	@Before
	public void start() throws IOException {
		sim = new CardSimulator(0);
		shellOut = new ByteArrayOutputStream();
		JCShell.initialize(new PrintStream(shellOut, true), new String[0]);
	}

	@After
	public void stop() throws IOException {
		JCShell.lineInput("/close");
		sim.close();
	}

	/** Compiles package demo.app (as ConverterBuilder's class dir) and converts it like ConverterBuilder. */
	private File convert(String body) throws Exception {
		File bin = tmp.newFolder("bin");
		File src = new File(tmp.newFolder("src"), "Hello.java");
		Files.write(src.toPath(), ("package demo.app;\npublic class Hello {\n" + body + "}\n").getBytes(StandardCharsets.UTF_8));
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		assertEquals(0, javac.run(null, null, null, "-g", "-d", bin.getPath(), src.getPath()));
		CapConverter.createConverter(new String[] { "-dd", bin.getPath(), "-cp", bin.getPath(), "-ncv", "-g", "-ef",
				"-a", APP_AID, "demo.app.Hello", "demo.app", PKG_AID, "1", "2" }).createImage();
		return new File(bin, "demo/app/javacard/app.cap");
	}

	private static final String APPLET = "public static void install(byte[] b, short o, byte l) { short s = o; }\n";

	private boolean run(String line) {
		return JCShell.lineInput(line);
	}

	private String out() {
		return new String(shellOut.toByteArray(), StandardCharsets.UTF_8);
	}

	@Test
	public void shellSessionUploadsInstallsListsDeletesAndUsesMemory() throws Exception {
		File cap = convert(APPLET);
		assertTrue(run("/term \"Remote|localhost:" + sim.getPort() + "\""));
		assertTrue(JCShell.isRemoteConnected());
		assertTrue(run("/card -a A000000003000000 -c " + CardManager.class.getName()));
		assertTrue(JCShell.getAppletPlugin() instanceof CardManagerPlugin);
		assertEquals("cm>", JCShell.getPrompt());
		assertTrue(run("set-key " + KEYS));
		assertTrue(run("init-update 255"));
		assertTrue(run("ext-auth plain"));
		assertTrue(run("upload -d \"" + cap.getPath() + "\""));
		assertTrue(run("install -i A0000000010102 -s -q C9#(0102) " + PKG_AID + " " + APP_AID));
		assertTrue(run("card-info"));
		assertTrue(out(), out().contains("SELECTABLE (privileges 80)  \"A0000000010102\""));
		assertTrue(out().contains("Load File  :  LOADED  \"" + PKG_AID + "\""));
		assertTrue(out().contains("Module    :  \"" + APP_AID + "\""));
		// a package with an instance is only deleted after the instance
		assertFalse(run("delete " + PKG_AID));
		assertTrue(JCShell.getLastError().contains("6985"));
		assertTrue(run("delete A0000000010102"));
		assertTrue(run("delete " + PKG_AID));
		shellOut.reset();
		assertTrue(run("card-info"));
		assertFalse(out().contains(PKG_AID));

		// EEPROM write and read back as the 002 dialog sends them
		assertTrue(run("/atr"));
		assertTrue(run("/select aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"));
		JCShell.resetError();
		assertTrue(run("/send c0D6001004DEADBEEF"));
		assertTrue(run("/send c0B0001004"));
		assertFalse(JCShell.hasLastError());
		assertEquals("DEADBEEF9000", JCShell.getLastResponse());
	}

	@Test
	public void shellErrorPaths() throws Exception {
		assertFalse(run("/send 00A4040000"));
		assertTrue(JCShell.getLastError().contains("/term"));
		assertFalse(run("frobnicate"));
		assertTrue(JCShell.getLastError().contains("unknown command"));
		JCShell.resetError();
		assertFalse(JCShell.hasLastError());
		// a port below the ephemeral range that nothing listens on: a freed ephemeral port can be
		// taken again (or connect to itself) while the stand-in retries
		assertFalse(run("/term \"Remote|localhost:1\""));
		assertTrue(JCShell.getLastError().contains("cannot connect"));
		assertFalse(JCShell.isRemoteConnected());
		assertEquals("offline>", JCShell.getPrompt());
	}

	@Test
	public void shellRejectsBadCapAndWrongKeys() throws Exception {
		File bad = tmp.newFile("bad.cap");
		Files.write(bad.toPath(), "not a zip".getBytes(StandardCharsets.UTF_8));
		assertTrue(run("/term Remote|localhost:" + sim.getPort()));
		assertTrue(run("/card"));
		assertFalse(run("upload " + bad.getPath()));
		assertTrue(run("set-key 255/1/DES-ECB/00112233445566778899AABBCCDDEEFF 255/2/DES-ECB/00112233445566778899AABBCCDDEEFF"));
		assertFalse(run("init-update 255"));
		assertTrue(JCShell.getLastError().contains("cryptogram"));
		assertFalse(run("ext-auth plain"));
		// not authenticated: the card refuses get status (card-info)
		assertFalse(run("card-info"));
		assertTrue(JCShell.getLastError().contains("6982"));
	}

	/** The card manager calls of DemoView, LicenseWizard and PerfTest, with a MAC-protected channel. */
	@Test
	public void cardManagerAsThePlugInCallsIt() throws Exception {
		CapFile cap = new CapFile(convert(APPLET).getPath(), null);
		JCTerminal term = JCTerminal.getInstance("Remote", "127.0.0.1:" + sim.getPort());
		term.open();
		assertTrue((term.getState() & JCTerminal.STATE_CARD_PRESENT) != 0);
		JCard card = new JCard(term, null, 500);
		CardManager cm = (CardManager) Class.forName(CardManager.class.getName()).getDeclaredConstructor().newInstance();
		cm.setCard(card);
		cm.setAID(CardManager.daid);
		int[] ki = new int[3];
		for (String k : KEYS.split(" ")) {
			byte[] mat = OPKeyData.parseKey(k, ki, 3);
			cm.setKey(new OPKey(ki[0], ki[1], ki[2], mat));
		}
		assertEquals(0x81, ki[2]);
		card.reset();
		cm.select();
		cm.initializeUpdate(0xFF, 0, 0);
		cm.externalAuthenticate(CardManager.LEVEL_MAC);
		// not the OS the licence card route asks for
		assertTrue(cm.getOSInfo()[0] != 0x4051);
		byte[] sdAid = cm.getAID();
		cm.installForLoad(cap.pkgId, 0, cap.pkgId.length, sdAid, 0, sdAid.length, null, 0, null, 0, 0, null, 0);
		cm.load(cap, null, CardManager.LOAD_NO_DEBUG, null, 16);
		byte[] app = cap.aids[0];
		byte[] params = { (byte) 0xC9, 0 };
		cm.installForInstallAndMakeSelectable(cap.pkgId, 0, cap.pkgId.length, app, 0, app.length, app, 0, app.length,
				0, params, 0, params.length, null, 0);
		assertEquals(1, sim.getCard().appletCount());
		try {
			cm.deleteObject(Bytes.parseHex("A0000000019999"), 0, 7, false);
			fail();
		} catch (JCException e) {
			assertEquals(0x6A88, e.getSW());
		}
		cm.deleteObject(cap.pkgId, 0, cap.pkgId.length, true);
		assertEquals(0, sim.getCard().packageCount());

		TimeJCTerminal tt = new TimeJCTerminal();
		JCTerminal timed = tt.init(term);
		byte[] sel = Bytes.concat(Bytes.parseHex("00A40400"), Bytes.lv(SimCard.MEM_AID));
		byte[] r = timed.send(0, sel, 0, sel.length);
		assertEquals(0x9000, Bytes.sw(r));
		assertTrue(tt.getCmdTime(0) >= 0);
		tt.reset();
		term.close();
	}

	@Test
	public void capFileReadsConvertedCap() throws Exception {
		CapFile cap = new CapFile(convert(APPLET + "static short counter; static byte[] buf;\n").getPath(), "demo.app");
		assertEquals(PKG_AID, Bytes.hex(cap.pkgId));
		assertEquals("demo.app", cap.pkg);
		assertEquals(0x0102, cap.pkgVersion);
		assertEquals(0x22, cap.capVersion);
		assertEquals(APP_AID, Bytes.hex(cap.aids[0]));
		assertEquals(1, cap.imports.length);
		assertEquals("java.lang", JCInfo.INFO.findString("package.aid." + JCInfo.toHex(cap.imports[0], 2, cap.imports[0].length - 2)));
		assertEquals(4, cap.s_statics);
		assertTrue(cap.code.length > 0);
	}

	@Test
	public void converterReportsUnsupportedDeclarations() throws Exception {
		try {
			convert(APPLET + "long big;\npublic synchronized void run(float f) {}\n");
			fail();
		} catch (TricException e) {
			List<?> rel = e.getRelated();
			assertEquals(3, rel.size());
			TricException sync = null;
			for (Object o : rel)
				if (((TricException) o).getMoreInfo().kind == 3)
					sync = (TricException) o;
			assertNotNull(sync);
			assertEquals("Hello.java", sync.getSourceFileName());
			assertEquals(5, sync.getLineNo());
			assertEquals("(F)V", sync.getMoreInfo().type);
		}
		try {
			CapConverter.createConverter(new String[] { "-cp", tmp.getRoot().getPath(), "no.such", PKG_AID, "1", "0" }).createImage();
			fail();
		} catch (TricException e) {
			assertNull(e.getSourceFileName());
			assertEquals(1, e.getRelated().size());
		}
	}

	@Test
	public void pcscContextWithoutReaders() throws Exception {
		Context c = new Context();
		c.EstablishContext(PCSC.SCOPE_SYSTEM, null, null);
		assertNotNull(c.ListReaders());
		c.ReleaseContext();
	}
}
