/*
 * Arranges the debugging perspective around the editor area. A shell column sits on the right,
 * with memory and console views below it. Debug and variables views sit above the editor, and
 * package and property views sit to its left. Each createFolder call splits the space of a
 * reference part, so a folder must be created after the part it names.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.perspectives;

import org.eclipse.debug.ui.IDebugUIConstants;
import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class DebugPerspective extends AbstractJCOPPerspective {
	private static final String PERSPECTIVE_ID = "com.ibm.bluez.jcop.eclipse.perspectives.debug"; //$NON-NLS-1$
	
	/**
	 * Folder ids carry the perspective id as a prefix, so they stay distinct from the development
	 * perspective's folders of the same name.
	 */
	private static final String FOLDER_DEBUG = PERSPECTIVE_ID + ".folder.debug";  //$NON-NLS-1$
	private static final String FOLDER_SHELL = PERSPECTIVE_ID + ".folder.shell";  //$NON-NLS-1$
	private static final String FOLDER_PACKAGES = PERSPECTIVE_ID + ".folder.packages";  //$NON-NLS-1$
	private static final String FOLDER_PROPERTIES = PERSPECTIVE_ID + ".folder.properties";  //$NON-NLS-1$
	private static final String FOLDER_OTHER = PERSPECTIVE_ID + ".folder.other";  //$NON-NLS-1$
	private static final String FOLDER_VARIABLES = PERSPECTIVE_ID + ".folder.variables";  //$NON-NLS-1$
	private static final String FOLDER_MEMORY = PERSPECTIVE_ID + ".folder.memory";  //$NON-NLS-1$
	
	@Override
	public void createLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(true);
		
		// The ratio is the share kept by the top or left part: the editor keeps 65% of the width
		// and the shell folder gets 35%.
		IFolderLayout fldShell = layout.createFolder(FOLDER_SHELL, IPageLayout.RIGHT, 0.65f, editorArea);
		fldShell.addView("com.ibm.bluez.jcop.eclipse.views.shell"); //$NON-NLS-1$
		
		IFolderLayout fldDebug = layout.createFolder(FOLDER_DEBUG, IPageLayout.TOP, 0.25f, editorArea);
		fldDebug.addView(IDebugUIConstants.ID_DEBUG_VIEW);
		
		// Splits the debug strip in half, with variables and breakpoints on the right.
		IFolderLayout fldVariables = layout.createFolder(FOLDER_VARIABLES, IPageLayout.RIGHT, 0.5f, FOLDER_DEBUG);
		fldVariables.addView(IDebugUIConstants.ID_VARIABLE_VIEW);
		fldVariables.addView(IDebugUIConstants.ID_BREAKPOINT_VIEW);

		IFolderLayout fldPackages = layout.createFolder(FOLDER_PACKAGES, IPageLayout.LEFT, 0.3f, editorArea);
		fldPackages.addView("org.eclipse.jdt.ui.PackageExplorer"); //$NON-NLS-1$

		IFolderLayout fldProperties = layout.createFolder(FOLDER_PROPERTIES, IPageLayout.BOTTOM, 0.6f, FOLDER_PACKAGES);
		fldProperties.addView("com.ibm.bluez.jcop.eclipse.views.capinfo"); //$NON-NLS-1$
		fldProperties.addView(IPageLayout.ID_PROP_SHEET);
		
		// Memory takes the lower 40% of the shell column. The next split leaves it 70% of that
		// (28% of the column) and gives the console 12%.
		IFolderLayout fldMemory = layout.createFolder(FOLDER_MEMORY, IPageLayout.BOTTOM, 0.6f, FOLDER_SHELL);
		fldMemory.addView("com.ibm.bluez.jcop.eclipse.views.meminfo"); //$NON-NLS-1$
		
		IFolderLayout fldOther = layout.createFolder(FOLDER_OTHER, IPageLayout.BOTTOM, 0.7f, FOLDER_MEMORY);
		fldOther.addView("org.eclipse.ui.console.ConsoleView"); //$NON-NLS-1$
	}
}
