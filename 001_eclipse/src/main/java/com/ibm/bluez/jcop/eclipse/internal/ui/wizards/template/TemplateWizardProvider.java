/*
 * Wraps one wizard element of the template wizards extension point: init reads its description,
 * and createWizard instantiates the class named by its wizardClass attribute.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObject;
import com.ibm.bluez.jcop.eclipse.ui.wizards.ITemplateWizard;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class TemplateWizardProvider extends ExtensionObject {
    public static final String ELEMENT_TEMPLATEWIZARD = "wizard";

    public static final String EXPOINT_CARDAPIS = "com.ibm.bluez.jcop.eclipse.templatewizards";

    public static final String ATTR_DESCRIPTION = "description";

    public static final String ATTR_WIZARDCLASS = "wizardClass";

    private String description;

    protected void init(IConfigurationElement element) {
        // getAttribute gives null when the attribute is absent, so getDescription can return null.
        description = element.getAttribute(ATTR_DESCRIPTION);
    }

    public ITemplateWizard createWizard() throws CoreException {
        try {
            // Any failure, including a class that is not an ITemplateWizard, is passed to
            // JCPlugin.logForRethrow and the result is thrown.
            ITemplateWizard wizard = (ITemplateWizard) getConfigurationElement()
                    .createExecutableExtension(ATTR_WIZARDCLASS);
            return wizard;
        } catch (Exception e) {
            throw JCPlugin.logForRethrow(e);
        }
    }
    
    public String getDescription() {
        return description;
    }

}
