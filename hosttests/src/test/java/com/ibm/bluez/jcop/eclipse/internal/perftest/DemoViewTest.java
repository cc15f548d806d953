package com.ibm.bluez.jcop.eclipse.internal.perftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.hosttests.CardHost;
import com.ibm.bluez.jcop.eclipse.hosttests.UI;
import com.ibm.bluez.jcop.eclipse.hosttests.Wizards;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.demo.DemoView;

import cardtools.stubs.sim.CardSimulator;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.Test;

/**
 * The demo view (built past the licence check) lists the contributed demos. With no reader,
 * preparing the card says so; with the simulator's reader (the stand-ins' setting) chosen in the
 * view's reader menu, the perf-test demo's page, opened through its link, prepares the card
 * (uploads resources/perflet.cap and installs its applet, the simulator's stand-in for it) and
 * runs the tests up to the chosen one from its Run button, and its browser shows the report.
 */
public class DemoViewTest {
	/**
	 * The demo's name is both its link text and the title of its confirmation dialog.
	 */
	private static final String DEMO = "Performance test";

	@Test
	public void perfDemoPreparesAndRunsFromItsPageOnTheChosenReader() throws Exception {
		final DemoView dv = UI.sync(new Callable<DemoView>() {
			public DemoView call() throws Exception {
				return (DemoView)CardHost.showPastLicence("com.ibm.bluez.jcop.eclipse.views.demo", DemoView.class);
			}
		});
		final Composite cmpDemo = (Composite)Wizards.field(dv, "cmpDemo");
		final Hyperlink link = UI.sync(new Callable<Hyperlink>() {
			public Hyperlink call() throws Exception {
				for (Control c : controls(cmpDemo))
					if (c instanceof Hyperlink && DEMO.equals(((Hyperlink)c).getText()))
						return (Hyperlink)c;
				return null;
			}
		});
		assertNotNull(link);

		// no reader here: preparing the card through the view says so
		final PerfTestDemo nodemo = new PerfTestDemo();
		// A separate demo object is used for the no-reader check, made before the reader property
		// is set.
		nodemo.init("com.ibm.bluez.jcop.eclipse.demos.perftest", DEMO, null, dv);
		IStatus st = UI.sync(new Callable<IStatus>() {
			public IStatus call() throws Exception {
				return nodemo.prepareCard(dv.getSite().getShell(), new NullProgressMonitor());
			}
		});
		// Compared with the translated message, so the key must resolve.
		assertEquals(JCPlugin.getString("views.demo.noreaders"), st.getMessage());

		final CardSimulator sim = new CardSimulator(0);
		// The reader menu label below is built from the same host and port. The property is
		// cleared in finally.
		System.setProperty("cardtools.simreader", "localhost:" + sim.getPort());
		try {
			// Opens the reader drop-down and runs the entry whose text starts with this label.
			UI.runToolbarAction(dv, "views.demo.selectReader", "Simulator localhost:" + sim.getPort());
			// Queued rather than synced so this thread stays free to poll currentDemo until the
			// page is open.
			UI.display().asyncExec(new Runnable() {
				public void run() {
					((IAction)link.getHref()).run();
				}
			});
			assertTrue(UI.waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return Wizards.field(dv, "currentDemo") instanceof PerfTestDemo;
				}
			}));

			// Prepare opens a modal confirmation that would hold a syncExec. Queueing it lets
			// confirm answer from this thread.
			UI.display().asyncExec(new Runnable() {
				public void run() {
					UI.toolbarAction(dv, "views.demo.prepare").run();
				}
			});
			confirm();
			assertTrue(UI.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					// One applet on the simulated card means the upload and install have ended.
					return sim.getCard().appletCount() == 1;
				}
			}));

			// card name, scope "up to" test 3, then Run
			final List<Control> page = UI.sync(new Callable<List<Control>>() {
				public List<Control> call() throws Exception {
					List<Control> all = controls(cmpDemo);
					List<Spinner> spinners = new ArrayList<Spinner>();
					for (Control c : all) {
						if (c instanceof Text)
							((Text)c).setText("Sim Card");
						if (c instanceof Spinner)
							spinners.add((Spinner)c);
					}
					click(cmpDemo, "perftest.scope.upto");
					// The second spinner, in control order, is taken as the test number of the "up
					// to" scope. Reordering the page's spinners moves it.
					spinners.get(1).setSelection(3);
					return all;
				}
			});
			Browser browser = null;
			for (Control c : page)
				if (c instanceof Browser)
					browser = (Browser)c;
			final Browser results = browser;
			// Run also asks for confirmation first, hence the asyncExec followed by confirm.
			UI.display().asyncExec(new Runnable() {
				public void run() {
					click(cmpDemo, "perftest.run.start");
				}
			});
			confirm();
			final String[] url = new String[1];
			assertTrue(UI.waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					url[0] = UI.sync(new Callable<String>() {
						public String call() {
							return results.getUrl();
						}
					});
					// The report names derive from the card name: "Sim Card" gives
					// sim_card-index.html and sim_card.html.
					return url[0].endsWith("/sim_card-index.html");
				}
			}));
			// The browser URL is a file URI. Its directory holds sim_card.html and bg.jpg.
			File out = new File(new URI(url[0])).getParentFile();
			String report = new String(Files.readAllBytes(new File(out, "sim_card.html").toPath()));
			assertTrue(report, report.contains("Overall Result:") && report.contains("Sim Card"));
			assertTrue(new File(out, "bg.jpg").exists());
		} finally {
			System.clearProperty("cardtools.simreader");
			sim.close();
		}
	}

	/** Answers OK on the demo's confirmation (it asks for the card to be inserted). */
	private static void confirm() throws Exception {
		final Object w = UI.waitForWindow(DEMO);
		// Any other window with that title fails here, showing its toString.
		assertTrue(String.valueOf(w), w instanceof MessageDialog);
		UI.sync(new Callable<Object>() {
			public Object call() throws Exception {
				Method b = MessageDialog.class.getDeclaredMethod("buttonPressed", int.class);
				b.setAccessible(true);
				// Index 0 is the dialog's first button, the OK of this confirmation.
				b.invoke(w, 0);
				return null;
			}
		});
	}

	/** Presses the button with the plug-in's text for that key (a radio one as the user does: the others of its group off). */
	private static void click(Composite page, String key) {
		Button b = UI.button(page, JCPlugin.getString(key));
		assertNotNull(key, b);
		// Setting a radio button in code does not clear the others of its group, so they are
		// cleared by hand.
		for (Control c : b.getParent().getChildren())
			if (c instanceof Button && (c.getStyle() & SWT.RADIO) != 0)
				((Button)c).setSelection(false);
		b.setSelection(true);
		// setSelection alone fires nothing, so the page's listener is reached through this event.
		b.notifyListeners(SWT.Selection, new Event());
	}

	private static List<Control> controls(Composite c) {
		List<Control> l = new ArrayList<Control>();
		// Pre-order: each parent comes before its children.
		for (Control k : c.getChildren()) {
			l.add(k);
			if (k instanceof Composite)
				l.addAll(controls((Composite)k));
		}
		return l;
	}
}
