package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.hosttests.CardHost;
import com.ibm.bluez.jcop.eclipse.hosttests.UI;
import com.ibm.bluez.jcop.eclipse.hosttests.Wizards;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.preferences.JCOPPreferencePage;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.Test;

/**
 * The shell view (built past the licence check) on the simulation: the scripts named on the
 * preference page run at its start, typed commands run in the shell, the toolbar actions send their
 * commands, and the EEPROM dialog reads and writes the simulator's memory at the addresses of the
 * fabkey address list.
 */
public class ShellViewTest {

	@Test
	public void scriptsTypedCommandsToolbarAndEeprom() throws Exception {
		CardHost.project();
		// one start script, set on the preference page: tick the box, add the file (as its Add
		// button does after the file dialog), OK
		final File script = File.createTempFile("start", ".jcsh");
		// The temporary script is removed when the JVM exits.
		script.deleteOnExit();
		// The only line of the start script. Its echo in the shell shows the script ran when the
		// view started.
		Files.write(script.toPath(), "/mode trace=on\n".getBytes("UTF-8"));
		final PreferenceDialog pd = UI.sync(new Callable<PreferenceDialog>() {
			public PreferenceDialog call() throws Exception {
				PreferenceDialog pd = PreferencesUtil.createPreferenceDialogOn(UI.display().getActiveShell(),
					"com.ibm.bluez.jcop.eclipse.preferences", null, null);
				// Not blocking, so open returns once the dialog shows and this thread can go on.
				pd.setBlockOnOpen(false);
				pd.open();
				return pd;
			}
		});
		// Lets the dialog lay out its pages before the table's size is checked.
		UI.settle(500);
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				JCOPPreferencePage pp = (JCOPPreferencePage)pd.getSelectedPage();
				assertTrue("the folder list is laid out", ((Table)Wizards.field(pp, "scriptFileList")).getSize().y > 0);
				// setSelection fires nothing, so the Selection event is sent for the page to see
				// the tick.
				Button box = (Button)Wizards.field(Wizards.field(pp, "bEditor"), "checkBox");
				box.setSelection(true);
				box.notifyListeners(SWT.Selection, new Event());
				Method add = JCOPPreferencePage.class.getDeclaredMethod("addFolder", IPath.class, int.class);
				add.setAccessible(true);
				// addFolder is what the Add button calls after its file dialog.
				add.invoke(pp, new Path(script.getPath()), -1);
				// okPressed runs the pages' OK handling and closes the dialog, as the OK button
				// does.
				Method ok = PreferenceDialog.class.getDeclaredMethod("okPressed");
				ok.setAccessible(true);
				ok.invoke(pd);
				return null;
			}
		});
		IPreferenceStore store = JCPlugin.getDefault().getPreferenceStore();
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				// The view is closed first so that showing it again runs the start scripts.
				if (UI.page().findView(CardHost.SHELL_VIEW) != null)
					UI.page().hideView(UI.page().findView(CardHost.SHELL_VIEW));
				return null;
			}
		});
		final ShellView sv;
		try {
			sv = CardHost.shellView();
		} finally {
			// The start scripts are switched off once the view has opened, even on failure, so
			// later views start without them.
			store.setValue(JCPlugin.getString("preferences.shell.define.path"), false);
		}
		String out = CardHost.waitForShell(sv, "/mode trace=on");
		assertTrue(sv.isTraceState());
		// trace off again through the toolbar's toggle
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				// a click on the check box flips it, then runs the action
				IAction trace = UI.toolbarAction(sv, "views.shell.actions.trace");
				assertTrue(trace.isChecked());
				// run alone does not flip the state, so it is unchecked first, as a click would
				// do.
				trace.setChecked(false);
				trace.run();
				return null;
			}
		});
		// a system job: the shell's trace event sets the state, nothing is echoed
		for (int i = 0; i < 100 && sv.isTraceState(); i++)
			Thread.sleep(100);
		assertFalse(sv.isTraceState());

		ILaunch launch = CardHost.config("cardjobs-shell", true, null).doSave().launch(ILaunchManager.RUN_MODE, null);
		try {
			// The card listing must have arrived before clear, or it would land in the emptied
			// text.
			CardHost.waitForShell(sv, "SELECTABLE");
			UI.runToolbarAction(sv, "views.shell.actions.clear");
			assertEquals("", CardHost.shellText(sv));

			type(sv, "/atr");
			out = CardHost.waitForShell(sv, "ATR=");
			assertTrue(out, out.contains("/atr"));

			// toolbar: connect to the launch's terminal, authenticate, delete applet and package,
			// upload and install again
			UI.runToolbarAction(sv, "views.shell.actions.connect", "cardjobs-shell");
			CardHost.waitForShell(sv, "/terminal \"" + launch.getAttribute("com.ibm.bluez.jcop.eclipse.launch.terminal") + "\"");
			// Entries carry more text after the launch name, so they are matched on this prefix.
			UI.runToolbarAction(sv, "views.shell.actions.auth", "cardjobs-shell (");
			CardHost.waitForShell(sv, "ext-auth plain");
			UI.runToolbarAction(sv, "views.shell.actions.delApplet", CardHost.PKG, CardHost.APPLET);
			CardHost.waitForShell(sv, "delete " + CardHost.APPLET_AID);
			UI.runToolbarAction(sv, "views.shell.actions.delPackage", CardHost.PKG);
			CardHost.waitForShell(sv, "delete " + CardHost.PKG_AID);
			UI.runToolbarAction(sv, "views.shell.actions.uplPackage", CardHost.PKG);
			CardHost.waitForShell(sv, "upload -d \"");
			UI.runToolbarAction(sv, "views.shell.actions.insApplet", CardHost.PKG, CardHost.APPLET);
			CardHost.waitForShell(sv, "install -i " + CardHost.APPLET_AID);
			// Gives the install output time to arrive before clear, so it does not land after it.
			UI.settle(1000);
			UI.runToolbarAction(sv, "views.shell.actions.clear");
			type(sv, "card-info");
			out = CardHost.waitForShell(sv, "SELECTABLE");
			// After delete, upload and install, the package is listed as LOADED again.
			assertTrue(out, out.contains("Load File  :  LOADED  \"" + CardHost.PKG_AID + "\""));
			assertFalse(out, out.contains("Error"));

			eeprom(sv);
		} finally {
			CardHost.terminate(launch);
		}
	}

	/**
	 * The EEPROM dialog on the simulator's memory: JCRE_MODE (a secure byte at 100000) and the
	 * CM_INIT ENC key (16 bytes at 100021, "9000" inside its bytes).
	 */
	static final String ENC = "E519000B7A33C2D4618F204E9B15A73C";

	private void eeprom(final ShellView sv) throws Exception {
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				// Selects the applet with sixteen AA bytes, which the /send lines that follow
				// address.
				assertTrue(com.ibm.jc.tools.JCShell.lineInput("/select aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"));
				// Writes two bytes at offset 0000, C3 then 3C. The dialog must show JCRE_MODE as
				// 3C.
				assertTrue(com.ibm.jc.tools.JCShell.lineInput("/send 10D6000002C33C"));
				// Writes 16 bytes (Lc 10) at offset 0021, the ENC value the dialog must show at
				// 100021.
				assertTrue(com.ibm.jc.tools.JCShell.lineInput("/send 10D6002110" + ENC));
				return null;
			}
		});
		// manageEEprom opens a modal dialog, so it is queued, and waitForDialog finds it.
		UI.display().asyncExec(new Runnable() {
			public void run() {
				sv.manageEEprom();
			}
		});
		final Dialog dlg = (Dialog)UI.waitForDialog("shell.view.eeprom.dialog.title");
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				List data = (List)Wizards.field(dlg, "dataArray");
				Object mode = null, enc = null;
				for (Object d : data) {
					String adr = ((com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromData)d).getAdr().getAdr();
					if ("100000".equals(adr))
						mode = d;
					if ("100021".equals(adr))
						enc = d;
				}
				assertNotNull(mode);
				assertEquals(ENC, ((com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromData)enc).getEDataText());
				assertEquals("3C", ((com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromData)mode).getEDataText());
				Text err = (Text)Wizards.field(dlg, "errorMsg");
				// A visible error text would mean the dialog failed on the memory it read.
				assertFalse(err.getText(), err.getVisible());
				// tick the bit 7 box of JCRE_MODE and press OK
				Button b = (Button)((Map)Wizards.field(mode, "controls")).get(Integer.valueOf(0));
				b.setSelection(true);
				b.notifyListeners(SWT.Selection, new Event());
				Method gb = Dialog.class.getDeclaredMethod("getButton", int.class);
				gb.setAccessible(true);
				Button ok = (Button)gb.invoke(dlg, IDialogConstants.OK_ID);
				assertTrue(ok.isEnabled());
				ok.notifyListeners(SWT.Selection, new Event());
				return null;
			}
		});
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				assertTrue(com.ibm.jc.tools.JCShell.lineInput("/select aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa"));
				assertTrue(com.ibm.jc.tools.JCShell.lineInput("/send 10B0000002"));
				// Two bytes from offset 0, then status 9000. BC is 3C with bit 7 set, and 43 is
				// its complement, as C3 was for 3C.
				assertEquals("43BC9000", com.ibm.jc.tools.JCShell.getLastResponse());
				return null;
			}
		});
	}

	/** Types a command line into the view's command field and presses Enter. */
	static void type(final ShellView sv, final String line) throws Exception {
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				Text cmd = (Text)Wizards.field(sv, "txtCommand");
				cmd.setText(line);
				// The field's listener reacts to a KeyDown whose keyCode is CR, as typing Enter
				// sends.
				Event e = new Event();
				e.keyCode = SWT.CR;
				cmd.notifyListeners(SWT.KeyDown, e);
				return null;
			}
		});
	}
}
