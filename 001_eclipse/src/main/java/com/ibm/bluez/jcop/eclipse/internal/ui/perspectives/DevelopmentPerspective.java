/*
 * Arranges the development perspective around the editor area. Package explorer and type hierarchy
 * sit on the left, with CAP info and properties beneath them. Problems and tasks sit below the
 * editor beside a bytecode view, and the JCOP explorer sits to the editor's right. Folders that
 * name FOLDER_PACKAGES or FOLDER_OTHER depend on those being created first.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.perspectives;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;

public class DevelopmentPerspective extends AbstractJCOPPerspective {
	private static final String PERSPECTIVE_ID = "com.ibm.bluez.jcop.eclipse.perspectives.development"; //$NON-NLS-1$
	
	private static final String FOLDER_PACKAGES = PERSPECTIVE_ID + ".folder.packages"; //$NON-NLS-1$
	private static final String FOLDER_PROPERTIES = PERSPECTIVE_ID + ".folder.properties"; //$NON-NLS-1$
	private static final String FOLDER_OTHER = PERSPECTIVE_ID + ".folder.other"; //$NON-NLS-1$
	private static final String FOLDER_BYTECODE = PERSPECTIVE_ID + ".folder.jcasm"; //$NON-NLS-1$
	private static final String FOLDER_JCOPEXPLORER = PERSPECTIVE_ID + ".folder.jcexplorer"; //$NON-NLS-1$
	
	@Override
	public void createLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		layout.setEditorAreaVisible(true);
			
		// The package column gets 22% of the width, and the properties split below it keeps the
		// top 70% for packages.
		IFolderLayout fldPackages = layout.createFolder(FOLDER_PACKAGES, IPageLayout.LEFT, 0.22f, editorArea);
		fldPackages.addView("org.eclipse.jdt.ui.PackageExplorer"); //$NON-NLS-1$
		fldPackages.addView("org.eclipse.jdt.ui.TypeHierarchy"); //$NON-NLS-1$
		
		IFolderLayout fldProperties = layout.createFolder(FOLDER_PROPERTIES, IPageLayout.BOTTOM, 0.7f, FOLDER_PACKAGES);
		fldProperties.addView("com.ibm.bluez.jcop.eclipse.views.capinfo"); //$NON-NLS-1$
		fldProperties.addView(IPageLayout.ID_PROP_SHEET);
		
		IFolderLayout fldOther = layout.createFolder(FOLDER_OTHER, IPageLayout.BOTTOM, 0.75f, editorArea);
		fldOther.addView(IPageLayout.ID_PROBLEM_VIEW);
		fldOther.addView(IPageLayout.ID_TASK_LIST);

		// Splits the bottom strip: problems and tasks keep the left 30%, and the bytecode view
		// gets 70%.
		IFolderLayout fldBytecode = layout.createFolder(FOLDER_BYTECODE, IPageLayout.RIGHT, 0.3f, FOLDER_OTHER);
		fldBytecode.addView("com.ibm.bluez.jcop.eclipse.views.bytecode"); //$NON-NLS-1$
		
		// Splits only what is left of the editor area after the earlier splits, so the explorer
		// gets 20% of that width, not of the window.
		IFolderLayout fldExplorer = layout.createFolder(FOLDER_JCOPEXPLORER, IPageLayout.RIGHT, 0.8f, editorArea);
		fldExplorer.addView("com.ibm.bluez.jcop.eclipse.views.explorer"); //$NON-NLS-1$
	}

}
