package com.ibm.jc.adr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdressHelperTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * getBytes() uses the platform charset, which is fine because the test texts are plain ASCII.
	 */
	String file(String text) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), text.getBytes());
		return f.getPath();
	}

	@Test
	public void readsFabkeyEepromAndOffsetEntries() throws Exception {
		// Accepted syntax: lines starting with #, blank lines, spaces around '=', and trailing "#
		// ..." comments. An entry without a length gets length 1.
		AdressList list = AdressHelper.readAdressFile(file("# fabkey addresses\n"
				+ "HAL_FABKEY_JSTACK_BEG = 0x10, 0x02\n"
				+ "CM_INIT_KEY_MAC=0x100020,16 # key\n"
				+ "\n"
				+ "GP_MODE_DAP=0x0004\n"), "0xC00000");
		AdressListEntry fab = list.getAdress("HAL_FABKEY_JSTACK_BEG");
		// An offset is added to the base: 0x10 + 0xC00000 gives "0xc00010", in lower case.
		assertEquals("0xc00010", fab.getAdrHex());
		assertEquals(2, fab.getLen());
		AdressListEntry key = list.getAdress("CM_INIT_KEY_MAC");
		// getAdr gives the six hex digits without "0x".
		assertEquals("100020", key.getAdr());
		assertEquals(16, key.getLen());
		assertEquals(1, list.getAdress("GP_MODE_DAP").getLen());
		assertNull(list.getAdress("JCRE_MODE"));
		try {
			// A four-digit address such as 0x0004 is accepted when read, but getAdr refuses it.
			list.getAdress("GP_MODE_DAP").getAdr();
			fail("a short address must be refused");
		} catch (Exception e) {
			assertEquals("adress must be 6 HEX-digits and is: 4", e.getMessage());
		}
	}

	@Test
	public void refusesUnknownIdentifierAndBadAddress() throws Exception {
		try {
			// Only predefined identifiers are accepted, and the file is refused at the first
			// unknown one.
			AdressHelper.readAdressFile(file("NO_SUCH_ENTRY=0x10\n"), "0xC00000");
			fail("unknown identifier accepted");
		} catch (Exception e) {
			assertEquals("undefined adress identifier: NO_SUCH_ENTRY", e.getMessage());
		}
		try {
			AdressHelper.readAdressFile(file("JCRE_MODE=0xZZ\n"), "0xC00000");
			fail("bad address accepted");
		} catch (Exception e) {
			assertEquals("adress must be a valid HEX-String", e.getMessage());
		}
	}
}
