package com.ibm.bluez.jcop.eclipse.core;

/**
 * A compilation unit, representing a java source file which
 * is part of a package.
 */
public interface IJCOPCompilationUnit extends IJCOPElement {
    /**
     * returns the array of applets in this compilation unit.
     */
    public IJCOPApplet[] getApplets(); 
}
