package com.ibm.bluez.jcop.eclipse.core;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * This class is analoguous to a non-JCOP specific IPackageFragment.
 */
public interface IJCOPPackage extends IJCOPElement, IIdentifiable {
      /**
       * Sets the AID of the package.
       */
      public void setAID (IAID aid, IProgressMonitor mon);

      /**
       * Returns the AID of the package.
       */
      public IAID getAID ();

      /**
       * Sets the version of the package.
       */
      public void setVersion (IVersion version, IProgressMonitor mon);
      /**
       * Returns the package version; callers should check isValid on the result.
       */
      public IVersion getVersion();
      
      /**
       * Returns the array of classes/compilation units in this package.
       */
      public IJCOPCompilationUnit[] getCompilationUnits(); 

      /**
       * Returns the export map setting of this package.
       */
      public boolean getExportMap ();
      /**
       * Sets the export map behaviour for this package.
       */
      public void setExportMap(boolean set, IProgressMonitor mon);

}
