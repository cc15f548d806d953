/*
 * Wizard page for the simulator settings, built on `SimulationConfigPage`. Its constructor clears
 * the fab key file settings held in `JCPlugin`. `createControl` always adds the port options, and
 * adds the debug-executable and fab-key sections only when the superclass reports them enabled.
 * `performFinish` empties the inherited `values` map before the superclass gathers the
 * configuration.
 */
package com.ibm.bluez.jcop.eclipse.internal.simul;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public class NJCOPSimulationConfigPage extends SimulationConfigPage {
	public NJCOPSimulationConfigPage() {
		super("com.ibm.bluez.jcop.eclipse.simulconfigpages.njcop");
		// Clears the fab key file and address file stored in `JCPlugin`, so each new page starts
		// unmodified.
		initFabkeyFilename();
	}
	
	public void initialize(Object obj) {
		super.init(obj);
	}
	
	public Object performFinish() {
		// Emptying first keeps entries from an earlier finish out of the new configuration.
		values.clear();
		super.finishConfig();
		return null;
	}
	
	public static final String JCOP_DEF_FABKEY = "default_fabkey";
	
	protected void initFabkeyFilename() {
		JCPlugin.setFabkeyFile(null);
		JCPlugin.setFabkeyAdressFile(null);
		isFabkeyModified = false;
	}
	
	public void createControl(Composite parent) {
		Composite co = new Composite(parent, SWT.NONE);
		co.setLayout(UIUtil.gridLayout(1));
		super.createPortComposite(co, JCPlugin.getString("simulconfig.njcop.remote"),
 									  JCPlugin.getString("simulconfig.njcop.listenRandom"),
 									  JCPlugin.getString("simulconfig.njcop.listenDefault"));
		if(isWithJcopDebug()){
			UIUtil.createVerticalSpacer(co, 1);
			super.createDebugComposite(co, JCPlugin.getString("simulconfig.njcop.useIndJcopExe"),
										   JCPlugin.getString("simulconfig.njcop.chooseExeLocation"));
		}
		if(isWithFabkeyEdit()){
			UIUtil.createVerticalSpacer(co, 1);
			super.createFabEditComposite(co);
		}
		setControl(co);
	}
		
	public String getInfoLabel(Map values) { return null; }
	
	/**
	 * Always returns the same id, whatever the map holds.
	 */
	public String getFabkeyTempID(Map values){ return "default_config";	}
}
