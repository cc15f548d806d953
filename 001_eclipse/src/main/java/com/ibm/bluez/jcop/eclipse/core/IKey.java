package com.ibm.bluez.jcop.eclipse.core;

/**
 * A key identified by key set and id, with a type name and raw key material.
 */
public interface IKey  {
    /**
     * Returns the key set id of this key.
     */
    public int getKeyset();

    /**
     * Returns the id of this key.
     */
    public int getId();

    /**
     * Returns the key type.
     */
    public String getType();

    /**
     * Returns the key material.
     */
    public byte[] getKeymat();

    /**
     * Returns a human-readable representation of this key.
     */
    public String getString();
}
