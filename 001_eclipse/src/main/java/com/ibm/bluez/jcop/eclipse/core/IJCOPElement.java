/*
 * Declares the common contract of every node in the JCOP model tree, which mirrors JDT Java
 * elements. Each node reports its kind, its parent and children, the Java element it wraps, and
 * per-node option values.
 */
package com.ibm.bluez.jcop.eclipse.core;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;

/**
 * Common superinterface for elements in the JCOP model.
 */
public interface IJCOPElement extends IAdaptable {
      /**
       * Kind codes returned by getType. They follow the containment order of the model interfaces:
       * the model holds projects, projects hold packages, packages hold compilation units, and
       * units hold applets.
       */
      public static final  int TYPE_MODEL = 0;
      public static final  int TYPE_PROJECT = 1;
      public static final  int TYPE_PACKAGE = 2;
      public static final  int TYPE_CUNIT = 3;
      public static final  int TYPE_APPLET = 4;

      /**
       * Option ids for getOption and setOption. The SETTING_ constants below are the values such
       * an option can take.
       */
      public static final int OPT_DEBUG_COMPONENT = 0;

      public static final int SETTING_PARENT = 0;
      public static final int SETTING_YES = 1;
      public static final int SETTING_NO = 2;

      public IJCOPElement[] getChildren();

      public int getType();

      public IJavaElement getJavaElement();

      /** returns the parent. */
      public IJCOPElement getParent();
      /**
       * Takes one of the TYPE_ kind codes and returns the enclosing element of that kind.
       */
      public IJCOPElement getAncestor(int type);

      public IJCOPModel getJCOPModel();
      public IJCOPProject getJCOPProject();

      public String getElementName();

      /**
       * Returns the identifier of the element.
       */
      public String getId();

      public boolean hasChildren();

      public int getOption(int id);
      public void setOption(int id, int value, IProgressMonitor mon);
}
