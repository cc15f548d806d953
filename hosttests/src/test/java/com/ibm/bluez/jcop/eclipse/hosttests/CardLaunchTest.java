package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.launcher.CardTypeManager;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.launcher.JavaCardLaunchConfigurationDelegate;
import com.ibm.bluez.jcop.eclipse.internal.launcher.LauncherUtil;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ReaderManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.TargetTab;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.ShellView;

import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * Run on the nJCOP simulation: the simulator stand-in starts on a free port, the shell view
 * connects, authenticates, uploads the project's CAP and installs its applet; with auto-upload off
 * the settings go to the dump file instead. A reader target finds no readers here, but the
 * simulator's reader when the setting names one.
 */
public class CardLaunchTest {

	@Test
	public void runOnSimulationUploadsAndInstalls() throws Exception {
		CardHost.project();
		ShellView sv = CardHost.shellView();
		ILaunch launch = CardHost.config("cardjobs-run", true, null).doSave().launch(ILaunchManager.RUN_MODE, null);
		try {
			IProcess p = launch.getProcesses()[0];
			String cmd = p.getAttribute(IProcess.ATTR_CMDLINE);
			assertTrue(cmd, cmd.matches(".*/simuls/nJCOP/linux/[a-z0-9_]+/jcop -port=\\d+"));
			String port = cmd.substring(cmd.lastIndexOf('=') + 1);
			String term = launch.getAttribute(JavaCardLaunchConfigurationDelegate.ATTR_TERMINAL);
			assertTrue(term, term.matches("Remote\\|.+:" + port));

			String out = CardHost.waitForShell(sv, "SELECTABLE");
			assertTrue(out, out.contains("/term \"" + term + "\""));
			assertTrue(out, out.contains("ext-auth plain"));
			assertTrue(out, out.contains("javacard/card.cap\""));
			assertTrue(out, out.contains("install -i " + CardHost.APPLET_AID + "  -q C9#() " + CardHost.PKG_AID + " " + CardHost.APPLET_AID));
			assertTrue(out, out.contains("Load File  :  LOADED  \"" + CardHost.PKG_AID + "\""));
			assertTrue(out, out.contains("\"" + CardHost.APPLET_AID + "\""));
			assertFalse(p.isTerminated());
		} finally {
			CardHost.terminate(launch);
		}
	}

	@Test
	public void withoutAutoUploadTheSettingsGoToTheDumpFile() throws Exception {
		CardHost.project();
		CardHost.shellView();
		ILaunch launch = CardHost.config("cardjobs-dump", false, "/" + CardHost.PROJECT + "/launch.dump").doSave()
			.launch(ILaunchManager.RUN_MODE, null);
		try {
			IFile f = CardHost.project().getFile("launch.dump");
			assertTrue(f.exists());
			String s = new String(f.getContents().readAllBytes(), "UTF-8");
			assertTrue(s, s.startsWith("# Shell settings of launch configuration cardjobs-dump, written to /"
				+ CardHost.PROJECT + "/launch.dump\n"));
			assertTrue(s, s.contains("PKG_0_AID=\"" + CardHost.PKG_AID + "\""));
			assertTrue(s, s.contains("PKG_0_APP_0_AID=\"" + CardHost.APPLET_AID + "\""));
			assertTrue(s, s.contains("PKG_0_CAP=\"") && s.contains("javacard/card.cap\""));
			assertTrue(s, s.contains("PKGCT=\"1\""));
			assertTrue(s, s.contains("CM_AID=\"A000000003000000\""));
			assertTrue(s, s.contains("TERMINAL=\"" + launch.getAttribute(JavaCardLaunchConfigurationDelegate.ATTR_TERMINAL) + "\""));
		} finally {
			CardHost.terminate(launch);
		}
	}

	@Test
	public void readerTargetFindsNoReadersWithoutError() throws Exception {
		assertEquals(0, ReaderManager.getReaders().length);
		assertEquals(null, ReaderManager.getReader("com.ibm.bluez.jcop.eclipse.readerproviders.pcsc.any"));
	}

	@Test
	public void targetTabKeepsTheSecurityDomainAidOfACustomCardType() throws Exception {
		System.setProperty("cardtools.simreader", "localhost:8050");
		try {
			final ILaunchConfigurationWorkingCopy wc = CardHost.config("cardjobs-reader", true, null);
			ConfigurationNode target = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.target");
			target.setValue("reader", ReaderManager.getReaders()[0].getId());
			target.setValue("cardtype", "com.ibm.bluez.jcop.eclipse.cardtypes.custom");
			target.setValue("cmaid", "A000000003000000");
			target.setValue("sdaid", "A000000151000000");
			target.dump(wc);
			UI.sync(new Callable<Object>() {
				public Object call() {
					Shell shell = new Shell(UI.display());
					try {
						TargetTab tab = new TargetTab();
						tab.createControl(shell);
						tab.initializeFrom(wc);
						tab.performApply(wc);
					} finally {
						shell.dispose();
					}
					return null;
				}
			});
			ConfigurationNode applied = ConfigurationNode.create(wc, "com.ibm.bluez.jcop.eclipse.lcc.target");
			assertEquals("A000000151000000",
				LauncherUtil.getCardType(applied, CardTypeManager.getDefault()).getSecurityDomainAID().toString());
		} finally {
			System.clearProperty("cardtools.simreader");
		}
	}
}
