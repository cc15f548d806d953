package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.ValidatedText;
import com.ibm.bluez.jcop.eclipse.internal.ui.properties.JavacardPropertyDialog;
import com.ibm.jc.CapFile;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * JavacardPropertyDialog (as the explorer opens it on a double click) on its package page: the new
 * package AID and version are kept in .jcop, and the change alone rebuilds the CAP with them.
 */
public class PropertiesTest {

	/**
	 * The project starts with package AID A000000077080101 and applet AID A00000007708010101. Only
	 * the package's values change here, so the applet AID must reach the CAP unchanged.
	 */
	@Test
	public void packageAidAndVersionRebuildTheCap() throws Exception {
		final IProject p = Parts.basicProject("propp", "com.acme.prop", "Box", "A000000077080101", "A00000007708010101");
		IJavaProject jp = JavaCore.create(p);
		final IJCOPElement pkg = JCOPModelManager.getModel().find(jp.findPackageFragment(p.getFullPath().append("src/com/acme/prop")));
		assertNotNull(pkg);
		// open blocks until the dialog closes. It is therefore queued on the UI thread, and this
		// thread polls for the dialog's shell.
		UI.display().asyncExec(new Runnable() {
			public void run() {
				JavacardPropertyDialog.open(UI.page().getWorkbenchWindow().getShell(), pkg);
			}
		});
		final JavacardPropertyDialog[] dlg = new JavacardPropertyDialog[1];
		// Up to 100 rounds of 100 ms each before the assertion below gives up.
		for (int i = 0; i < 100 && dlg[0] == null; i++) {
			UI.settle(100);
			UI.sync(new Callable<Object>() {
				public Object call() {
					for (Shell s : UI.display().getShells())
						if (s.getData() instanceof JavacardPropertyDialog)
							dlg[0] = (JavacardPropertyDialog)s.getData();
					return null;
				}
			});
		}
		assertNotNull("dialog open", dlg[0]);
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				// the package page is selected
				((ValidatedText)Wizards.field(dlg[0].getSelectedPage(), "txtPkgAid")).setText("A000000077080202");
				((ValidatedText)Wizards.field(dlg[0].getSelectedPage(), "txtPkgVersion")).setText("1.3");
				// okPressed is not public. Calling it applies the page's values as the OK button
				// would.
				Method ok = JavacardPropertyDialog.class.getDeclaredMethod("okPressed");
				ok.setAccessible(true);
				ok.invoke(dlg[0]);
				return null;
			}
		});
		// The .jcop save runs in a job, so the file is polled rather than read once.
		assertTrue(".jcop keeps the change", UI.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String s = new String(p.getFile(".jcop").getContents().readAllBytes(), "UTF-8");
				return s.contains("1.3");
			}
		}));
		// the change touches the package: the auto-build converts it again, with no source edited
		final String path = p.getFile("bin/com/acme/prop/javacard/prop.cap").getLocation().toOSString();
		final CapFile[] cap = new CapFile[1];
		assertTrue("CAP with the new package AID", UI.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					cap[0] = new CapFile(path, "com.acme.prop");
					// A000000077080202 differs from the old AID only in its seventh byte, 01
					// becoming 02. Until the rebuild lands, the CAP still has 01 or cannot be read
					// yet.
					return cap[0].pkgId[6] == 2;
				} catch (Exception e) {
					return false;
				}
			}
		}));
		assertArrayEquals(new byte[] { (byte)0xA0, 0, 0, 0, 0x77, 8, 2, 2 }, cap[0].pkgId);
		// The version text 1.3 is kept as major in the high byte and minor in the low one: 0x0103.
		assertEquals(0x0103, cap[0].pkgVersion);
		assertArrayEquals(new byte[] { (byte)0xA0, 0, 0, 0, 0x77, 8, 1, 1, 1 }, cap[0].aids[0]);
	}
}
