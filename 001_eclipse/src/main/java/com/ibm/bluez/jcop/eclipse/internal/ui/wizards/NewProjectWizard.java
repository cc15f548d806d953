/*
 * New-project wizard with three pages: project layout, card configuration and template selection.
 * On finish it creates and configures a Java project with the JCOP nature inside a single
 * workspace operation, then lets a chosen template wizard add content. A template wizard registers
 * itself through requestCallback, and the name and path getters forward the layout page's values.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.LicensedWizard;
import com.ibm.bluez.jcop.eclipse.ui.wizards.ITemplateWizard;
import com.ibm.bluez.jcop.eclipse.ui.wizards.ITemplateWizardParent;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.newresource.BasicNewProjectResourceWizard;

public class NewProjectWizard extends LicensedWizard implements INewWizard, IExecutableExtension, ITemplateWizardParent
{
	private ProjectStructurePage page1;
	private CardConfigurationPage page2;
	private TemplateWizardSelectionPage page3;
	private IWorkspace workspace;
	private IConfigurationElement config;
	private ITemplateWizard templateWizard;

	public NewProjectWizard()
	{
		this(null);
	}

	public NewProjectWizard(String forcedTemplate)
	{
		initUI(this);
		workspace = ResourcesPlugin.getWorkspace();
		page1 = new ProjectStructurePage("page1", workspace);
		page2 = new CardConfigurationPage("page2", true);
		page3 = new TemplateWizardSelectionPage("page3", forcedTemplate, this);
		addPage(page1);
		addPage(page2);
		addPage(page3);
	}

	public void initUI(Wizard wizard)
	{
		wizard.setWindowTitle(JCPlugin.getString("wizards.newproject.title"));
		wizard.setDefaultPageImageDescriptor(JCPlugin.getImage("icons/wizban/newproject.gif"));
	}

	public boolean performFinish()
	{
		try
		{
			// Running every step in one IWorkspaceRunnable groups the resource changes into a
			// single batch; a CoreException from any step ends the batch and is shown in an error
			// dialog.
			workspace.run(new IWorkspaceRunnable() {
				public void run(IProgressMonitor monitor) throws CoreException
				{
					IProject prj = page1.getProjectHandle();
					prj.create(monitor);
					// The project is opened before its description is read and changed, since the
					// description of a closed project cannot be accessed.
					prj.open(monitor);

					IProjectDescription desc = prj.getDescription();
					desc.setNatureIds(new String[] { JavaCore.NATURE_ID, "com.ibm.bluez.jcop.eclipse.jcopnature" });
					prj.setDescription(desc, monitor);

					prj.getFolder(page1.getSrcPath()).create(true, true, monitor);

					IJavaProject jp = JavaCore.create(prj);
					// The classpath holds exactly two entries: the new source folder and the card
					// configuration container from page2.
					jp.setRawClasspath(new IClasspathEntry[] {
							JavaCore.newSourceEntry(prj.getFullPath().append(page1.getSrcPath())), page2.getSelection() }, monitor);
					jp.setOutputLocation(prj.getFullPath().append(page1.getBinPath()), monitor);

					// Template content is added last, after the source folder and classpath are in
					// place; with no template chosen, the project stays empty.
					if (templateWizard != null)
						templateWizard.finish(jp, monitor);

					BasicNewProjectResourceWizard.updatePerspective(config);
					BasicNewProjectResourceWizard.selectAndReveal(prj, PlatformUI.getWorkbench().getActiveWorkbenchWindow());
				}
			}, null);
		}
		catch (CoreException e)
		{
			// The template choice is cleared on both failure and success, so a later finish does
			// not reuse it.
			templateWizard = null;
			ErrorDialog.openError(getShell(), JCPlugin.getString("wizards.newproject.title"), null, e.getStatus());
			return false;
		}
		
		templateWizard = null;
		return true;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection)
	{
		// ignore
	}

	public void requestCallback(ITemplateWizard wizard)
	{
		this.templateWizard = wizard;
	}

	/**
	 * Keeps the configuration element that updatePerspective uses after a successful finish.
	 */
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data)
	{
		this.config = config;
	}

	public String getProjectName()
    {
	    return page1.getProjectName();
    }

	public String getSrcPath()
    {
	    return page1.getSrcPath();
    }

	public String getBinPath()
    {
	    return page1.getBinPath();
    }
}
