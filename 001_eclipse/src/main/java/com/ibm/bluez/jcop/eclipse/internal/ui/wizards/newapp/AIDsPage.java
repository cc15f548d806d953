/*
 * Second page of the new-applet wizard, collecting the package AID and the applet AID. ClassPage
 * pushes the chosen package fragment through packageFragmentUpdate. That call fills the read-only
 * package field and locks the package AID field when the package already has an AID. Edits to
 * either AID field rerun check, which fills one shared StatusInfo and hands it to the page status.
 * NewAppletWizard reads both AIDs through the two getters when Finish is pressed.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.newapp;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.AIDText;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.StatusInfo;

import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

public class AIDsPage extends NewElementWizardPage implements PackageFragmentListener {
	
	private Text txtPackage;
	/**
	 * The package AID field also displays an existing package's AID; its enabled state tells
	 * __check whether the value is user input that must be validated.
	 */
	private AIDText txtAidPackage, txtAidApplet;
	
	public AIDsPage(String id) {
		super(id);
		setTitle(JCPlugin.getString("wizards.pages.aids.title"));  //$NON-NLS-1$
		setDescription(JCPlugin.getString("wizards.pages.aids.desc"));  //$NON-NLS-1$
	}
	
	public void packageFragmentUpdate(final IPackageFragment fragment) {
		// The class page already reports while the wizard adds its pages (NewTypeWizardPage's
		// init), before this page has controls; it reports again once a type name is typed.
		if (txtPackage == null)
			return;
		txtPackage.setText(fragment.getElementName());
		// A package the JCOP model already knows with an AID keeps that AID: the field shows it
		// and is locked, so a second one can't be entered. Otherwise editing is enabled again,
		// which also undoes a lock left by an earlier package.
		final IJCOPPackage jcpkg = (IJCOPPackage) JCOPModelManager.getModel().find(fragment);
		if (jcpkg != null) {
			final IAID aid = jcpkg.getAID();
			if (aid != null) {
				txtAidPackage.setAID(aid);
				txtAidPackage.setEnabled(false);
				return;
			}
		}
		txtAidPackage.setEnabled(true);
	}

	/**
	 * Only a name is given, so no model lookup is made and the package AID always stays editable.
	 */
	public void packageFragmentUpdate(String fragment) {
		txtPackage.setText(fragment);
		txtAidPackage.setEnabled(true);
	}

	public void createControl(Composite parent) {
		final Composite co = new Composite(parent, SWT.NONE);
		final GridLayout ly = new GridLayout(1, false);
		co.setLayout(ly);
		Label lbl;
		
		lbl = new Label(co, SWT.NONE);
		lbl.setText(JCPlugin.getString("common.Package"));  //$NON-NLS-1$
		lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		txtPackage = new Text(co, SWT.SINGLE | SWT.BORDER | SWT.READ_ONLY);
		txtPackage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		lbl = new Label(co, SWT.NONE);
		lbl.setText(JCPlugin.getString("common.PackageAID"));  //$NON-NLS-1$
		lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		txtAidPackage = new AIDText(co, SWT.NONE);
		txtAidPackage.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		UIUtil.createDivider(co, 1);

		lbl = new Label(co, SWT.NONE);
		lbl.setText(JCPlugin.getString("common.AppletAID"));  //$NON-NLS-1$
		lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));

		txtAidApplet = new AIDText(co, SWT.NONE);
		txtAidApplet.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
		
		final Listener listener = new Listener() {
			public void handleEvent(Event event) {
				check();
			}
		};
		txtAidPackage.addListener(SWT.Modify, listener);
		txtAidApplet.addListener(SWT.Modify, listener);
		
		setControl(co);
		
		// Sets the page status once, before any modify event has fired.
		check();
	}
	
	private StatusInfo fStatus = new StatusInfo();
	
	private void check() {
		__check();
		updateStatus(fStatus);
	}
	
	/**
	 * The package AID is checked first, and only while editable, since a locked value came from
	 * the model. The first failure wins, so an invalid applet AID is reported only once the
	 * package AID passes.
	 */
	private void __check() {
		if (txtAidPackage.getEnabled() && !txtAidPackage.getAID().isValid()) {
			fStatus.setError(JCPlugin.getString("wizards.pages.aids.pkgAidInvalid"));  //$NON-NLS-1$
		}
		else if (!txtAidApplet.getAID().isValid()) {
			fStatus.setError(JCPlugin.getString("wizards.pages.aids.appAidInvalid"));  //$NON-NLS-1$
		}
		else
			fStatus.setOK();
	}
	
	/**
	 * While the field is locked this returns the existing package's AID shown in it.
	 */
	public IAID getPackageAID() {
		return txtAidPackage.getAID();
	}
	
	public IAID getAppletAID() {
		return txtAidApplet.getAID();
	}

}
