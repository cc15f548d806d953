package com.ibm.bluez.jcop.eclipse.internal.ui.launcher;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPApplet;

/**
 * Describes one applet of an upload package and how it is to be installed; every getter is a plain
 * query with the null meanings given on each.
 */
public interface IUploadApplet {
// Do NOT change stuff in here
	/**
	 * The AID of the applet as declared in the manifest. 
	 * There MUST exist a class in the upload package with the same name as this applet. 
	 * This class must implement IJCOPApplet interface (not checked or verified).
	 */
	IAID getAppAID();
	/**
	 * Instance AID to be used when installing this applet. 
	 * Null means that the GP install instance AID parameter 
	 * should be the same as the application AID.
	 */
	IAID getInstAID();		
	/**
	 * Instance parameters to be used when installing this applet.
	 * Null means empty byte array.
	 */
	byte[] getInstData();
	/**
	 * Instance privileges, mask of PRIV_* constants.
	 */
	int getAppPrivileges();
	
	/**
	 * Get the package that contains this applet.
	 */
	IUploadPackage getPackage();
	
	/* Standard GP Card Application Privilege Masks */
	int PRIV_SD = 128;
	/**
	 * Each PRIV_* constant is a single distinct bit, so a privilege set is their bitwise OR; for
	 * example PRIV_SD|PRIV_PIN_CHANGE is 128|2 = 130.
	 */
	int PRIV_SD_DAP = 64;
	int PRIV_SD_DELEGATE = 32;
	int PRIV_CM_LOCK = 16;
	int PRIV_CARD_TERMINATE = 8;
	int PRIV_IMP_SELECTABLE = 4;
	int PRIV_PIN_CHANGE = 2;
	int PRIV_MANDATED_DAP = 1;
	
	
	/**
	 * Whether the containing package has been built from source 
	 * i.e. whether it makes sense to ask for a JCOPApplet to resolve
	 * the AID with an actual applet class.
	 */
	boolean isSourceApplet();
	
	/**
	 * Get the JCOP Applet corresponding to this upload applet.
	 * @throws UnsupportedOperationException if this is not a source applet.
	 */
	IJCOPApplet getJCOPApplet() throws UnsupportedOperationException;
}
