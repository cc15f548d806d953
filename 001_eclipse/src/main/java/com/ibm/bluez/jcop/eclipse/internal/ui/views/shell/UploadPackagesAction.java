/*
 * Drop-down menu for uploading CAP files through the shell. The menu lists the packages last
 * handed in with add (cleared by reset), an upload-all entry when there are several, a per-project
 * submenu of every JCOP package, and a file chooser for an external CAP file. Every upload
 * schedules a ShellCommandJob that runs an upload -d command with the quoted file path.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.CollectionAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownMenuAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.PackagesListAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.ProjectsListAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.IUploadPackage;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.UploadTab;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Menu;

public class UploadPackagesAction extends DynamicDropDownMenuAction
{
	final ShellView sv;
	private final List pkgs;

	public UploadPackagesAction(ShellView sv)
	{
		this.sv = sv;
		pkgs = new ArrayList();
	}

	public void reset()
	{
		pkgs.clear();
	}

	public void add(IUploadPackage pkg)
	{
		pkgs.add(pkg);
	}

	protected void populate(Menu menu)
	{
		// The section of recorded packages, together with its trailing separator, is left out
		// entirely when nothing was added.
		if (pkgs.size() != 0)
		{
			CollectionAction ca = new CollectionAction(JCPlugin.getString("actions.uploadAll"));
			Iterator it = pkgs.iterator();
			
			while (it.hasNext())
			{
				IUploadPackage pkg = (IUploadPackage)it.next();
				IAction action = new UploadPackageAction(pkg, sv);
				UIUtil.addActionToMenu(menu, action);
				ca.add(action);
			}
			
			// The collection entry appears only for two or more packages; with a single package it
			// would repeat that package's own entry.
			if (ca.size() > 1)
				UIUtil.addActionToMenu(menu, ca);
			
			UIUtil.addSeparatorToMenu(menu);
		}

		UIUtil.addActionToMenu(menu, new ProjectsListAction() {
			protected IAction getAction(IJCOPProject project)
			{
				return new PackagesListAction(project) {
					protected IAction getAction(IJCOPPackage pkg)
					{
						// Packages reached through the project list are converted with
						// UploadTab.getUploadPackage, so they get the same enabled checks as the
						// recorded ones.
						return new UploadPackageAction(UploadTab.getUploadPackage(pkg), sv);
					}
				};
			}
		});
		
		UIUtil.addSeparatorToMenu(menu);
		UIUtil.addActionToMenu(menu, new UploadCapFileAction(sv));
	}

	static class UploadPackageAction extends Action
	{
		private final IUploadPackage pkg;
		private final ShellView sv;

		public UploadPackageAction(IUploadPackage pkg, ShellView sv)
		{
			this.pkg = pkg;
			this.sv = sv;
			setText(ShellView.getCaption(pkg));
			setImageDescriptor(JavaUI.getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJS_PACKAGE));
			IAID aid = pkg.getPkgAID();
			
			// The entry stays visible but is disabled when the package has no valid AID or its CAP
			// file cannot be read.
			if (aid == null || !aid.isValid() || !pkg.getCAPFilePath().toFile().canRead())
				setEnabled(false);
		}

		public void run()
		{
			// The path is wrapped in double quotes so that a path containing spaces reaches the
			// shell as one argument.
			new ShellCommandJob("upload -d \"" + pkg.getCAPFilePath().toOSString() + "\"", sv).schedule();
		}
	}
	
	private static class UploadCapFileAction extends Action
	{
		private final ShellView sv;

	    public UploadCapFileAction(ShellView sv)
	    {
	    	this.sv = sv;
	        setText(JCPlugin.getString("actions.externalCapFile"));
	    }
	
	    public void run()
	    {
	        FileDialog fd = new FileDialog(sv.getSite().getShell(), SWT.OPEN);
	        String fname = fd.open();
	        
	        // The dialog returns null when cancelled, and in that case nothing is scheduled.
	        if (fname != null)
	            new ShellCommandJob("upload -d \"" + fname + "\"", sv).schedule();
	    }
	}	
}
