/*
 * Turns a list of shell command lines into one batch of ShellCommandJobs that share a single
 * progress group and a single ShellCommandFamily, so a failure in one job can stop the rest when
 * abortOnFailure is set. Commands are gathered with add or addAll, and nothing runs until schedule
 * is called.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class MultiCommandJob
{
	private String name;
	private boolean abortOnFailure;
	private ShellView sv;
	private List commands;
	
	public MultiCommandJob(ShellView sv, String name, boolean abortOnFailure)
	{
		this.sv = sv;
		this.name = name;
		this.abortOnFailure = abortOnFailure;
		commands = new ArrayList();
	}

	public void add(String command)
	{
		commands.add(command);
	}
	
	public void addAll(Collection commands)
	{
		this.commands.addAll(commands);
	}
	
	public void schedule()
	{
		int n = commands.size();
		
		if (n == 0)
			return;
		
		ShellCommandFamily family = new ShellCommandFamily(abortOnFailure);
		IProgressMonitor group = Job.getJobManager().createProgressGroup();
		
		group.beginTask(name, n);
		
		Iterator it = commands.iterator();
		
		while (it.hasNext())
		{
			String cmd = (String)it.next();
			boolean ignoreFailure = false;
			
			// A leading dash marks a command whose failure is tolerated: "-foo" runs as "foo" with
			// ignoreFailure true.
			if (cmd.startsWith("-"))
			{
				cmd = cmd.substring(1);
				ignoreFailure = true;
			}
			
			Job job = new ShellCommandJob(cmd, sv, family, ignoreFailure);
			job.setProgressGroup(group, 1);
			job.schedule();
		}
	}
}
