/*
 * Shared failure state for a group of shell jobs. Once a member reports a failure while
 * abortOnFailure is set, aborted stays true, and any jobs of the family that have not yet started
 * are skipped.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.ui.PlatformUI;

public class ShellCommandFamily
{
	// In the default family jobs are never aborted
	public static final ShellCommandFamily DEFAULT_FAMILY = new ShellCommandFamily(false);

	private final boolean abortOnFailure;
	private boolean aborted;

	public ShellCommandFamily(boolean abortOnFailure)
	{
		this.abortOnFailure = abortOnFailure;
		PlatformUI.getWorkbench().getProgressService().registerIconForFamily(JCPlugin.getImage("icons/cview16/shell.gif"), this);
		aborted = false;
	}

	public boolean reportFailure()
	{
		if (abortOnFailure)
			aborted = true;

		return aborted;
	}
	
	public boolean isAborted()
	{
		return aborted;
	}
}
