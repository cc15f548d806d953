package com.ibm.bluez.jcop.eclipse.internal.cap;

/**
 * Checked exception that wraps the underlying cause of a failed CAP parse.
 */
public class CapFileParseException extends Exception {
    public CapFileParseException(Throwable e) {
	super(e);
    }
}
