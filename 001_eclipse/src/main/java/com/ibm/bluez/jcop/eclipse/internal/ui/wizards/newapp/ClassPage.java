/*
 * First page of the new-applet wizard, built on JDT's new-type page with the superclass fixed to
 * javacard.framework.Applet. Every field change runs doStatusUpdate, which adds two checks to the
 * inherited statuses: the package must not be the default one, and the source folder's project
 * must have the JCOP nature. When the combined status leaves the page complete, the package
 * fragment is sent to every registered PackageFragmentListener. When the type is created,
 * createTypeMembers adds install and process methods generated from templates.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.newapp;

import com.ibm.bluez.jcop.eclipse.internal.JCOPNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.StatusInfo;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template.BasicAppletMethodContributor;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template.IImportsManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.wizards.NewTypeWizardPage;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class ClassPage extends NewTypeWizardPage {
	
	/**
	 * Filled through addListener; the HashSet ignores duplicates and calls listeners in no fixed
	 * order.
	 */
	private Set/*<PackageFragmentListener>*/ listeners;

	public ClassPage(String id) {
		super(true, id);
		setTitle(JCPlugin.getString("wizards.pages.appclass.title"));  //$NON-NLS-1$
		setDescription(JCPlugin.getString("wizards.pages.appclass.desc"));  //$NON-NLS-1$
		listeners = new HashSet();
	}
	
	public void init(IStructuredSelection selection) {
		final IJavaElement jelem= getInitialJavaElement(selection);
		initContainerPage(jelem);
		initTypePage(jelem);
		// False makes the superclass field read-only, so every class created here extends Applet.
		setSuperClass("javacard.framework.Applet", false);
		// This runs before the controls exist, so listeners may be notified while their own pages
		// still have no widgets.
		doStatusUpdate();
	}
	
	protected void createTypeMembers(final IType newType, final ImportsManager imports, final IProgressMonitor monitor) throws CoreException {
		// JDT's ImportsManager is wrapped so that the template code, which only knows
		// IImportsManager, can add imports while it builds the method source.
		final IImportsManager impman = new ImportManagerWrapper(imports);
		newType.createMethod(BasicAppletMethodContributor.getInstallMethod(newType.getElementName(), impman), null, false, monitor);
		newType.createMethod(BasicAppletMethodContributor.getProcessMethod(impman), null, false, monitor);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		final Composite co= new Composite(parent, SWT.NONE);
		final int nColumns= 4;
		final GridLayout layout= new GridLayout();
		layout.numColumns= nColumns;
		co.setLayout(layout);

		createContainerControls(co, nColumns);
		createPackageControls(co, nColumns);
		createSeparator(co, nColumns);
		createTypeNameControls(co, nColumns);
		createSuperClassControls(co, nColumns);
		createSuperInterfacesControls(co, nColumns);

		setControl(co);
	}

	/**
	 * Copies of the inherited package and container statuses, so that extra errors can be set
	 * without altering fPackageStatus or fContainerStatus.
	 */
	private StatusInfo fPkg2Status = new StatusInfo(), fPrj2Status = new StatusInfo();
	
	private void doStatusUpdate() {
		IPackageFragment pf = getPackageFragment();
		// An existing package error is kept as it is; only a package that is otherwise fine is
		// rejected when it is missing or the default one.
		if (!(fPackageStatus.matches(IStatus.ERROR))) {
			if ((pf == null) || pf.isDefaultPackage()) {
				fPkg2Status.setError(JCPlugin.getString("wizards.pages.appclass.defaultPkg"));  //$NON-NLS-1$
			}
			else
				fPkg2Status.setStatus(fPackageStatus);
		}
		else {
			fPkg2Status.setStatus(fPackageStatus);
		}
		fPrj2Status.setStatus(fContainerStatus);
		// The root text is resolved against the workspace; any exception, or a path that matches
		// no resource, leaves the copied container status unchanged.
		try {
			IPath path = new Path(getPackageFragmentRootText());
			IResource res = getWorkspaceRoot().findMember(path);
			if (res != null) {
				IProject prj = res.getProject();
				if (prj != null) {
					if (JCOPNature.isJCOPProject(prj) == false) {
						fPrj2Status.setError(JCPlugin.getString("wizards.pages.appclass.notJCOP"));  //$NON-NLS-1$
					}
				}
			}
		}
		catch (Exception e) {  }
		IStatus[] stati= new IStatus[] {fPrj2Status, fPkg2Status, fTypeNameStatus, fModifierStatus,
		 fSuperClassStatus, fSuperInterfacesStatus};
		updateStatus(stati);
		// Listeners hear only about a package chosen on a fully valid page.
		if (isPageComplete()) {
			notifyListeners(getPackageFragment());
		}
	}

	protected void handleFieldChanged(String fieldName) {
		doStatusUpdate();
	}
	
	public void addListener(final PackageFragmentListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(final PackageFragmentListener listener) {
		listeners.remove(listener);
	}

	private void notifyListeners(IPackageFragment fragment) {
		final Iterator it = listeners.iterator();
		while (it.hasNext()) {
			final PackageFragmentListener l = (PackageFragmentListener) it.next();
			l.packageFragmentUpdate(fragment);
		}
	}
	
	private static class ImportManagerWrapper implements IImportsManager {
		private final ImportsManager manager;
		
		public ImportManagerWrapper(ImportsManager manager) {
			this.manager = manager;
		}

		public String addImport(String qualifiedTypeName) {
			return manager.addImport(qualifiedTypeName);
		}
		
	}
	
}
