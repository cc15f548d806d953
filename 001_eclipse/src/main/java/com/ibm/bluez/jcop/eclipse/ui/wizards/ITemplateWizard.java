package com.ibm.bluez.jcop.eclipse.ui.wizards;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jface.wizard.IWizard;

/**
 * Wizard plugged into a parent wizard: it is initialized with the parent, then finishes extra work
 * on the created Java project.
 */
public interface ITemplateWizard extends IWizard {
	
	/**
	 * Initializes the wizard.
	 */
	void init(ITemplateWizardParent parentWizard);
	

	/**
	 * Extends the work to be done by the wizard.
	 */
	void finish(IJavaProject project, IProgressMonitor monitor) throws CoreException;
	
}
