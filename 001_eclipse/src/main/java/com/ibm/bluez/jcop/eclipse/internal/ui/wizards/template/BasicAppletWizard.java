/*
 * Applet wizard whose generated class gets the basic install and process methods.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template;

public class BasicAppletWizard extends AbstractAppletWizard {

    public BasicAppletWizard() {
        super(new BasicAppletMethodContributor());
    }
}
