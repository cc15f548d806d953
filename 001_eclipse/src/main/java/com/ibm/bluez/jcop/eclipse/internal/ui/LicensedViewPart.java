package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * A view part with a finalized createPartControl to ensure a valid license is present.
 */
public abstract class LicensedViewPart extends ViewPart {
    public LicensedViewPart() {
        super();
    }
    public final void createPartControl(Composite parent) {
        // Runs before any subclass UI is built; final prevents subclasses from skipping this
        // check.
        JCPlugin.checkLicense(parent.getShell());
        __createPartControl(parent);
    }
    /**
     * Subclasses build their view here in place of createPartControl.
     */
    protected abstract void __createPartControl(Composite parent);
}
