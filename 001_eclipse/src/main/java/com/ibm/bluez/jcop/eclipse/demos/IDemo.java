package com.ibm.bluez.jcop.eclipse.demos;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;

/**
 * Interface for demos.
 */
public interface IDemo {
    /**
     * Creates controls belonging to the demo component.
     * @param parent the parent composite under which the
     * controls are to be created
     * @return the control containing the created controls
     */
    Control createControls(Composite parent, FormToolkit toolkit);

    /**
     * Called when the demo's control should take keyboard focus.
     */
    void setFocus();

    /**
     * Inits the demo component.
     * @param title the demo component's title without acronym
     * @param acronym the unique acronym
     * @param prefs preferences, may be null
     */
    void init(String acronym, String title, Map prefs, IDemoFramework dfw);

    /**
     * Returns true if the demo supports a card preparation.
     */
    boolean supportsPrepareCard();

    /**
     * Prepares a connected card for a demo.
     */
    IStatus prepareCard (Shell shell, IProgressMonitor mon);

    /**
     * Releases the resources created in createControls and init.
     */
    void dispose();
}
