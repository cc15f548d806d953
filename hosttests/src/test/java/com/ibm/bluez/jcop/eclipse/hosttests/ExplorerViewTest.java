package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer.JCOPExplorerPart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/** The Java Card explorer lists projects, packages, applets and their AIDs. */
public class ExplorerViewTest {

	@Test
	public void explorerListsProjectPackageAppletAndAids() throws Exception {
		Parts.basicProject("explp", "com.acme.expl", "Card", "A000000077040101", "A00000007704010101");
		List<String> labels = UI.sync(new Callable<List<String>>() {
			public List<String> call() throws Exception {
				Shell shell = new Shell(UI.display());
				try {
					JCOPExplorerPart view = new JCOPExplorerPart();
					Parts.createPastLicence(view, shell);
					TreeViewer tv = (TreeViewer)Wizards.field(view, "treeViewer");
					tv.expandAll();
					List<String> l = new ArrayList<String>();
					collect(tv.getTree().getItems(), "", l);
					return l;
				} finally {
					shell.dispose();
				}
			}
		});
		String pkgAid = new AID("A000000077040101").getString();
		String appAid = new AID("A00000007704010101").getString();
		assertTrue(labels.toString(), labels.contains("explp"));
		assertTrue(labels.toString(), labels.contains("explp/com.acme.expl"));
		assertTrue(labels.toString(), labels.contains("explp/com.acme.expl/" + pkgAid));
		String applet = null;
		for (String s : labels)
			if (s.startsWith("explp/com.acme.expl/") && s.endsWith("/Card"))
				applet = s;
		assertTrue(labels.toString(), applet != null && labels.contains(applet + "/" + appAid));
	}

	/** Tree paths of all items, e.g. "project/package/AID". */
	static void collect(TreeItem[] items, String prefix, List<String> into) {
		for (TreeItem it : items) {
			into.add(prefix + it.getText());
			collect(it.getItems(), prefix + it.getText() + "/", into);
		}
	}
}
