package com.ibm.bluez.jcop.eclipse.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An applet element in the JCOP model; its AID comes from IIdentifiable and can be replaced
 * through setAID.
 */
public interface IJCOPApplet extends IJCOPElement, IIdentifiable {
    /**
     * The full superclass name of any applet.
     */
    public static final String APPLET_TYPE = "javacard.framework.Applet";

    /**
     * Sets the AID of the applet.
     */
    public void setAID (IAID aid, IProgressMonitor mon);

    /**
     * Returns the AID of this applet.
     */
    public IAID getAID ();
}
