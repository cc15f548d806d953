/*
 * Holds the string identifiers of the JCOP views, wizards and perspectives as public constants, so
 * other code can refer to them by name instead of repeating the literal strings.
 */
package com.ibm.bluez.jcop.eclipse.ui;

public class JCOPToolsUI {
    
    // view ids
    public static final String CAPINFOVIEW_ID            = "com.ibm.bluez.jcop.eclipse.views.capinfo";           //$NON-NLS-1$
    /**
     * Each view id begins with com.ibm.bluez.jcop.eclipse.views and adds a short suffix; changing
     * a value breaks any code still using the old string.
     */
    public static final String SHELLVIEW_ID              = "com.ibm.bluez.jcop.eclipse.views.shell";             //$NON-NLS-1$
    public static final String EXPLORERVIEW_ID           = "com.ibm.bluez.jcop.eclipse.views.explorer";          //$NON-NLS-1$
    public static final String BYTECODEVIEW_ID           = "com.ibm.bluez.jcop.eclipse.views.bytecode";          //$NON-NLS-1$
    public static final String DEMOVIEW_ID               = "com.ibm.bluez.jcop.eclipse.views.demo";              //$NON-NLS-1$
    public static final String MEMINFOVIEW_ID            = "com.ibm.bluez.jcop.eclipse.views.meminfo";           //$NON-NLS-1$
    
    // wizard ids
    public static final String NEW_PROJECT_WIZARD_ID     = "com.ibm.bluez.jcop.eclipse.wizards.newproject";      //$NON-NLS-1$
    /**
     * This applet wizard suffix is shortened to newapp, unlike the project wizard's newproject.
     */
    public static final String NEW_APPLET_WIZARD_ID      = "com.ibm.bluez.jcop.eclipse.wizards.newapp";          //$NON-NLS-1$
    
	// perspective ids
    public static final String DEVEL_PERSPECTIVE_ID      = "com.ibm.bluez.jcop.eclipse.perspectives.development";//$NON-NLS-1$
    /**
     * Pairs with the development perspective id declared just above.
     */
    public static final String DEBUG_PERSPECTIVE_ID      = "com.ibm.bluez.jcop.eclipse.perspectives.debug";      //$NON-NLS-1$
}
