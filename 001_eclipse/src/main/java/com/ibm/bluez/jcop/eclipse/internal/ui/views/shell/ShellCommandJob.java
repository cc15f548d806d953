/*
 * Eclipse job that feeds one command line to JCShell, echoes it in the ShellView unless it is a
 * system command, and reports failures to its ShellCommandFamily. Before running, shouldRun asks
 * the family whether it has been aborted, and belongsTo matches jobs to that family object.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.jc.tools.JCShell;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.core.runtime.jobs.Job;

public class ShellCommandJob extends Job
{
	/**
	 * One rule instance is shared by every ShellCommandJob, so whether two jobs may overlap is
	 * decided by that rule's conflict check.
	 */
	private static final ISchedulingRule MUTEX = new MutexRule();
	private final String cmd;
	private final ShellView sv;
	private final ShellCommandFamily family;
	private final boolean ignoreFailure;
	private final boolean system;

	public ShellCommandJob(String cmd, ShellView sv)
	{
		this(cmd, sv, ShellCommandFamily.DEFAULT_FAMILY, false);
	}

	public ShellCommandJob(String cmd, ShellView sv, ShellCommandFamily family, boolean ignoreFailure)
	{
		this(cmd, sv, family, ignoreFailure, false);
	}

	public ShellCommandJob(String cmd, ShellView sv, ShellCommandFamily family, boolean ignoreFailure, boolean system)
	{
		super(sv.getPartName() + ": " + cmd.trim());
		this.cmd = cmd;
		this.sv = sv;
		this.family = family;
		this.ignoreFailure = ignoreFailure;
		this.system = system;
		setRule(MUTEX);
		setPriority(Job.SHORT);
	}

	protected IStatus run(IProgressMonitor monitor)
	{
		if (!system)
			sv.append(JCShell.getPrompt() + " " + cmd + "\n", ShellView.COMMAND);

		if (!JCShell.lineInput(cmd))
		{
			// A failure counts against the family only when it is not ignored, and the abort
			// message appears only if reportFailure returned true, which means the family aborts
			// on failure.
			if (ignoreFailure)
				sv.append(JCPlugin.getString("shell.jobs.ignore") + "\n", ShellView.INFO);
			else if (family.reportFailure())
				sv.append(JCPlugin.getString("shell.jobs.abort") + "\n", ShellView.ERROR);
		}

		sv.commandCompleted();
		return Status.OK_STATUS;
	}

	public boolean shouldRun()
	{
		return !family.isAborted();
	}

	public boolean belongsTo(Object family)
	{
		if (this.family == family)
			return true;
		else
			return false;
	}
}
