/*
 * Provides the properties page for a JavaCard package: it lets the user edit the package's AID,
 * version, debug-component setting and export-map flag. createContents resolves the selected
 * element to a package, either directly or through the Java model, builds the editors and preloads
 * them from the package. Changes to the AID and version fields run validate, which shows the first
 * problem as a warning. On OK, getPerformOKRunnable copies the widget values into final locals and
 * returns a runnable that writes them to the package, and performOk runs that runnable through the
 * model under a busy cursor. When the element is not a package, no editors are built and the
 * runnable writes nothing.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.properties;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IVersion;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.Version;
import com.ibm.bluez.jcop.eclipse.internal.ui.AIDText;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.ValidatedText;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

/**
 * The property page for a JavaCard package or subpackage.
 */public class PackagePropertyPage extends PropertyPage implements IJavaCardPropertyPage {
    /**
     * Resolved package, or null when the page's element is not a package; it decides both whether
     * editors are built and whether anything is written on OK.
     */
    private IJCOPPackage jcpkg;
    /**
     * The editor widgets stay null unless jcpkg was resolved, which is why getPerformOKRunnable
     * null-checks each one before reading it.
     */
    private AIDText txtPkgAid;
    private ValidatedText txtPkgVersion;
    private Button chkExportMap;
    private Button optDCParent, optDCYes, optDCNo;

    public PackagePropertyPage() {
        super();

        // Ensure there's only an OK button, no default or apply
        noDefaultAndApplyButton();
    }

    /**
     * Builds the page body in a one-column grid, either the full editor set for a package or a
     * single "no further info" label.
     */
    protected Control createContents(Composite parent) {
        Composite co = new Composite(parent, SWT.NULL);
        co.setLayout(UIUtil.gridLayout(1, 0, 0));

        // Figure out which element this property page is for.
        
        IAdaptable ad = getElement();
        IJCOPElement el;
        if (ad != null) {
        	// The direct adapter is tried first, and the Java-model lookup below is used only if
        	// it yields nothing.
        	el = (IJCOPElement)ad.getAdapter(IJCOPElement.class);
        
        	// Fallback path: adapt to a JDT element and ask the JCOP model for the matching
        	// element; if the model returns null, jcpkg stays null.
        	if (el == null) {
                IJavaElement je = (IJavaElement)ad.getAdapter(IJavaElement.class);
                if (je != null)
                     el = JCOPModelManager.getModel().find(je);
            } 
        	// element type 2 denotes a package
        	if (el!=null && el.getType()==IJCOPElement.TYPE_PACKAGE)
        			jcpkg = (IJCOPPackage)el;
        } 

        // This "property" page will contain the following items:
        //  - AID editor
        //  - Version editor
        //  - Debug component setting
        //  - Export map checkbox
        // jcpkg will be null if this is not a package

        if (jcpkg != null) {
            UIUtil.label(co, "common.PackageAID");
            txtPkgAid = new AIDText(co, SWT.NULL);
            txtPkgAid.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 3, 1));
            txtPkgAid.setAID(jcpkg.getAID());

            UIUtil.createVerticalSpacer(co, 1);

            UIUtil.label(co, "common.PackageVersion");
            txtPkgVersion = new ValidatedText(co, SWT.NULL, JFaceResources.getTextFont()) {
                // Runs on each edit of the version text: a successful Version.parse marks the
                // field OK, and a parse failure maps its error code to a message key, with any
                // unlisted code getting the generic "no further info" text.
                protected void validate(String text) {
                    try {
                        Version.parse(text);
                        setOK();
                    }
                    catch(Version.VersionParseException vpe) {
                    	String key;
                    	switch(vpe.getErrorCode()) {
                    	case -1 : 	key="properties.version.err.format";break;
                    	case -2 : 	key="properties.version.err.major.num";break;
                    	case -3 : 	key="properties.version.err.minor.num";break;
                    	case -4 : 	key="properties.version.err.major.range";break;
                    	case -5 : 	key="properties.version.err.minor.range";break;
                    	default: key="common.NoFurtherInfo";
                    	}
                        setError(JCPlugin.getString(key));
                    }
                }
            };
            txtPkgVersion.setLayoutData(UIUtil.gridData(GridData.GRAB_HORIZONTAL, 1, 1, 50, -1));
            txtPkgVersion.setTextLimit(5+2);
            IVersion v = jcpkg.getVersion();
            // A package without a version starts with an empty field rather than failing on a null
            // string.
            txtPkgVersion.setText((v!=null) ? v.getString() : "");

            // Register for both kinds of changes
            Listener listener = new Listener() {
                public void handleEvent(Event e) {
                    validate();
                }
            };
            txtPkgAid.addListener(SWT.Modify, listener);
            txtPkgVersion.addListener(SWT.Modify, listener);

            UIUtil.createVerticalSpacer(co, 1);

            // Debug Component setting
            Group grpDebugComponent = new Group(co, SWT.NONE);
            grpDebugComponent.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
            grpDebugComponent.setLayout(UIUtil.gridLayout(1));
            grpDebugComponent.setText(JCPlugin.getString("properties.debugComp.title"));
            
            optDCParent = new Button(grpDebugComponent,SWT.RADIO);
            optDCParent.setText(JCPlugin.getString("properties.common.useProject"));
            optDCParent.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    
            optDCYes = new Button(grpDebugComponent,SWT.RADIO);
            optDCYes.setText(JCPlugin.getString("properties.debugComp.yes"));
            optDCYes.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    
            optDCNo = new Button(grpDebugComponent,SWT.RADIO);
            optDCNo.setText(JCPlugin.getString("properties.debugComp.no"));
            optDCNo.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));

            // option 0 is the debug component setting: 1 = yes, 2 = no, otherwise inherited
            int setting = jcpkg.getOption(IJCOPElement.OPT_DEBUG_COMPONENT);
            // Exactly one radio is selected: YES or NO pick their own button, and every other
            // stored value, including an unset one, falls through to the inherit-from-project
            // choice.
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
            
            // exportmap customization setting
            Group grpExportMap = new Group(co, SWT.NONE);
            grpExportMap.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
            grpExportMap.setLayout(UIUtil.gridLayout(1));
            grpExportMap.setText(JCPlugin.getString("properties.exportmap.title"));
            
            chkExportMap = new Button(grpExportMap, SWT.CHECK);
            chkExportMap.setText(JCPlugin.getString("properties.exportmap.opt"));
            chkExportMap.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
            // The checkbox starts from the package's current export-map flag.
            chkExportMap.setSelection(jcpkg.getExportMap());

        } else 
            UIUtil.label(co, "common.NoFurtherInfo");

        return co;
    }

    /**
     * Returns true on every path, so the dialog closes even if writing fails; any exception from
     * the progress service or the model is only logged.
     */
    public boolean performOk() {
        try {
            // The runnable is built here, on the UI thread, because it reads widget state, while
            // busyCursorWhile may run the outer runnable outside the UI thread.
            final IRunnableWithProgress okRunnable = getPerformOKRunnable();
            (PlatformUI.getWorkbench().getProgressService()).busyCursorWhile(
                      new IRunnableWithProgress() {
                    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
                        // The write goes through the model's run method with the supplied monitor
                        // rather than calling the package setters directly.
                        JCOPModelManager.getModel().run(okRunnable, monitor);
                    }
                });
        }
        catch(Exception e) { JCPlugin.log(e);}
        
        return true;
    }
    

    /**
     * Only one message is shown: an AID problem takes precedence over a version problem, and when
     * both are OK the message is cleared. Problems are shown as warnings only, so the OK button is
     * not disabled.
     */
    private void validate() {
        IStatus stat;
        if (!(stat=txtPkgAid.getStatus()).isOK())
            setMessage(stat.getMessage(), DialogPage.WARNING);
        else if (!(stat=txtPkgVersion.getStatus()).isOK())
            setMessage(stat.getMessage(), DialogPage.WARNING);
        else
            setMessage(null);
    }


    public IRunnableWithProgress getPerformOKRunnable() {
        // AID and version stay null only when their fields were never built, which happens only
        // when jcpkg is also null.
        final IAID aid = (txtPkgAid!=null) ? txtPkgAid.getAID() : null;
        final IVersion ver = (txtPkgVersion!=null) ? new Version(txtPkgVersion.getText()) : null;
        final IJCOPPackage pkg = jcpkg;
        // Maps the radios to a setting, for example Yes selected gives SETTING_YES, No gives
        // SETTING_NO, and the project choice or missing widgets give SETTING_PARENT.
        final int dcSetting = optDCYes==null ? IJCOPElement.SETTING_PARENT : optDCYes.getSelection() ? IJCOPElement.SETTING_YES : optDCNo.getSelection() ? IJCOPElement.SETTING_NO : IJCOPElement.SETTING_PARENT;
        final boolean exportMap = chkExportMap==null ? false : chkExportMap.getSelection();
         	
        return new IRunnableWithProgress() {
            public void run(IProgressMonitor monitor) {
            	// With no package resolved the runnable does nothing, so OK on a non-package
            	// element leaves the model untouched.
            	if (pkg!=null) {
            		// Each setter receives the same monitor and runs in the order AID, version,
            		// debug option, export map.
            		pkg.setAID(aid,monitor);
            		pkg.setVersion(ver,monitor);
            		pkg.setOption(IJCOPElement.OPT_DEBUG_COMPONENT,dcSetting,monitor);
            		pkg.setExportMap(exportMap,monitor);
            	}
            }
        };
    }

}
