package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

/**
 * A wizard with a finalized createPageControls() to ensure a valid license is present.
 */
public abstract class LicensedWizard extends Wizard {
    public LicensedWizard() {
        super();
    }
    public final void createPageControls(Composite pageContainer) {
        // Runs before any page control is built; final prevents subclasses from skipping this
        // check.
        JCPlugin.checkLicense(pageContainer.getShell());
        super.createPageControls(pageContainer);
    }
}
