/*
 * Wizard page, also usable as a classpath container page, that lets the user pick a card
 * configuration with an APIChooser and turns the choice into a container classpath entry.
 * setSelection must come before createControl for an existing entry to preselect the chooser.
 * getSelection reads the chooser, so it works only after the control has been created.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.builder.CardConfigurationContainerInitializer;
import com.ibm.bluez.jcop.eclipse.internal.ui.APIChooser;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.wizards.IClasspathContainerPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;

public class CardConfigurationPage extends WizardPage implements IClasspathContainerPage
{
    private IClasspathEntry containerEntry = null;
    APIChooser chooser;
    private boolean newWizard;

    public CardConfigurationPage()
    {
    	this("jcop.internal.CardConfigurationPage", false);
    }

    public CardConfigurationPage(String pageName, boolean newWizard)
    {
        super(pageName);
        setTitle(JCPlugin.getString("wizards.pages.cardconfig.title"));
        setDescription(JCPlugin.getString("wizards.pages.cardconfig.desc"));
		
        // Only the stand-alone page carries its own banner image; inside the new-project wizard
        // the image is left unset.
        if (!newWizard)
        	setImageDescriptor(JCPlugin.getImage("icons/wizban/cardconfig.gif"));
        
        this.newWizard = newWizard;
    }

    public void createControl(Composite parent)
    {
        Font font = parent.getFont();
        
        Composite co = new Composite(parent, SWT.NONE);
		co.setLayout(UIUtil.gridLayout(1));
        co.setFont(font);

        chooser = new APIChooser(co);
        chooser.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        // With no entry given, the chooser is initialised with null; otherwise the configuration
        // is looked up from the entry's container path.
        chooser.init(containerEntry == null ? null : CardConfigurationContainerInitializer.getConfig(containerEntry.getPath()));
        chooser.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e)
            {
	            updateStatus(chooser.getStatus(), false);
            }
        });
		
        // For a new wizard the first status check passes init as true, so an incomplete choice
        // blocks finishing without showing an error before the user has touched anything; later
        // selections do show the message.
        updateStatus(chooser.getStatus(), newWizard);
        setControl(co);
    }

	final void updateStatus(IStatus status, boolean init)
	{
	    if (status.isOK())
	    {
	    	setErrorMessage(null);
	        setPageComplete(true);
	    }
	    else
	    {
	    	setErrorMessage(init ? null : status.getMessage());
	        setPageComplete(false);
	    }
	}

	public boolean finish()
	{
		return true;
	}
	
	public IClasspathEntry getSelection()
    {
	    return JavaCore.newContainerEntry(chooser.getConfiguration().getContainerPath());
    }

    public void setSelection(IClasspathEntry containerEntry)
    {
        this.containerEntry = containerEntry;
    }
}
