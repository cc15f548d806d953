package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.ui.ValidatedText;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.NewProjectWizard;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.ProjectStructurePage;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * Drives the plug-in's wizards as their dialog would, with the page controls built past
 * JCPlugin.checkLicense (the check itself is never called, never passed). Call on the UI thread.
 */
public class Wizards {

	/**
	 * Template wizard ids accepted by newProject.
	 */
	public static final String BASIC = "com.ibm.bluez.jcop.eclipse.templatewizards.basic";
	public static final String RMI = "com.ibm.bluez.jcop.eclipse.templatewizards.rmi";

	/** ProjectStructurePage.createControl past its licence check: the superclass controls, then the folder group. */
	public static void createPastLicence(ProjectStructurePage page, Composite parent) throws Throwable {
		// findSpecial with ProjectStructurePage as caller runs
		// WizardNewProjectCreationPage.createControl itself, not the override. privateLookupIn
		// supplies the private access this needs.
		MethodHandles.privateLookupIn(ProjectStructurePage.class, MethodHandles.lookup())
			.findSpecial(WizardNewProjectCreationPage.class, "createControl",
				MethodType.methodType(void.class, Composite.class), ProjectStructurePage.class)
			.invoke(page, parent);
		// The folder group goes into the control the superclass call just created, so it must come
		// after that call.
		Method m = ProjectStructurePage.class.getDeclaredMethod("createFoldersGroup", Composite.class);
		m.setAccessible(true);
		m.invoke(page, page.getControl());
	}

	/** The value of a (private) field, looked up along the class chain. */
	public static Object field(Object o, String name) throws Exception {
		// The first declaration found from the runtime class upward wins, so a subclass field
		// hides a same-named one above it.
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look further up
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** A wizard container on a plain shell: runs operations at once, shows nothing. */
	public static IWizardContainer container(final Shell shell) {
		return new IWizardContainer() {
			// No current page and no-op updates: pages see no dialog behind them.
			public IWizardPage getCurrentPage() { return null; }
			public Shell getShell() { return shell; }
			public void showPage(IWizardPage page) { }
			public void updateButtons() { }
			public void updateMessage() { }
			public void updateTitleBar() { }
			public void updateWindowTitle() { }
			public void run(boolean fork, boolean cancelable, IRunnableWithProgress r)
					throws InvocationTargetException, InterruptedException {
				// fork and cancelable are ignored. The operation runs on the calling thread with a
				// monitor that is never cancelled.
				r.run(new NullProgressMonitor());
			}
		};
	}

	/**
	 * The new project wizard with the given template (forced, as the cheat sheet does) or none:
	 * fills the pages, lets the template wizard finish, then the project wizard. Returns the
	 * project wizard's performFinish.
	 */
	public static boolean newProject(String name, String template, String pkg, String applet,
			String pkgAid, String appletAid) throws Throwable {
		// One throwaway shell parents every page control, and the finally disposes of it whatever
		// the outcome.
		Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());
		try {
			NewProjectWizard w = new NewProjectWizard(template);
			w.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
			w.setContainer(container(shell));
			// The page order is relied on: 0 project structure, 1 card configuration, 2 the
			// template choice.
			IWizardPage[] pages = w.getPages();
			((ProjectStructurePage)pages[0]).setInitialProjectName(name);
			createPastLicence((ProjectStructurePage)pages[0], shell);
			pages[1].createControl(shell);
			pages[2].createControl(shell);
			assertTrue("project page complete", pages[0].isPageComplete());
			assertTrue("card configuration page complete", pages[1].isPageComplete());
			if (template != null) {
				// what the dialog does on Next: the selected node's wizard and its first page
				IWizard tw = pages[2].getNextPage().getWizard();
				tw.setContainer(container(shell));
				// All template pages are built before any field is set. tp[0] and tp[1] are both
				// written, so the template wizard needs at least two pages.
				IWizardPage[] tp = tw.getPages();
				for (int i = 0; i < tp.length; i++)
					tp[i].createControl(shell);
				((ValidatedText)field(tp[0], "txtPackage")).setText(pkg);
				((ValidatedText)field(tp[0], "txtApplet")).setText(applet);
				((ValidatedText)field(tp[1], "txtAidPackage")).setText(pkgAid);
				((ValidatedText)field(tp[1], "txtAidApplet")).setText(appletAid);
				assertTrue("template wizard can finish: " + tp[0].getErrorMessage() + " / " + tp[1].getErrorMessage(),
					tw.canFinish());
				// the dialog finishes the current (template) wizard, then the outer one
				assertTrue(tw.performFinish());
			}
			// Runs after the template wizard has finished, in the dialog's order. With no
			// template, it finishes alone.
			return w.performFinish();
		} finally {
			shell.dispose();
		}
	}
}
