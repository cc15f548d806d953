package com.ibm.bluez.jcop.eclipse.core;

/**
 * A version made of a major and a minor value; isValid reports whether both were parsed.
 */
public interface IVersion  {
    /**
     * Indicates if the version is valid
     */
    public boolean isValid();

    /**
     * Major value
     */
    public int getMajor();

    /**
     * Minor value
     */
    public int getMinor();

    /**
     * Returns a String representation of the version.
     */
    public String getString();
}
