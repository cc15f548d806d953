package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.IStatus;

/**
 * A changeable status for validating wizard pages and fields; OK has no message.
 */
public class StatusInfo implements IStatus {

	private int severity;
	private String message;

	public StatusInfo() {
		this(OK, null);
	}

	public StatusInfo(int severity, String message) {
		this.severity = severity;
		this.message = message;
	}

	public boolean isOK() { return severity == OK; }
	public boolean isInfo() { return severity == INFO; }
	public boolean isWarning() { return severity == WARNING; }
	public boolean isError() { return severity == ERROR; }

	public void setOK() {
		severity = OK;
		// OK never carries a message.
		message = null;
	}

	public void setError(String message) {
		severity = ERROR;
		this.message = message;
	}

	/**
	 * Takes over severity and message of the given status.
	 */
	public void setStatus(IStatus status) {
		severity = status.getSeverity();
		// The message of an OK status is dropped to keep that rule.
		message = status.isOK() ? null : status.getMessage();
	}

	public int getSeverity() { return severity; }
	public String getMessage() { return message; }
	/**
	 * A bit test against the IStatus severity flags; OK (0) matches no mask.
	 */
	public boolean matches(int severityMask) { return (severity & severityMask) != 0; }
	public boolean isMultiStatus() { return false; }
	public IStatus[] getChildren() { return new IStatus[0]; }
	/**
	 * The code is the severity itself.
	 */
	public int getCode() { return severity; }
	public Throwable getException() { return null; }
	public String getPlugin() { return JCPlugin.PLUGIN_ID; }

	public String toString() {
		return "StatusInfo " + severity + ": " + message;
	}
}
