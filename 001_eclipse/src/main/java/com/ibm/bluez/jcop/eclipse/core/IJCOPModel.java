package com.ibm.bluez.jcop.eclipse.core;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * The JCOP Model is the hierarchy that handles the creation of
 * JCOP-relevant objects from the JAVA model.
 */
public interface IJCOPModel extends IJCOPElement {
    /**
     * Listeners receive a JCOPElementChangedEvent whenever a model element changes.
     */
    public void addModelListener(IJCOPModelListener listener);
    public void removeModelListener(IJCOPModelListener listener);

    /**
     * Maps a JDT element to its JCOP counterpart; JCOPModelManager casts the result for a project.
     */
    public IJCOPElement find (IJavaElement element);

      /**
	   * Returns an array of all existing projects with a JCOP nature.
	   * @return the array of JCOP projects
	   */
      public IJCOPProject[] getProjects();

    /**
     * Indicates that a newly created AID sould be automatically inserted into
     * the given element.
     */
    public void scheduleNewAID (IJavaElement element, IAID aid);
    
    /**
     * Runs a runnable with progress in the model.
     */
    public void run(IRunnableWithProgress r, IProgressMonitor progressMonitor) throws InvocationTargetException, InterruptedException;

    /**
     * Builds an IAID from its string form; callers should check isValid on the result.
     */
    public IAID createAID(String aid);
}
