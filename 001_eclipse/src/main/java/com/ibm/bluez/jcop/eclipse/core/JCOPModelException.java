package com.ibm.bluez.jcop.eclipse.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaModelException;

/**
 * A JCOPModelException wraps a JavaModelException
 * that has occurred during an operation on the JavaCard model.
 */
public class JCOPModelException extends CoreException {
    /**
     * Keeps the wrapped exception's status, so severity and message pass through unchanged.
     */
    public JCOPModelException (JavaModelException exc) {
        super (exc.getStatus());
    }
}
