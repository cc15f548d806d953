package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.ui.views.capinfo.CapInfoView;
import com.ibm.jc.JCInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.Test;

/** The CAP info view shows the built CAP of the selected package (read through com.ibm.jc.CapFile). */
public class CapInfoViewTest {

	@Test
	public void viewShowsVersionsAidsSizesAndImportsOfTheBuiltCap() throws Exception {
		// The package AID A000000077050101 and applet AID A00000007705010101 given here are
		// checked against the view below.
		final IProject p = Parts.basicProject("capinfop", "com.acme.info", "Meter", "A000000077050101", "A00000007705010101");
		final Shell[] shell = new Shell[1];
		final CapInfoView view = new CapInfoView();
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				shell[0] = new Shell(UI.display());
				view.init(Parts.site());
				Parts.createPastLicence(view, shell[0]);
				// the user selects the package (e.g. in the package explorer)
				view.selectionChanged(null, new StructuredSelection(JavaCore.create(p.getFolder("src/com/acme/info"))));
				return null;
			}
		});
		UI.settle(500);
		Map<String, TreeItem> rows = UI.sync(new Callable<Map<String, TreeItem>>() {
			public Map<String, TreeItem> call() throws Exception {
				// Rows are keyed by their "expandstate" data, which holds the row's label key; a
				// row without it would be keyed by null.
				Map<String, TreeItem> m = new HashMap<String, TreeItem>();
				for (TreeItem it : ((Tree)Wizards.field(view, "fTree")).getItems())
					m.put((String)it.getData("com.ibm.bluez.jcop.eclipse.views.capinfo.expandstate"), it);
				return m;
			}
		});
		try {
			// TreeItems may only be read on the UI thread, so the checks run inside UI.sync.
			UI.sync(new Callable<Object>() {
				public Object call() throws Exception {
					assertTrue(rows.keySet().toString(), rows.containsKey("views.capinfo.capFilePath"));
					assertTrue(rows.get("views.capinfo.capFilePath").getText().startsWith("CAP file: "));
					assertTrue(value(rows.get("views.capinfo.capFilePath")).endsWith("bin/com/acme/info/javacard/info.cap"));
					// Values are read by value(), i.e. from the size column or from the text after
					// "label: ".
					assertEquals("2.2", value(rows.get("views.capinfo.capFileVersion")));
					assertEquals("1.0", value(rows.get("views.capinfo.pkgVersion")));
					assertEquals(JCInfo.dataToString(new byte[] { (byte)0xA0, 0, 0, 0, 0x77, 5, 1, 1 }),
						value(rows.get("views.capinfo.pkgAID")));
					TreeItem cs = rows.get("views.capinfo.csCard");
					assertTrue(Integer.parseInt(value(rows.get("views.capinfo.csLoad"))) > 0);
					// The card-size row's children are the sizes of its parts, and they must add
					// up to the row's own total.
					int sum = 0;
					for (TreeItem s : cs.getItems())
						sum += Integer.parseInt(s.getText(1));
					assertEquals(Integer.parseInt(cs.getText(1)), sum);
					String imports = "";
					for (TreeItem s : rows.get("views.capinfo.importAIDs").getItems())
						imports += s.getText() + ";";
					assertTrue(imports, imports.contains(JCInfo.dataToString(new byte[] { (byte)0xA0, 0, 0, 0, 0x62, 1, 1 })));
					TreeItem[] apps = rows.get("views.capinfo.appAIDs").getItems();
					assertEquals(1, apps.length);
					// The one applet AID is the package AID with 01 appended.
					assertEquals(JCInfo.dataToString(new byte[] { (byte)0xA0, 0, 0, 0, 0x77, 5, 1, 1, 1 }), apps[0].getText());
					return null;
				}
			});
		} finally {
			UI.sync(new Callable<Object>() {
				public Object call() {
					view.dispose();
					shell[0].dispose();
					return null;
				}
			});
		}
	}

	/** The value of a row: its size column, or the text after "label: ". */
	static String value(TreeItem row) {
		// A row whose label lacks ": " gets indexOf -1, so -1 + 2 = 1 and only the first character
		// is dropped.
		return row.getText(1).length() > 0 ? row.getText(1) : row.getText().substring(row.getText().indexOf(": ") + 2);
	}
}
