package com.ibm.bluez.jcop.eclipse.hosttests;

import com.ibm.bluez.jcop.eclipse.internal.ui.LicensedViewPart;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IViewSite;

/** The plug-in's licensed views, built past JCPlugin.checkLicense, and the projects they show. */
public class Parts {

	/** The view's controls as LicensedViewPart.createPartControl builds them after its check. */
	public static void createPastLicence(LicensedViewPart view, Composite parent) throws Exception {
		Method m = view.getClass().getDeclaredMethod("__createPartControl", Composite.class);
		m.setAccessible(true);
		m.invoke(view, parent);
	}

	/**
	 * A view site for a view made by the test (the Problems view's: its page is the workbench
	 * page the view would sit in). Call on the UI thread.
	 */
	public static IViewSite site() throws Exception {
		return UI.page().showView("org.eclipse.ui.views.ProblemView").getViewSite();
	}

	/** A Java Card project made with the new project wizard and its Basic template, built to its CAP. */
	public static IProject basicProject(final String name, final String pkg, final String applet,
			final String pkgAid, final String appletAid) throws Exception {
		UI.sync(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				try {
					return Wizards.newProject(name, Wizards.BASIC, pkg, applet, pkgAid, appletAid);
				} catch (Throwable e) {
					throw new Exception(e);
				}
			}
		});
		final IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		final String last = pkg.substring(pkg.lastIndexOf('.') + 1);
		assertTrue(name + " built to its CAP", UI.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return p.getFile("bin/" + pkg.replace('.', '/') + "/javacard/" + last + ".cap").exists()
					&& p.getFile(".jcop").exists();
			}
		}));
		return p;
	}
}
