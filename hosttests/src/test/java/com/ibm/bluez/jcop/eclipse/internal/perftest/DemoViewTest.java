package com.ibm.bluez.jcop.eclipse.internal.perftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.demos.ICardConfigurationSpec;
import com.ibm.bluez.jcop.eclipse.hosttests.CardHost;
import com.ibm.bluez.jcop.eclipse.hosttests.UI;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.launcher.Reader;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.demo.DemoView;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;

import cardtools.stubs.sim.CardSimulator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.junit.Test;

/**
 * The demo view (built past the licence check) lists the contributed demos; the perf-test demo's
 * card preparation uploads resources/perflet.cap to the simulator and installs its applet, and its
 * run (PerfTest with MiniPurse through TimeJCTerminal, all tests as the "all" scope runs them)
 * talks to that applet (the simulator's stand-in for it) to the end and writes the HTML report.
 */
public class DemoViewTest {

	@Test
	public void demoListedAndPerfDemoRunsAgainstSimulator() throws Exception {
		final DemoView dv = UI.sync(new Callable<DemoView>() {
			public DemoView call() throws Exception {
				return (DemoView)CardHost.showPastLicence("com.ibm.bluez.jcop.eclipse.views.demo", DemoView.class);
			}
		});
		List<String> links = UI.sync(new Callable<List<String>>() {
			public List<String> call() throws Exception {
				List<String> l = new ArrayList<String>();
				links((Composite)com.ibm.bluez.jcop.eclipse.hosttests.Wizards.field(dv, "cmpDemo"), l);
				return l;
			}
		});
		assertTrue(links.toString(), links.contains("Performance test"));

		// no reader here: preparing the card through the view says so
		final PerfTestDemo demo = new PerfTestDemo();
		demo.init("com.ibm.bluez.jcop.eclipse.demos.perftest", "Performance test", null, dv);
		IStatus st = UI.sync(new Callable<IStatus>() {
			public IStatus call() throws Exception {
				return demo.prepareCard(dv.getSite().getShell(), new NullProgressMonitor());
			}
		});
		assertEquals(JCPlugin.getString("views.demo.noreaders"), st.getMessage());

		CardSimulator sim = new CardSimulator(0);
		try {
			// what prepareCard asks the framework for, processed on the simulator's terminal
			ICardConfigurationSpec ccs = dv.newCardConfigurationSpec();
			ccs.delete(new AID("|perflet.app"), true);
			ccs.delete(new AID("|perflet"), true);
			ccs.upload(JCPlugin.getBasePath().append("resources/perflet.cap"));
			ccs.install(new AID("|perflet"), new AID("|perflet.app"), null, null);
			JCTerminal term = JCTerminal.getInstance("Remote", "localhost:" + sim.getPort());
			term.open();
			st = dv.process(new JCard(term, null, 500), ccs, new NullProgressMonitor());
			term.close();
			assertTrue(st.getMessage(), st.isOK());
			assertEquals(1, sim.getCard().appletCount());

			PerfTestDemo.TestRunner tr = new PerfTestDemo.TestRunner(
				new Reader("sim", "simulator", "Remote", "localhost:" + sim.getPort()), "Simulator", 0, 15, 3);
			tr.run(new NullProgressMonitor());
			assertTrue(tr.getIndexFile().toFile().exists());
			String report = new String(Files.readAllBytes(tr.getOutDir().append("simulator.html").toFile().toPath()));
			assertTrue(report, report.contains("Overall Result:") && report.contains("arrayCopy RAM (x10) (Repeat)"));
			assertTrue(new File(tr.getOutDir().toFile(), "bg.jpg").exists());
		} finally {
			sim.close();
		}
	}

	private static void links(Composite c, List<String> l) {
		for (Control k : c.getChildren()) {
			if (k instanceof Hyperlink)
				l.add(((Hyperlink)k).getText());
			if (k instanceof Composite)
				links((Composite)k, l);
		}
	}
}
