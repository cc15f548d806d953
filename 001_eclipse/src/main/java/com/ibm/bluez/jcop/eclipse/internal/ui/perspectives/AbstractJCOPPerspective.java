/*
 * Builds the shared part of every JCOP perspective. The final createInitialLayout registers the
 * wizard, perspective, view and action-set shortcuts that both perspectives share. It then passes
 * the same layout to the subclass's createLayout, which places the folders. Subclasses cannot
 * change the shared set because the entry point is final.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.perspectives;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

public abstract class AbstractJCOPPerspective implements IPerspectiveFactory {
	@Override
	public final void createInitialLayout(IPageLayout layout) {
		layout.addNewWizardShortcut("com.ibm.bluez.jcop.eclipse.wizards.newproject"); //$NON-NLS-1$
		layout.addNewWizardShortcut("com.ibm.bluez.jcop.eclipse.wizards.newapp"); //$NON-NLS-1$
		layout.addActionSet(IDebugUIConstants.LAUNCH_ACTION_SET);
		layout.addActionSet(IDebugUIConstants.DEBUG_ACTION_SET);
		// These two ids equal the PERSPECTIVE_ID constants of DevelopmentPerspective and
		// DebugPerspective, so each perspective offers a shortcut to both.
		layout.addPerspectiveShortcut("com.ibm.bluez.jcop.eclipse.perspectives.development"); //$NON-NLS-1$
		layout.addPerspectiveShortcut("com.ibm.bluez.jcop.eclipse.perspectives.debug"); //$NON-NLS-1$
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.shell"); //$NON-NLS-1$
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.capinfo"); //$NON-NLS-1$
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.explorer"); //$NON-NLS-1$
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.bytecode"); //$NON-NLS-1$
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.meminfo"); //$NON-NLS-1$
		layout.addShowViewShortcut("com.ibm.bluez.jcop.eclipse.views.demo"); //$NON-NLS-1$
		layout.addActionSet("org.eclipse.jdt.ui.JavaActionSet"); //$NON-NLS-1$
		layout.addActionSet("org.eclipse.jdt.ui.JavaElementCreationActionSet"); //$NON-NLS-1$
		layout.addActionSet("org.eclipse.jdt.ui.CodingActionSet");  //$NON-NLS-1$
		layout.addActionSet("org.eclipse.jdt.ui.A_OpenActionSet"); //$NON-NLS-1$
		layout.addActionSet("org.eclipse.jdt.ui.SearchActionSet");  //$NON-NLS-1$
		
		// Runs after every shortcut is registered, so a subclass only arranges folders and views.
		createLayout(layout);
	}
	
	protected abstract void createLayout (IPageLayout layout);
}
