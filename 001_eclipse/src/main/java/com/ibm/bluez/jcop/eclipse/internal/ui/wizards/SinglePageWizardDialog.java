package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

/**
 * <p>
 * Provides a simple class that allows a single wizard page to be opened
 * as a dialog. Returns the object provided by <code>performFinish()</code>
 * through <code>open()</code>.
 * </p>
 * <p>
 * This class provides a simple way of providing a single wizard interface 
 * with SWT widgets for the user.
 * </p>
 */
public class SinglePageWizardDialog {

	private Shell shell;
	
	/**
	 * Creates the dialog on a specified shell.
	 * 
	 * @param shell The parent shell.
	 */
	public SinglePageWizardDialog(Shell shell) {
		this.shell = shell;
	}

	/**
	 * Opens the single page wizard dialog.
	 * 
	 * @param page The page to show.
	 * @param initObject The object to pass to <code>initialize()</code>.
	 * @return The value returned from <code>performFinish()</code>.
	 */
	public Object open(ISingleWizardPage page, Object initObject) {
		SinglePageWizard wiz = new SinglePageWizard(page, initObject);
		// The dialog blocks until it closes, so the return object is read only after finish or
		// cancel.
		new WizardDialog(shell, wiz).open();

		// Holds null after cancel, and also if the dialog is closed without performFinish being
		// called.
		return wiz.getReturnObject();
	}
	
	private static final class SinglePageWizard extends Wizard {
		
		private ISingleWizardPage page;
		private Object initObject;
		private Object returnObject;
		
		public SinglePageWizard(ISingleWizardPage page, Object initObject) {
			this.page = page;
			this.initObject = initObject;
			
			setWindowTitle(page.getTitle());
			addPage(page);
		}
		
		public void createPageControls(Composite pageContainer) {
			super.createPageControls(pageContainer);
			// Runs after the page controls exist, so initialize can fill in widgets.
			page.initialize(initObject);
		}

		public boolean performFinish() {
			returnObject = page.performFinish();
			// Always lets the dialog close; the page's result is passed back as it is, even when
			// it is null.
			return true;
		}
		
		public boolean performCancel() {
			returnObject = null;
			return true;
		}
		
		public Object getReturnObject() {
			return returnObject;
		}

	}

}
