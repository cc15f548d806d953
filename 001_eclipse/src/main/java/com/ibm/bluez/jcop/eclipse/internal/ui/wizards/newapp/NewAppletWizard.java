/*
 * Wizard that creates a Java Card applet class and assigns AIDs to the class and to its package.
 * ClassPage collects the type and the package, and AIDsPage collects the two AIDs. The constructor
 * registers AIDsPage as a listener of ClassPage so that package choices reach it. On Finish the
 * type is created and the AIDs are applied in one workspace operation, after which the new class
 * is revealed and opened.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.newapp;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPModel;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.LicensedWizard;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public class NewAppletWizard extends LicensedWizard implements INewWizard {
	
	ClassPage page1;
	private AIDsPage page2;
	IWorkbench fWorkbench;
	private IStructuredSelection fSelection;
	
	
	public NewAppletWizard() {
		setNeedsProgressMonitor(true);

		page1= new ClassPage("page1");  //$NON-NLS-1$
		page2 = new AIDsPage("page2");  //$NON-NLS-1$
		page1.addListener(page2);
		
		setWindowTitle(JCPlugin.getString("wizards.newapp.title"));  //$NON-NLS-1$
	}
	

	public void addPages() {
		addPage(page1);
		addPage(page2);
		// This runs after both pages are added and uses the selection stored by the earlier
		// init(IWorkbench, IStructuredSelection) call.
		page1.init(fSelection);
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		fWorkbench = workbench;
		fSelection = selection;
	}

	public boolean performFinish() {

		// The AIDs are read here, outside the runnable, from the page widgets.
		final IAID paid = page2.getPackageAID();
		final IAID aaid = page2.getAppletAID();

		try {
			// The work is not forked, so it runs in the UI thread, and it can be cancelled.
			getContainer().run(false, true, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						JavaCore.run(new IWorkspaceRunnable() {
							public void run(final IProgressMonitor monitor) throws CoreException {
								try {
									page1.createType(monitor);
								} catch (final InterruptedException e) {
									// Cancellation is wrapped in a CoreException to leave the
									// workspace runnable. It is unwrapped below, so the wizard
									// sees an InterruptedException.
									throw JCPlugin.newCoreException(null, e);
								}
								final IType type = page1.getCreatedType();
								final IJCOPModel model = JCOPModelManager.getModel();
								final IJavaElement pf = type.getAncestor(IJavaElement.PACKAGE_FRAGMENT);
								final IJCOPPackage jcpkg = (IJCOPPackage) model.find(pf);
								// A package the JCOP model already knows gets its AID at once. For
								// an unknown package the AID is only scheduled, and the applet AID
								// of the new type is always scheduled.
								if (jcpkg != null) {
									jcpkg.setAID(paid, monitor);
								}
								else {
									model.scheduleNewAID(pf, paid);
								}
								model.scheduleNewAID(type, aaid);
								final IWorkbenchPage page = fWorkbench.getActiveWorkbenchWindow().getActivePage();
								if (page != null) {
									// Revealing the resource and opening the editor are queued on
									// the display, so they run after the workspace operation
									// returns; errors there are only logged.
									getShell().getDisplay().asyncExec(new Runnable() {
										public void run() {
											try {
												BasicNewResourceWizard.selectAndReveal(type.getResource(), fWorkbench.getActiveWorkbenchWindow());
												JavaUI.openInEditor(type);
											} catch (final Exception e) {
												JCPlugin.log(e);
											}
										}
									});
								}
							}
						}, monitor);
					} catch (final CoreException e) {
						if (e.getCause() instanceof InterruptedException) {
							throw (InterruptedException) e.getCause();
						}
						throw new InvocationTargetException(e);
					}
				}
			});
		} catch (final InvocationTargetException e) {
			// Returning false keeps the wizard open after a failure or a cancel.
			return false;
		} catch (final InterruptedException e) {
			return false;
		}
		return true;
	}
	
}
