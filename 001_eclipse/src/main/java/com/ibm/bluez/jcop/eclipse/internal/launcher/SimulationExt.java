/*
 * Wraps one contribution to the simulations extension point. getSimulation creates a new
 * simulation object from the declared class and initialises it with the extension's id and name.
 * getConfigurationPage creates a settings page whose title carries the extension name.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObject;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.launcher.ISimulation;
import com.ibm.bluez.jcop.eclipse.launcher.ISimulationConfigurationPage;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class SimulationExt extends ExtensionObject {

	public static final String EXPOINT_SIMULATIONS = "com.ibm.bluez.jcop.eclipse.simulations";
	public static final String ELEMENT_SIMULATION = "simulation";
	private static final String ATTR_SIMULCLASS = "simulClass";
	private static final String ATTR_CONFIGPAGECLASS = "configPageClass";
	
	public SimulationExt() {
	}

	protected void init(IConfigurationElement element) {
	}
	
	/**
	 * A new instance on each call; any failure becomes a CoreException, which TargetSetting turns
	 * into an unavailable simulation.
	 */
	public ISimulation getSimulation() throws CoreException {
		try {
			ISimulation simul = (ISimulation)getConfigurationElement().createExecutableExtension(ATTR_SIMULCLASS);
			simul.init(getId(), getName());
			return simul;
		}
		catch (Exception e) {
			throw JCPlugin.newCoreException(null, e);
		}
	}
	
	/**
	 * Unlike getSimulation, failures here give null rather than an exception, so a missing or
	 * failing page class simply means no configuration page.
	 */
	public ISimulationConfigurationPage getConfigurationPage() {
		try {
			ISimulationConfigurationPage page = 
					(ISimulationConfigurationPage)getConfigurationElement().createExecutableExtension(ATTR_CONFIGPAGECLASS);
			page.setTitle(UIUtil.msg("simulconfig.title", getName()));
			return page;
		}
		catch (Exception e) {
			return null;
		}
	}
}
