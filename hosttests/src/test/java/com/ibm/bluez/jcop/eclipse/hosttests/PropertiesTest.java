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
import java.util.Iterator;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * JavacardPropertyDialog (as the explorer opens it on a double click) with its package and applet
 * pages: the new AIDs and version are kept in .jcop and the next build's CAP carries them.
 */
public class PropertiesTest {

	@Test
	public void dialogChangesAidsAndVersionForTheNextBuild() throws Exception {
		final IProject p = Parts.basicProject("propp", "com.acme.prop", "Box", "A000000077080101", "A00000007708010101");
		IJavaProject jp = JavaCore.create(p);
		final IJCOPElement pkg = JCOPModelManager.getModel().find(jp.findPackageFragment(p.getFullPath().append("src/com/acme/prop")));
		final IJCOPElement applet = JCOPModelManager.getModel().find(jp.findType("com.acme.prop.Box"));
		assertNotNull(pkg);
		assertNotNull(applet);
		UI.display().asyncExec(new Runnable() {
			public void run() {
				JavacardPropertyDialog.open(UI.page().getWorkbenchWindow().getShell(), pkg);
			}
		});
		final JavacardPropertyDialog[] dlg = new JavacardPropertyDialog[1];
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
				// package page (selected), then the applet's node in the dialog's tree
				((ValidatedText)Wizards.field(dlg[0].getSelectedPage(), "txtPkgAid")).setText("A000000077080202");
				((ValidatedText)Wizards.field(dlg[0].getSelectedPage(), "txtPkgVersion")).setText("1.3");
				Iterator it = dlg[0].getPreferenceManager().getElements(PreferenceManager.PRE_ORDER).iterator();
				while (it.hasNext()) {
					IPreferenceNode n = (IPreferenceNode)it.next();
					if (n.getId().equals(applet.getId()))
						dlg[0].getTreeViewer().setSelection(new StructuredSelection(n), true);
				}
				((ValidatedText)Wizards.field(dlg[0].getSelectedPage(), "txtPkgAid")).setText("A00000007708020201");
				Method ok = JavacardPropertyDialog.class.getDeclaredMethod("okPressed");
				ok.setAccessible(true);
				ok.invoke(dlg[0]);
				return null;
			}
		});
		assertTrue(".jcop keeps the change", UI.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				String s = new String(p.getFile(".jcop").getContents().readAllBytes(), "UTF-8");
				return s.contains("1.3");
			}
		}));
		// the change touches the package: the auto-build converts it again
		final String path = p.getFile("bin/com/acme/prop/javacard/prop.cap").getLocation().toOSString();
		final CapFile[] cap = new CapFile[1];
		assertTrue("CAP with the new package AID", UI.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				try {
					cap[0] = new CapFile(path, "com.acme.prop");
					return cap[0].pkgId[6] == 2;
				} catch (Exception e) {
					return false;
				}
			}
		}));
		assertArrayEquals(new byte[] { (byte)0xA0, 0, 0, 0, 0x77, 8, 2, 2 }, cap[0].pkgId);
		assertEquals(0x0103, cap[0].pkgVersion);
		assertArrayEquals(new byte[] { (byte)0xA0, 0, 0, 0, 0x77, 8, 2, 2, 1 }, cap[0].aids[0]);
	}
}
