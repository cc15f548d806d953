package com.ibm.bluez.jcop.eclipse.launcher;

import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.ISingleWizardPage;

import java.util.Map;

/**
 * Interface for pages which configure simulations. 
 * 
 */
public interface ISimulationConfigurationPage extends ISingleWizardPage {
	/**
	 * Builds the label text shown for a simulation from the given settings map.
	 */
	String getInfoLabel(Map settings);

}
