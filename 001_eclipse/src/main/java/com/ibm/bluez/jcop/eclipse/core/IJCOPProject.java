package com.ibm.bluez.jcop.eclipse.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A JCOP project; setter changes on its elements are persisted through save.
 */
public interface IJCOPProject extends IJCOPElement {

      /**
       * Saves the project.
       */
      public void save (IProgressMonitor mon);

      /**
       * Returns the array of packages in this project.
       */
      public IJCOPPackage[] getPackages();

}
