package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.ValidatedText;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.newapp.ClassPage;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.newapp.NewAppletWizard;
import com.ibm.jc.CapFile;

import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

/** The new applet wizard on a package of a Java Card project: refuses bad input, adds the applet and its AID. */
public class NewAppletWizardTest {

	@Test
	public void wizardRefusesEmptyNameAndBadAidThenAddsApplet() throws Exception {
		final IProject p = Parts.basicProject("appletp", "com.acme.app", "First", "A000000077070101", "A00000007707010101");
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				Shell shell = new Shell(UI.display());
				try {
					NewAppletWizard w = new NewAppletWizard();
					// started with the package selected, as from its context menu
					w.init(PlatformUI.getWorkbench(), new StructuredSelection(JavaCore.create(p.getFolder("src/com/acme/app"))));
					w.addPages();
					w.setContainer(Wizards.container(shell));
					IWizardPage[] pages = w.getPages();
					pages[0].createControl(shell);
					pages[1].createControl(shell);
					ClassPage cls = (ClassPage)pages[0];
					cls.setVisible(true);

					cls.setTypeName("", true);
					assertFalse(cls.isPageComplete());
					assertNotNull(cls.getErrorMessage());

					cls.setTypeName("Second", true);
					assertTrue(cls.getErrorMessage(), cls.isPageComplete());
					cls.setVisible(false);
					pages[1].setVisible(true);
					ValidatedText appAid = (ValidatedText)Wizards.field(pages[1], "txtAidApplet");
					appAid.setText("A0 0");
					assertEquals(JCPlugin.getString("wizards.pages.aids.appAidInvalid"), pages[1].getErrorMessage());
					assertFalse(w.canFinish());

					appAid.setText("A00000007707010102");
					assertTrue(pages[1].getErrorMessage(), w.canFinish());
					assertTrue(w.performFinish());
					return null;
				} finally {
					shell.dispose();
				}
			}
		});
		final IFile src = p.getFile("src/com/acme/app/Second.java");
		assertTrue(src.exists());
		String text = new String(src.getContents().readAllBytes(), "UTF-8");
		assertTrue(text, text.contains("class Second extends Applet") && text.contains("install(byte[]"));
		final String cap = p.getFile("bin/com/acme/app/javacard/app.cap").getLocation().toOSString();
		assertTrue("both applets in the next CAP", UI.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					CapFile c = new CapFile(cap, "com.acme.app");
					return c.aids != null && c.aids.length == 2;
				} catch (Exception e) {
					return false;
				}
			}
		}));
	}
}
