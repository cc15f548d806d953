/*
 * Provides the properties page for a JavaCard project, where the user chooses the project's
 * debug-component setting: use the workspace value, yes, or no. createContents resolves the
 * selected element to a project, either directly or through the Java model, titles the page with
 * the project name and preselects the stored setting. performOk reads the choice on the UI thread
 * through getPerformOKRunnable, then runs the resulting write through the model under a busy
 * cursor. When the element is not a project, only a label is shown and OK writes nothing.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.properties;

import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The property page for a JavaCard project.
 */public class ProjectPropertyPage extends PropertyPage implements IJavaCardPropertyPage {
    /**
     * Resolved project, or null when the page's element is not a JavaCard project; it gates both
     * building the radios and writing the option.
     */
    private IJCOPProject jcp;
    /**
     * The radios stay null unless jcp was resolved, and getPerformOKRunnable relies on that null
     * to fall back to SETTING_PARENT.
     */
    private Button optDCParent, optDCYes, optDCNo;

    public ProjectPropertyPage() {
        super();

        // Ensure there's only an OK button, no default or apply
        noDefaultAndApplyButton();
    }

    /**
     * Builds either the debug-component group for a project or a single "no further info" label.
     */
    protected Control createContents(Composite parent) {
        Composite co = new Composite(parent, SWT.NULL);
        co.setLayout(UIUtil.gridLayout(1, 0, 0));

        // Figure out which element this property page is for.
        
        IAdaptable ad = getElement();
        IJCOPElement el;
        if (ad != null) {
        	// The direct adapter is tried first, and the Java-model lookup below serves as the
        	// fallback.
        	el = (IJCOPElement)ad.getAdapter(IJCOPElement.class);
        
            if (el == null) {
                IJavaElement je = (IJavaElement)ad.getAdapter(IJavaElement.class);
                if (je != null)
                     el = JCOPModelManager.getModel().find(je);
            } 
        	// element type 1 denotes a project
        	if (el!=null && el.getType()==IJCOPElement.TYPE_PROJECT)
        			jcp = (IJCOPProject)el;
        } 

        // This "property" page will contain the following items:
        //  - Debug component setting
        // jcp will be null if this is not a JC project.

        if (jcp != null) {
            // The page title becomes the project's element name.
            setTitle(jcp.getElementName());

            // Debug Component setting
            Group grpDebugComponent = new Group(co, SWT.NONE);
            grpDebugComponent.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
            grpDebugComponent.setLayout(UIUtil.gridLayout(1));
            grpDebugComponent.setText(JCPlugin.getString("properties.debugComp.title"));
            
            optDCParent = new Button(grpDebugComponent,SWT.RADIO);
            // Here the parent choice means inheriting from the workspace, while the package page's
            // parent choice inherits from the project.
            optDCParent.setText(JCPlugin.getString("properties.common.useWorkspace"));
            optDCParent.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    
            optDCYes = new Button(grpDebugComponent,SWT.RADIO);
            optDCYes.setText(JCPlugin.getString("properties.debugComp.yes"));
            optDCYes.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    
            optDCNo = new Button(grpDebugComponent,SWT.RADIO);
            optDCNo.setText(JCPlugin.getString("properties.debugComp.no"));
            optDCNo.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));

            // option 0 is the debug component setting: 1 = yes, 2 = no, otherwise inherited
            int setting = jcp.getOption(IJCOPElement.OPT_DEBUG_COMPONENT);
            // Exactly one radio ends up selected, and any stored value other than YES or NO
            // selects the workspace choice.
            if (setting == IJCOPElement.SETTING_YES) {
                optDCParent.setSelection(false);
                optDCYes.setSelection(true);
                optDCNo.setSelection(false);
            } else
            if (setting == IJCOPElement.SETTING_NO) {
                optDCParent.setSelection(false);
                optDCYes.setSelection(false);
                optDCNo.setSelection(true);
            } else {
                optDCParent.setSelection(true);
                optDCYes.setSelection(false);
                optDCNo.setSelection(false);
            }
            

        } else 
            UIUtil.label(co, "common.NoFurtherInfo");

        return co;
    }

    /**
     * Returns true on every path, so the dialog closes even when the write throws; the exception
     * is only logged.
     */
    public boolean performOk() {
        try {
            // The runnable is built before busyCursorWhile so that the radio state is read on the
            // UI thread.
            final IRunnableWithProgress okRunnable = getPerformOKRunnable();
            (PlatformUI.getWorkbench().getProgressService()).busyCursorWhile(
                    new IRunnableWithProgress() {
                        public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                            JCOPModelManager.getModel().run(okRunnable, monitor);
                        }
               });
        }
        catch(Exception e) { JCPlugin.log(e);}
        return true;
    }
    

    public IRunnableWithProgress getPerformOKRunnable() {
        final IJCOPProject prj = jcp;
        // For example, No selected gives SETTING_NO, the workspace choice gives SETTING_PARENT,
        // and missing radios also give SETTING_PARENT.
        final int dcSetting = optDCYes==null ? IJCOPElement.SETTING_PARENT : optDCYes.getSelection() ? IJCOPElement.SETTING_YES : optDCNo.getSelection() ? IJCOPElement.SETTING_NO : IJCOPElement.SETTING_PARENT;
         	
        return new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) {
                // Without a resolved project the runnable does nothing.
                if (prj!=null)
                    prj.setOption(IJCOPElement.OPT_DEBUG_COMPONENT,dcSetting,monitor);
            }
        };
    }

}
