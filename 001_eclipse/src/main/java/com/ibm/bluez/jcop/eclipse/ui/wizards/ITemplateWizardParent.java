package com.ibm.bluez.jcop.eclipse.ui.wizards;

import org.eclipse.jface.wizard.Wizard;

/**
 * Services a parent wizard offers to template wizards: project name and folder paths, hosting
 * their UI, and a callback before finishing.
 */
public interface ITemplateWizardParent {
	
	/**
	 * Retrieves the name of the project to be created.
	 */
	String getProjectName();

	/**
	 * Retrieves the abolute file path of the <code>src</code> folder of the
	 * project to be created. 
	 */
	String getSrcPath();

	/**
	 * Retrieves the abolute file path of the <code>bin</code> folder of the
	 * project to be created. 
	 */
	String getBinPath();

	/**
	 * Provides the wizard to the parent so it can be shown.
	 */
	void initUI(Wizard wizard);
	
	/**
	 * Add request for wizard callback before successfully leaving the ui. 
	 */
	void requestCallback(ITemplateWizard wizard);
	

}
