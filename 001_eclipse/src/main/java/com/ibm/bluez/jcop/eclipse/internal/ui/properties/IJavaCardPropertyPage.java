package com.ibm.bluez.jcop.eclipse.internal.ui.properties;

import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.ui.IWorkbenchPropertyPage;

/**
 * JavaCard property pages must implement this interface in order to
 * support storing of all made changes with one action.
 */
public interface IJavaCardPropertyPage extends IWorkbenchPropertyPage {
	/**
	 * Returns a runnable that writes the changes introduced via this property page.
	 * @return the runnable storing the changes
	 */
	public IRunnableWithProgress getPerformOKRunnable();
}
