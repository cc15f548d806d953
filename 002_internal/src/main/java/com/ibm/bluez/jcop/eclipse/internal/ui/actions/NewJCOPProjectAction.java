/*
 * Opens the new-project wizard in a modal dialog, either as a plain action or from a cheat sheet,
 * and tells the cheat sheet whether the user finished it. Cheat-sheet parameters can force a
 * template wizard id, which goes into the wizard before the wizard is initialised with the current
 * workbench selection.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.NewProjectWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;

/**
 * Run the new project wizard
 */
public class NewJCOPProjectAction extends Action implements ICheatSheetAction {
	
	/**
	 * Run action
	 */
	public void run() {
		// A plain action run has no cheat-sheet parameters, so no template is forced.
		run(null, null);
	}
	
	public void run(String[] params, ICheatSheetManager manager) {
		
		String forcedTemplate = null;
		
		// if there are parameters, check if any of the parameters
		// is a template wizard id
		if (params != null && params.length >= 1) {
			
			for (int i=0; i<params.length; i++) {
				
				// A parameter counts only if it contains ".templatewizards." after its first
				// character; if several parameters match, the last one wins.
				if (params[i] != null && params[i].indexOf(".templatewizards.") > 0) {
					
					forcedTemplate = params[i];
				}
			}
		}
		
		try {
			IWorkbench workbench = PlatformUI.getWorkbench();
			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			IWorkbenchPage page = window.getActivePage();
			
			NewProjectWizard npw = new NewProjectWizard(forcedTemplate);
			ISelection sel = page.getSelection();
			// A selection that is not structured, such as a text selection, is replaced by an
			// empty one because the wizard's init takes a structured selection.
			IStructuredSelection selection = (sel instanceof IStructuredSelection) 
											? (IStructuredSelection)sel 
											: StructuredSelection.EMPTY;
			npw.init(workbench, selection);
			
			WizardDialog wd = new WizardDialog(
					window.getShell(),
					npw);
			int result = wd.open();
			// Success is reported only when the dialog ends with OK, so cancelling reports
			// failure.
			notifyResult(result == WizardDialog.OK);
		} catch (Exception e) {
			// Any exception while preparing or opening the wizard is logged and reported as
			// failure instead of reaching the caller.
			JCPlugin.log(e);
			notifyResult(false);
		}
	}
}
