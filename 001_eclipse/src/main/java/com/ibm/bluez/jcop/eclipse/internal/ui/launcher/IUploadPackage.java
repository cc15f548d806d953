package com.ibm.bluez.jcop.eclipse.internal.ui.launcher;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;

import org.eclipse.core.runtime.IPath;

/**
 * One package of an upload: the CAP file to send and the AID it is known by; only a source package
 * can hand back its JCOP package.
 */
public interface IUploadPackage {
// Do NOT change stuff in here

	/**
	 * Path to package CAP file.
	 * Must be valid CAP file to be uploaded.
	 */
	IPath getCAPFilePath();
	/**
	 * The AID of the package in the upload.
	 */
	IAID getPkgAID();
	/**
	 * Whether it was built from an actual source.
	 */
	boolean isSourcePackage();
	
	/**
	 * Get the actual JCOP Package corresponding to this upload package.
	 * @throws UnsupportedOperationException unless this is a source package.
	 */
	IJCOPPackage getJCOPPackage() throws UnsupportedOperationException;
}
