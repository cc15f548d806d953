/*
 * Opens the new-project wizard, either as a plain action or from a cheat sheet. The cheat sheet
 * can pass a template name as its first parameter. The result is reported through notifyResult:
 * true only when the dialog closes with OK, and false on cancel or on any exception, which is also
 * logged.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.NewProjectWizard;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.cheatsheets.ICheatSheetAction;
import org.eclipse.ui.cheatsheets.ICheatSheetManager;

public class NewJCOPProjectAction extends Action implements ICheatSheetAction {
	
	public NewJCOPProjectAction() {
	}
	
	public void run() {
		run(null, null);
	}
	
	/**
	 * A null or empty params array leaves the template unforced.
	 */
	public void run(String[] params, ICheatSheetManager manager) {
		String forcedTemplate = null;
		if (params != null && params.length >= 1) {
			forcedTemplate = params[0];
		}
		try {
			IWorkbench workbench= PlatformUI.getWorkbench();
			IWorkbenchWindow window= workbench.getActiveWorkbenchWindow();
			IWorkbenchPage page= window.getActivePage();
			
			NewProjectWizard npw = new NewProjectWizard(forcedTemplate);
			ISelection sel= page.getSelection();
			IStructuredSelection selection;
			// Selections that are not structured, such as text selections, are replaced by an
			// empty one, since the wizard's init only takes a structured selection.
			if (sel instanceof IStructuredSelection) {
				selection = (IStructuredSelection) sel;
			} else {
				selection = StructuredSelection.EMPTY;
			}
			npw.init(workbench, selection);
			WizardDialog dialog= new WizardDialog(window.getShell(), npw);
			int result = dialog.open();
			notifyResult(result == Window.OK);
		} catch(Exception e) {
			JCPlugin.log(e);
			notifyResult(false);
		}
	}
}
