package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.ui.views.meminfo.MemInfoView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.core.resources.IResource;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.Test;

/**
 * Debug on the simulation: the launch attaches to the simulator stand-in's JDWP port; when the
 * target suspends (here at a breakpoint where the simulator handles a command APDU), the memory
 * view (built past the licence check) shows the VM's mem field keys, labelled as plugin.xml says,
 * and their values.
 */
public class DebugLaunchTest {

	@Test
	public void debugAttachesAndMemoryViewShowsFieldsWhenSuspended() throws Exception {
		CardHost.project();
		CardHost.shellView();
		final MemInfoView mv = UI.sync(new Callable<MemInfoView>() {
			public MemInfoView call() throws Exception {
				return (MemInfoView)CardHost.showPastLicence("com.ibm.bluez.jcop.eclipse.views.meminfo", MemInfoView.class);
			}
		});
		// JDIDebugModel.createMethodBreakpoint (reflection: the test fragment compiles without the
		// jar nested in org.eclipse.jdt.debug)
		IBreakpoint bp = (IBreakpoint)Class.forName("org.eclipse.jdt.debug.core.JDIDebugModel")
			.getMethod("createMethodBreakpoint", IResource.class, String.class, String.class, String.class, boolean.class,
				boolean.class, boolean.class, int.class, int.class, int.class, int.class, boolean.class, java.util.Map.class)
			.invoke(null, ResourcesPlugin.getWorkspace().getRoot(), "cardtools.stubs.sim.SimCard", "process",
				"(Lcardtools/stubs/sim/SimCard$Session;[B)[B", true, false, false, -1, -1, -1, 0, true, null);
		ILaunch launch = CardHost.config("cardjobs-debug", true, null).doSave().launch(ILaunchManager.DEBUG_MODE, null);
		try {
			final IDebugTarget target = launch.getDebugTarget();
			assertNotNull("debugger attached", target);
			assertTrue(launch.getAttribute("com.ibm.bluez.jcop.eclipse.jdwpport").matches("\\d+"));
			UI.sync(new Callable<Object>() {
				public Object call() throws Exception {
					mv.selectionChanged(null, new StructuredSelection(target));
					return null;
				}
			});
			// the shell's first command APDU stops the simulator at the breakpoint
			List<String> rows = new ArrayList<String>();
			for (int i = 0; i < 600 && rows.size() < 5; i++) {
				Thread.sleep(100);
				rows = UI.sync(new Callable<List<String>>() {
					public List<String> call() throws Exception {
						List<String> l = new ArrayList<String>();
						for (TableItem it : ((Table)Wizards.field(mv, "table")).getItems())
							l.add(it.getText(0) + "=" + it.getText(1));
						return l;
					}
				});
			}
			assertEquals(rows.toString(), 5, rows.size());
			// the first key (EEPROM) with its label from plugin.xml; the total of the stand-in's memory
			assertTrue(rows.toString(), rows.get(0).matches("Persistent memory free \\(bytes\\)=\\d+"));
			assertTrue(rows.toString(), rows.get(1).endsWith("=65536"));
			// on again: the launch goes on to its end
			bp.delete();
			target.resume();
			CardHost.waitForShell(CardHost.shellView(), "SELECTABLE");
		} finally {
			CardHost.terminate(launch);
			if (bp.getMarker().exists())
				bp.delete();
		}
	}
}
