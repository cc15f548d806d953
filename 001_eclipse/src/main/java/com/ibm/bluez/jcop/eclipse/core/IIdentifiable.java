package com.ibm.bluez.jcop.eclipse.core;

/**
 * An element that is a CAP file component with an
 * Application Identifier.
 */
public interface IIdentifiable {
    /**
     * Returns the AID of this component.
     */
    public IAID getAID ();
}
