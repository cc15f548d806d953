package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.ShellView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jface.text.IDocument;
import org.junit.Test;

/**
 * Errors the launch meets: the simulator program is not there, the simulator's default port is
 * taken, the project's CAP is not built yet. Each ends with its message, not a crash.
 */
public class LaunchErrorsTest {

	private static ILaunchConfigurationWorkingCopy config(String name, String key, String value) throws Exception {
		ILaunchConfigurationWorkingCopy wc = CardHost.config(name, true, null);
		ConfigurationNode target = ConfigurationNode.create(wc, "com.ibm.bluez.jcop.eclipse.lcc.target");
		target.getChild("simulconfig").setValue(key, value);
		target.dump(wc);
		return wc;
	}

	@Test
	public void simulatorProgramNotFound() throws Exception {
		CardHost.shellView();
		try {
			config("cardjobs-nosim", "useJcopExe", "/nonexistent/jcop").launch(ILaunchManager.RUN_MODE, null);
			fail("launched without a simulator");
		} catch (CoreException e) {
			assertEquals(JCPlugin.getString("launcher.errors.vmLaunchFailed"), e.getStatus().getMessage());
		}
	}

	@Test
	public void defaultPortInUse() throws Exception {
		CardHost.project();
		ShellView sv = CardHost.shellView();
		// something else holds the default port and drops every connection
		final ServerSocket taken = new ServerSocket(8050, 5, InetAddress.getLoopbackAddress());
		Thread t = new Thread() {
			public void run() {
				try {
					while (true)
						taken.accept().close();
				} catch (Exception e) {
					// closed
				}
			}
		};
		t.start();
		ILaunch launch = null;
		try {
			launch = config("cardjobs-port", "useDefPort", "true").launch(ILaunchManager.RUN_MODE, null);
			IProcess p = launch.getProcesses()[0];
			assertTrue(p.getAttribute(IProcess.ATTR_CMDLINE).endsWith(" -port=8050"));
			for (int i = 0; i < 100 && !p.isTerminated(); i++)
				Thread.sleep(100);
			assertTrue(p.isTerminated());
			assertEquals(1, p.getExitValue());
			// what the simulator printed, as its console shows it (a little after the exit)
			String err = "";
			for (int i = 0; i < 50 && !err.contains("in use"); i++, Thread.sleep(100))
				err = console(p);
			assertTrue(err, err.contains("simulator: port 8050 is in use"));
			String out = CardHost.waitForShell(sv, JCPlugin.getString("shell.jobs.abort"));
			assertTrue(out, out.contains("Error: connection to localhost:8050 lost"));
		} finally {
			taken.close();
			CardHost.terminate(launch);
		}
	}

	private static String console(final IProcess p) throws Exception {
		return UI.sync(new Callable<String>() {
			public String call() throws Exception {
				// a TextConsole (reflection: the plug-in does not wire org.eclipse.ui.console)
				Object c = DebugUITools.getConsole(p);
				return c == null ? "" : ((IDocument)c.getClass().getMethod("getDocument").invoke(c)).get();
			}
		});
	}

	@Test
	public void capNotBuiltYet() throws Exception {
		File cap = CardHost.project().getFile("bin/com/acme/card/javacard/card.cap").getLocation().toFile();
		File aside = new File(cap.getPath() + ".aside");
		assertTrue(cap.renameTo(aside));
		ShellView sv = CardHost.shellView();
		ILaunch launch = null;
		try {
			launch = CardHost.config("cardjobs-nocap", true, null).doSave().launch(ILaunchManager.RUN_MODE, null);
			String out = CardHost.waitForShell(sv, JCPlugin.getString("shell.jobs.abort"));
			assertTrue(out, out.contains("Error: cannot read CAP file " + cap.getPath()));
			assertFalse(out, out.contains("install -i"));
		} finally {
			aside.renameTo(cap);
			CardHost.terminate(launch);
		}
	}
}
