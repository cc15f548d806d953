package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.junit.Test;

/** The new Java Card project wizard with its template pages, as a user goes through it. */
public class NewProjectWizardTest {

	@Test
	public void basicTemplateMakesJavaCardProjectWithApplet() throws Exception {
		assertTrue(UI.sync(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				try {
					return Wizards.newProject("wizbasic", Wizards.BASIC, "com.acme.wallet", "Wallet",
						"A000000077010101", "A00000007701010101");
				} catch (Throwable e) {
					throw new Exception(e);
				}
			}
		}));
		final IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("wizbasic");
		assertTrue(".jcop written", UI.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return p.getFile(".jcop").exists();
			}
		}));
		assertEquals(Arrays.asList(JavaCore.NATURE_ID, "com.ibm.bluez.jcop.eclipse.jcopnature"),
			Arrays.asList(p.getDescription().getNatureIds()));
		assertEquals("com.ibm.bluez.jcop.eclipse.jcopbuilder", p.getDescription().getBuildSpec()[1].getBuilderName());

		IJavaProject jp = JavaCore.create(p);
		IClasspathEntry container = jp.getRawClasspath()[1];
		assertEquals("com.ibm.bluez.jcop.eclipse.containers.cardconfig", container.getPath().segment(0));
		IClasspathContainer c = JavaCore.getClasspathContainer(container.getPath(), jp);
		assertNotNull("card configuration container resolves", c);
		File api = c.getClasspathEntries()[0].getPath().toFile();
		assertTrue(api + " exists", api.isFile());
		assertNotNull(jp.findType("javacard.framework.Applet"));

		IFile src = p.getFile("src/com/acme/wallet/Wallet.java");
		assertTrue(src.exists());
		String text = new String(src.getContents().readAllBytes(), "UTF-8");
		assertTrue(text, text.contains("extends Applet") && text.contains("process(APDU"));
		String jcop = new String(p.getFile(".jcop").getContents().readAllBytes(), "UTF-8");
		assertTrue(jcop, jcop.contains("com.acme.wallet") && jcop.contains("Wallet"));
	}

	@Test
	public void rmiTemplateMakesRemoteInterfaceAndAppletThatCompile() throws Exception {
		assertTrue(UI.sync(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				try {
					return Wizards.newProject("wizrmi", Wizards.RMI, "com.acme.remote", "Teller",
						"A000000077030101", "A00000007703010101");
				} catch (Throwable e) {
					throw new Exception(e);
				}
			}
		}));
		final IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject("wizrmi");
		assertTrue("CAP built", UI.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return p.getFile("bin/com/acme/remote/javacard/remote.cap").exists();
			}
		}));
		assertEquals("[]", BuildTest.errors(p).toString());
		String iface = new String(p.getFile("src/com/acme/remote/SampleInterface.java").getContents().readAllBytes(), "UTF-8");
		assertTrue(iface, iface.contains("interface SampleInterface extends Remote"));
		String applet = new String(p.getFile("src/com/acme/remote/Teller.java").getContents().readAllBytes(), "UTF-8");
		assertTrue(applet, applet.contains("extends Applet implements SampleInterface") && applet.contains("RMIService"));
	}
}
