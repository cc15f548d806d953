package com.ibm.bluez.jcop.eclipse.core;

/**
 * A listener to changes in the JCOP model.
 */
public interface IJCOPModelListener { 
    /**
     * Called when an element of the model has changed.
     */
    public void modelChanged (JCOPElementChangedEvent evt);
}
