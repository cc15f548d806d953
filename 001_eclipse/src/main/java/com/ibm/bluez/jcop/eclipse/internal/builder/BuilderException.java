package com.ibm.bluez.jcop.eclipse.internal.builder;

/**
 * Custom exception for the JCBuilder. A BuilderException wraps a real problem
 * when the builder is running.
 * 
 */
public class BuilderException extends Exception {

    /**
     * Creates a new builder exception with an initial cause.
     * 
     * @param t
     */
    public BuilderException(Throwable t) {
        // The message stays null; only the cause carries the problem.
        initCause(t);
    }
}
