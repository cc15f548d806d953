package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.ShellView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.internal.WorkbenchPartReference;

/**
 * Card jobs in the host: one Java Card project with a built CAP, launch configurations of the
 * plug-in's type on the nJCOP simulation, and licensed views put into the page past
 * JCPlugin.checkLicense (the check is never passed: it is made to fail at once, without its
 * dialogs, and the view's own __createPartControl builds the view in the part's place).
 */
public class CardHost {

	public static final String TYPE = "com.ibm.bluez.jcop.eclipse.launcher";
	public static final String SIMUL = "com.ibm.bluez.jcop.eclipse.simulations.njcop";
	public static final String SHELL_VIEW = "com.ibm.bluez.jcop.eclipse.views.shell";
	public static final String PROJECT = "cardjobs";
	public static final String PKG = "com.acme.card";
	public static final String APPLET = "Wallet";
	public static final String PKG_AID = "A000000077050101";
	public static final String APPLET_AID = "A00000007705010101";

	/** The project with its CAP built (made once per run; call off the UI thread). */
	public static IProject project() throws Exception {
		IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(PROJECT);
		if (!p.exists())
			p = Parts.basicProject(PROJECT, PKG, APPLET, PKG_AID, APPLET_AID);
		return p;
	}

	/**
	 * A launch configuration of the plug-in's type as its tabs write it: target the nJCOP
	 * simulation (random port), upload the project's package and install its applet, shell
	 * settings; with autoupload false the settings go to dumpFile. Launch perspectives are
	 * switched off, so the page the test prepared stays.
	 */
	public static ILaunchConfigurationWorkingCopy config(String name, boolean autoupload, String dumpFile)
			throws Exception {
		ILaunchConfigurationType type = DebugPlugin.getDefault().getLaunchManager().getLaunchConfigurationType(TYPE);
		DebugUITools.setLaunchPerspective(type, ILaunchManager.RUN_MODE, IDebugUIConstants.PERSPECTIVE_NONE);
		DebugUITools.setLaunchPerspective(type, ILaunchManager.DEBUG_MODE, IDebugUIConstants.PERSPECTIVE_NONE);
		ILaunchConfigurationWorkingCopy wc = type.newInstance(null, name);
		ConfigurationNode target = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.target");
		target.setValue("simul", SIMUL);
		target.newChild("simulconfig");
		target.dump(wc);
		ConfigurationNode upload = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.upload");
		ConfigurationNode pn = upload.newChild("0");
		pn.setValue("pkgspec", "pkg://" + PROJECT + "/" + PKG);
		pn.newChild("0").setValue("appspec", APPLET);
		upload.dump(wc);
		ConfigurationNode shell = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.shell");
		shell.setValue("autoupload", autoupload);
		if (dumpFile != null)
			shell.setValue("dumpfile", dumpFile);
		shell.newChild("cmdsbefore");
		shell.newChild("cmdsafter");
		shell.dump(wc);
		ConfigurationNode settings = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.shell2");
		settings.setValue("clearbuf", true);
		settings.dump(wc);
		return wc;
	}

	/** Ends the launch (the simulator process with it). */
	public static void terminate(ILaunch launch) throws Exception {
		if (launch == null)
			return;
		if (!launch.isTerminated())
			launch.terminate();
		for (int i = 0; i < 50 && !launch.isTerminated(); i++)
			Thread.sleep(100);
		assertTrue("launch ended", launch.isTerminated());
		DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
	}

	/**
	 * The licensed view with the given id in the active page, built past the licence check: the
	 * page shows the view (its createPartControl fails the check at once), then the test builds
	 * a view of the class with its own __createPartControl in that part's place, and the page
	 * hands that one out from then on. Call on the UI thread.
	 */
	public static IViewPart showPastLicence(String id, Class<? extends IViewPart> cls) throws Exception {
		IWorkbenchPage page = UI.page();
		IViewPart v = page.findView(id);
		if (cls.isInstance(v))
			return v;
		Field failed = JCPlugin.class.getDeclaredField("licenseFailed");
		failed.setAccessible(true);
		boolean old = failed.getBoolean(JCPlugin.getDefault());
		failed.setBoolean(JCPlugin.getDefault(), true);
		IViewPart shown;
		try {
			shown = page.showView(id);
		} finally {
			failed.setBoolean(JCPlugin.getDefault(), old);
		}
		IViewReference ref = page.findViewReference(id);
		// the part's E4 model element and its compatibility wrapper (reflection: the test
		// fragment does not wire the E4 model bundle)
		Object model = WorkbenchPartReference.class.getMethod("getModel").invoke(ref);
		Object compat = model.getClass().getMethod("getObject").invoke(model);
		Composite parent = (Composite)Wizards.field(compat, "composite");
		for (Control c : parent.getChildren())
			c.dispose();
		v = cls.getDeclaredConstructor().newInstance();
		v.init(shown.getViewSite());
		Method create = null;
		for (Class c = cls; create == null; c = c.getSuperclass())
			try {
				create = c.getDeclaredMethod("__createPartControl", Composite.class);
			} catch (NoSuchMethodException e) {
				// look further up
			}
		create.setAccessible(true);
		create.invoke(v, parent);
		parent.layout(true, true);
		set(WorkbenchPartReference.class, ref, "legacyPart", v);
		set(compat.getClass().getSuperclass(), compat, "wrapped", v);
		set(compat.getClass().getSuperclass(), compat, "legacyPart", v);
		assertTrue(page.findView(id) == v);
		return v;
	}

	private static void set(Class c, Object o, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, value);
	}

	/** The shell view (past the licence check; call off the UI thread). */
	public static ShellView shellView() throws Exception {
		return UI.sync(new Callable<ShellView>() {
			public ShellView call() throws Exception {
				return (ShellView)showPastLicence(SHELL_VIEW, ShellView.class);
			}
		});
	}

	/** What the shell view shows. */
	public static String shellText(final ShellView sv) throws Exception {
		return UI.sync(new Callable<String>() {
			public String call() throws Exception {
				return ((StyledText)Wizards.field(sv, "txtShell")).getText();
			}
		});
	}

	/** Waits (60 s at most) until the shell view shows the text; returns what it shows. */
	public static String waitForShell(ShellView sv, String text) throws Exception {
		String s = "";
		for (int i = 0; i < 600; i++) {
			s = shellText(sv);
			if (s.contains(text))
				return s;
			Thread.sleep(100);
		}
		fail("shell view never showed \"" + text + "\":\n" + s);
		return s;
	}
}
