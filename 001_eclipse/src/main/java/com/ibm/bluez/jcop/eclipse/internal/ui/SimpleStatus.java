/*
 * Mutable validation status for pages and fields. It starts as OK with the "no further info" text.
 * set() overwrites severity, code and message in place. The setOK, setError and setWarning helpers
 * always use the OK code and vary only severity and message.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * A simple status class used primarily to track validation status on wizard
 * pages and fields.
 */
public class SimpleStatus extends Status {

    /**
     * Looked up once when the class loads. It is reused for the initial message and by every setOK
     * call.
     */
    private static final String nfi = JCPlugin.getString(IResourceConstants.NO_FURTHER_INFO);

    public SimpleStatus() {
        super(IStatus.OK, "com.ibm.bluez.jcop.eclipse", IStatus.OK, nfi, null);
    }

    public void set(final int severity, final int code, final String message) {
        setSeverity(severity);
        setCode(code);
        setMessage(message);
    }

    public void setOK() { set(IStatus.OK, IStatus.OK, nfi); }
    public void setError(final String message) { set(IStatus.ERROR, IStatus.OK, message); }
    public void setWarning(final String message) { set(IStatus.WARNING, IStatus.OK, message); }

}
