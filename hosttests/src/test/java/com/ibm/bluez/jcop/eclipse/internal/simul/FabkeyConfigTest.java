package com.ibm.bluez.jcop.eclipse.internal.simul;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.hosttests.CardHost;
import com.ibm.bluez.jcop.eclipse.hosttests.UI;
import com.ibm.bluez.jcop.eclipse.hosttests.Wizards;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromData;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;
import com.ibm.jc.JCTerminal;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * The nJCOP simulation's configuration page with fabkey editing on (what the environment variable
 * named by simulconfig.njcop.fabkeyEnvVar switches on): Add makes a variant of the simulator's
 * default fabkey (decrypted, edited in the fabkey dialog, encrypted again through FabkeyManager),
 * Edit changes it in place, the launch passes it as -fab=, Remove deletes it.
 */
public class FabkeyConfigTest {

	private Shell shell;
	private NJCOPSimulationConfigPage page;

	@Test
	public void addEditLaunchAndRemoveFabkeyVariant() throws Exception {
		CardHost.project();
		// the launch below shows its output there (when this page's shell is active it cannot open it)
		CardHost.shellView();
		// The page fills this map in initialize and writes its choices into it in performFinish.
		final Map values = new HashMap();
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				shell = new Shell(UI.display());
				page = new NJCOPSimulationConfigPage();
				// Set before createControl so that the controls are built with fabkey editing on.
				Field f = SimulationConfigPage.class.getDeclaredField("withFabkeyEdit");
				f.setAccessible(true);
				f.setBoolean(page, true);
				page.createControl(shell);
				page.initialize(values);
				assertEquals(0, table().getItemCount());
				return null;
			}
		});
		String def = JCPlugin.getFabkeyFileName();
		assertTrue(def, def.endsWith("/default_fabkey.dat"));
		// The variant's name adds "__" and the suffix to the default name: suffix t1 gives
		// default_fabkey__t1.dat.
		File variant = new File(def.replace("default_fabkey.dat", "default_fabkey__t1.dat"));
		// Deleted first so that its existence after Add shows Add wrote it.
		variant.delete();
		ILaunch launch = null;
		try {
			// Add: the suffix dialog, then the fabkey dialog; tick "seed" in the crypto byte
			press("common.Add");
			final Dialog suffix = (Dialog)UI.waitForDialog("ui.fabinsert.title");
			UI.sync(new Callable<Object>() {
				public Object call() throws Exception {
					((Text)Wizards.field(suffix, "txtText")).setText("t1");
					ok(suffix);
					return null;
				}
			});
			// Box 0 is bit 7 of the byte, so 00 becomes 80 in the variant while the default file
			// keeps 00.
			tick(0);
			// Gives the queued handler time to write the file before it is read here.
			UI.settle(500);
			assertTrue(variant.exists());
			assertEquals("80", cryctxt(variant));
			assertEquals("00", cryctxt(new File(def)));
			UI.sync(new Callable<Object>() {
				public Object call() throws Exception {
					assertEquals(1, table().getItemCount());
					assertEquals("t1", table().getItem(0).getText());
					// Edit the selected variant: tick "AES" too
					table().setSelection(0);
					// A selection set in code fires no event, so the page learns of it only
					// through this one.
					table().notifyListeners(SWT.Selection, new Event());
					return null;
				}
			});
			press("common.Edit");
			// Box 1 is bit 6, so 80 becomes C0.
			tick(1);
			UI.settle(500);
			assertEquals("C0", cryctxt(variant));

			// the launch passes the chosen variant to the simulator
			UI.sync(new Callable<Object>() {
				public Object call() throws Exception {
					page.performFinish();
					return null;
				}
			});
			// performFinish stores the flag as the string "true" and the variant's path under
			// default_config.
			assertEquals("true", values.get("useModFabkey"));
			assertEquals(variant.getPath(), values.get("default_config"));
			ILaunchConfigurationWorkingCopy wc = CardHost.config("cardjobs-fab", true, null);
			ConfigurationNode target = ConfigurationNode.create(wc, "com.ibm.bluez.jcop.eclipse.lcc.target");
			target.getChild("simulconfig").putValuesMap(values);
			target.dump(wc);
			launch = wc.doSave().launch(ILaunchManager.RUN_MODE, null);
			String cmd = launch.getProcesses()[0].getAttribute(IProcess.ATTR_CMDLINE);
			assertTrue(cmd, cmd.endsWith(" -fab=" + variant.getPath()));
			// the simulator has the variant's fabkey area in its memory (CRYCTXT at C00010)
			String port = cmd.replaceAll(".* -port=(\\d+) .*", "$1");
			JCTerminal term = JCTerminal.getInstance("Remote", "localhost:" + port);
			term.open();
			try {
				term.powerUp();
				// ISO 7816 SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 16, then sixteen AA
				// bytes.
				byte[] sel = new byte[21];
				sel[1] = (byte)0xA4;
				sel[2] = 4;
				sel[4] = 16;
				java.util.Arrays.fill(sel, 5, 21, (byte)0xAA);
				assertEquals("9000", Hex.toString(term.send(0, sel, 0, sel.length)));
				// INS B0 at offset 0x0010 for one byte. C09000 is the edited C0 followed by status
				// 9000.
				byte[] rd = { (byte)0xC0, (byte)0xB0, 0x00, 0x10, 0x01 };
				assertEquals("C09000", Hex.toString(term.send(0, rd, 0, rd.length)));
			} finally {
				term.close();
			}

			// Remove deletes the file and the row
			UI.sync(new Callable<Object>() {
				public Object call() throws Exception {
					table().setSelection(0);
					table().notifyListeners(SWT.Selection, new Event());
					return null;
				}
			});
			press("common.Remove");
			UI.settle(500);
			assertFalse(variant.exists());
			// the page is back on the simulator's default fabkey
			assertEquals(null, JCPlugin.getFabkeyFile());
			assertEquals(0, (int)UI.sync(new Callable<Integer>() {
				public Integer call() throws Exception {
					return table().getItemCount();
				}
			}));
		} finally {
			CardHost.terminate(launch);
			// Deleted again in case a failed step left it behind.
			variant.delete();
			UI.sync(new Callable<Object>() {
				public Object call() throws Exception {
					shell.dispose();
					return null;
				}
			});
		}
	}

	private Table table() throws Exception {
		return (Table)Wizards.field(page, "fabkeyFileList");
	}

	/** The CRYCTXT byte of a fabkey image, read back through FabkeyManager. */
	private static String cryctxt(File f) throws Exception {
		// The address list maps names such as HAL_FABKEY_CRYCTXT to addresses. The hex read back
		// is upper-cased to compare with "80" and "C0".
		FabkeyManager fm = new FabkeyManager(f.getPath(), JCPlugin.getAdressFileName(), null);
		fm.initialize();
		return fm.readData(fm.getAdrList().getAdress("HAL_FABKEY_CRYCTXT")).toUpperCase();
	}

	/** Presses the page's button with that (key) text; a dialog it opens may stay open. */
	private void press(final String text) throws Exception {
		final Button b = UI.sync(new Callable<Button>() {
			public Button call() throws Exception {
				// Looked up on the UI thread but clicked through asyncExec, as Add and Edit open
				// modal dialogs.
				return UI.button(shell, JCPlugin.getString(text));
			}
		});
		assertNotNull(text, b);
		UI.display().asyncExec(new Runnable() {
			public void run() {
				b.notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	/** In the open fabkey dialog: ticks box n of the crypto context byte, then OK. */
	private static void tick(final int n) throws Exception {
		final Dialog dlg = (Dialog)UI.waitForDialog("shell.view.eeprom.dialog.title");
		assertTrue(dlg instanceof ManageFabkeyData);
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				Object cry = null;
				// The crypto context row is found by address c00010, written in the lower case the
				// list uses.
				for (Object d : (List)Wizards.field(dlg, "dataArray"))
					if ("c00010".equals(((EepromData)d).getAdr().getAdr()))
						cry = d;
				assertNotNull(cry);
				Button b = (Button)((Map)Wizards.field(cry, "controls")).get(Integer.valueOf(n));
				b.setSelection(true);
				b.notifyListeners(SWT.Selection, new Event());
				ok(dlg);
				return null;
			}
		});
	}

	private static void ok(Dialog dlg) throws Exception {
		Method gb = Dialog.class.getDeclaredMethod("getButton", int.class);
		gb.setAccessible(true);
		Button ok = (Button)gb.invoke(dlg, IDialogConstants.OK_ID);
		// A disabled OK means the dialog rejected the entry, and that fails here first.
		assertTrue(ok.isEnabled());
		ok.notifyListeners(SWT.Selection, new Event());
	}
}
