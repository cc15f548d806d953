/*
 * Callbacks through which ClassPage reports the chosen package, either as a fragment or by name.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.newapp;

import org.eclipse.jdt.core.IPackageFragment;

public interface PackageFragmentListener {
	
	public void packageFragmentUpdate(IPackageFragment fragment);
	
	public void packageFragmentUpdate(String fragment);

}
