package com.ibm.bluez.jcop.eclipse.demos;

import com.ibm.bluez.jcop.eclipse.core.IAID;

import org.eclipse.core.runtime.IPath;

/**
 * A card configuration specification.
 *  
 */
public interface ICardConfigurationSpec {
    /**
     * Uploads the packages found in the given directory.
     */
    public void upload (IPath dir);
    /**
     * Installs applet appAid from package packAid as instance instAid, with params as installation
     * data.
     */
    public void install (IAID packAid, IAID appAid, IAID instAid, byte[] params);
    /**
     * Deletes by AID; with ignoreError set, a failed delete is skipped.
     */
    public void delete (IAID aid, boolean ignoreError);
}
