/*
 * Modal JavaCard property dialog with one page per JCOP element, built from a
 * JavaCardPreferenceManager. open preselects the node of a given element. okPressed gathers the
 * save runnable of every page that was created. It runs them in one pass inside a workspace
 * operation and the model's run method, then closes whatever the outcome.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.properties;

import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer.JCOPModelLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;

public class JavacardPropertyDialog extends PreferenceDialog {
	private JavacardPropertyDialog(Shell parentShell,  PreferenceManager manager, IJCOPElement el) {
		super(parentShell, manager);
		if (el != null)
			setSelectedNodePreference(el.getId());
	}
	
	/**
	 * The provider is disposed only after open returns, which for a dialog is after it closes;
	 * until then every node uses it for its labels.
	 */
	public static int open(Shell parentShell, IJCOPElement el) {
		LabelProvider provider = new JCOPModelLabelProvider(parentShell.getDisplay());
		int ret = new JavacardPropertyDialog(parentShell, new JavaCardPreferenceManager(provider), el).open();
		provider.dispose();
		return ret;
	}

	protected void okPressed() {
		// Disabled first so a second click cannot start another save while this one runs.
		getButton(IDialogConstants.OK_ID).setEnabled(false);

		final List list = new ArrayList();
		// Order 0 is pre-order traversal. Nodes that were never shown have no page and are
		// skipped, and each created page must implement IJavaCardPropertyPage for the cast to
		// hold.
		Iterator it = getPreferenceManager().getElements(0).iterator();
		while (it.hasNext()) {
			IPreferenceNode node = (IPreferenceNode) it.next();
			IJavaCardPropertyPage page = (IJavaCardPropertyPage) node.getPage();
			if (page != null)
				list.add(page.getPerformOKRunnable());
		}
		
		try {
			// Runs on the UI thread without forking and cannot be cancelled.
			new ProgressMonitorDialog(getShell()).run(false, false, new IRunnableWithProgress() {
				public void run(IProgressMonitor monitor) throws InvocationTargetException {
					try {
						ResourcesPlugin.getWorkspace().run(new IWorkspaceRunnable() {
							public void run(IProgressMonitor monitor) throws CoreException {
								try {
									((JavaCardPreferenceManager)getPreferenceManager()).model.run(new IRunnableWithProgress() {
										public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
											Iterator it = list.iterator();
											while (it.hasNext()) {
												((IRunnableWithProgress)it.next()).run(monitor);
											}
										}
										
									}, monitor);
								}
								catch (Exception e) {
									// Any failure is wrapped into a CoreException, then into an
									// InvocationTargetException, and in the end only logged.
									throw JCPlugin.newCoreException(null, e);
								}
							}
						}, monitor);
					}
					catch (CoreException e) {
						throw new InvocationTargetException(e);
					}
				}
			});
		}
		catch (Exception e) {
			JCPlugin.log(e);
		}
		
		close();
	}
}
