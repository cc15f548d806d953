package com.ibm.bluez.jcop.eclipse.internal.simul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.jc.adr.AdressList;
import com.ibm.jc.adr.AdressListEntry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The default fabkey image and address list the plug-in ships next to the simulator
 * (simuls/nJCOP/linux/&lt;arch&gt;), read, edited and saved as a new variant through FabkeyManager
 * the way the simulation config page's Add does.
 */
public class DefaultFabkeyTest {

	/** Every address name the fabkey dialog and the EEPROM dialog look up. */
	private static final String[] NAMES = { "HAL_FABKEY_JSTACK_BEG", "HAL_FABKEY_JSTACK_END", "HAL_FABKEY_TABUF_BEG",
			"HAL_FABKEY_TABUF_END", "HAL_FABKEY_CRYCTXT", "FABKEY_PERSO_AUTHKEY", "FABKEY_PERSO_ROOTKEY", "JCRE_MODE",
			"JCRE_GP_MODE", "CM_INIT_KEY_MAC", "CM_INIT_KEY_MAC_VERS", "CM_INIT_KEY_ENC", "CM_INIT_KEY_ENC_VERS",
			"CM_INIT_KEY_DATA", "CM_INIT_KEY_DATA_VERS" };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void shippedFabkeyIsEditedAndSavedAsVariant() throws Exception {
		// Both shipped architectures must give the same values.
		for (String arch : new String[] { "x86_64", "aarch64" }) {
			// Relative to the working directory: the test must run from the plug-in root.
			File dir = new File("simuls/nJCOP/linux/" + arch);
			File work = tmp.newFolder(arch);
			File dat = new File(work, "default_fabkey.dat");
			// Work on a copy, since the saved variant is written next to the .dat file.
			Files.copy(new File(dir, "default_fabkey.dat").toPath(), dat.toPath(), StandardCopyOption.REPLACE_EXISTING);
			String adr = new File(dir, "default_fabkey.adr").getPath();

			// "__t1" is the variant suffix; saving gives default_fabkey__t1.dat.
			FabkeyManager fm = new FabkeyManager(dat.getPath(), adr, "__t1");
			fm.initialize();
			assertEquals("0xC00000", fm.getBaseAdress());
			AdressList list = fm.getAdrList();
			for (String n : NAMES) {
				AdressListEntry e = list.getAdress(n);
				assertNotNull(n, e);
				assertEquals(n, AdressListEntry.ADR_LEN, e.getAdr().length());
			}
			AdressListEntry jsBeg = list.getAdress("HAL_FABKEY_JSTACK_BEG");
			// Entry addresses are lower-case hex without a prefix, unlike the base address.
			assertEquals("c00000", jsBeg.getAdr());
			assertEquals("0100", fm.readData(jsBeg));
			// toUpperCase so the check does not depend on the case readData returns.
			assertEquals("407269C2C00616003BC165B759A6D2B7", fm.readData(list.getAdress("FABKEY_PERSO_AUTHKEY")).toUpperCase());

			fm.writeData(jsBeg, "0140");
			fm.saveFabdata();
			File variant = new File(work, "default_fabkey__t1.dat");
			assertEquals(variant.getCanonicalPath(), fm.getFabkeyFilename());
			assertTrue(variant.length() > 0);

			FabkeyManager back = new FabkeyManager(variant.getPath(), adr, null);
			back.initialize();
			assertEquals("0140", back.readData(back.getAdrList().getAdress("HAL_FABKEY_JSTACK_BEG")));
			assertEquals("SmartMX", back.getTargetName());
			// the original stays as it was
			FabkeyManager orig = new FabkeyManager(dat.getPath(), adr, null);
			orig.initialize();
			assertEquals("0100", orig.readData(orig.getAdrList().getAdress("HAL_FABKEY_JSTACK_BEG")));
		}
	}
}
