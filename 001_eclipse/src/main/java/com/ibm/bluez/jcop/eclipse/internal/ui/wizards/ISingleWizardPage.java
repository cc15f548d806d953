package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import org.eclipse.jface.wizard.IWizardPage;

/**
 * A wizard page that takes the wizard's input and produces the wizard's result object.
 */
public interface ISingleWizardPage extends IWizardPage
{
	/**
	 * Called to initialize this page with the input object of the wizard.
	 * 
	 * @param input wizard input, if any, NULL otherwise
	 */
	void initialize(Object input);
	
	/**
	 * Performs all UI finish actions needed to extract data for use
	 * by the wizard.
	 *  
	 * @return wizard configuration object
	 */
	Object performFinish();
}
