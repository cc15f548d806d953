package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.ui.PreferenceConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.WizardNewProjectCreationPage;

/**
 * <p>
 * Overrides the Eclipse default project creation page to add the ability to
 * rename the src/bin folders during the project creation process.
 * </p>
 */
public class ProjectStructurePage extends WizardNewProjectCreationPage {
	
	private Text txtSrc;
	private Text txtBin;
	
	/**
	 * Guards validatePage until both text fields exist, since the superclass validates while its
	 * own controls are still being built.
	 */
	private boolean created =false;
	private IWorkspace workspace;
	private String message;
	private String errorMessage;
	
	/**
	 * Creates a new project creation page.
	 * 
	 * @param pageName The name of the project creation page.
	 */
	public ProjectStructurePage(String pageName, IWorkspace workspace) {
		super(pageName);
		setTitle(JCPlugin.getString("wizards.pages.newproject.title")); //$NON-NLS-1$
		setDescription(JCPlugin.getString("wizards.pages.newproject.desc")); //$NON-NLS-1$
		this.workspace = workspace;
	}
	
	public void createControl(Composite parent) {
		JCPlugin.checkLicense(parent.getShell());
		super.createControl(parent);
		
		Composite co = (Composite)getControl();
		createFoldersGroup(co);
	}

	/**
	 * Creates the controls for the bin/src folders in this page.
	 */
	private final void createFoldersGroup(Composite parent) {
		Font font = parent.getFont();
		
		Group grpFolders = new Group(parent, SWT.NONE);
		grpFolders.setLayout(UIUtil.gridLayout(2));
		grpFolders.setLayoutData(
			UIUtil.gridData(GridData.FILL_HORIZONTAL));
		grpFolders.setFont(font);
		grpFolders.setText(JCPlugin.getString("wizards.pages.newproject.folders")); //$NON-NLS-1$
		
		UIUtil.label(grpFolders, "wizards.pages.newproject.src"); //$NON-NLS-1$
		txtSrc = new Text(grpFolders, SWT.SINGLE | SWT.BORDER);
		txtSrc.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		txtSrc.setFont(font);
		
		UIUtil.label(grpFolders, "wizards.pages.newproject.bin"); //$NON-NLS-1$
		txtBin = new Text(grpFolders, SWT.SINGLE | SWT.BORDER);
		txtBin.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		txtBin.setText(
			PreferenceConstants.getPreferenceStore().getString(
				PreferenceConstants.SRCBIN_BINNAME));
		txtBin.setFont(font);
		
		// These replace the bin text set just above and add the source default, so both fields
		// start from the JDT source and output folder preferences.
		IPreferenceStore jdtuiPrefStore = PreferenceConstants.getPreferenceStore();
		txtSrc.setText(jdtuiPrefStore.getString(PreferenceConstants.SRCBIN_SRCNAME));
		txtBin.setText(jdtuiPrefStore.getString(PreferenceConstants.SRCBIN_BINNAME));
		
		ModifyListener listener = new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				setPageComplete(validatePage());
			}
		};
		
		txtSrc.addModifyListener(listener);
		txtBin.addModifyListener(listener);
		
		created = true;
		// Validation runs once now that the fields exist, and then the cached messages are cleared
		// so a new page opens without an error showing.
		setPageComplete(validatePage());
		setErrorMessage(null);
		setMessage(null);
		
		postMessages();
	}
	
	/**
	 * Verify that the project data is correct, and will produce a valid
	 * java project.
	 */
	protected boolean validatePage() {
		// Before the folder fields exist the page is never complete.
		if (created) {
			boolean valid = super.validatePage();
			if (valid) {
				// Cleared again so every path other than two valid folder names leaves the page
				// incomplete.
				valid = false;
				String src = txtSrc.getText();
				String bin = txtBin.getText();
				
				// An empty or blank name only sets a hint message, not an error, so the user is
				// not scolded before typing.
				if ("".equals(src.trim())) { //$NON-NLS-1$
					setMessage(JCPlugin.getString("wizards.pages.newproject.errors.noSrc")); //$NON-NLS-1$
				} else {
					IStatus stat;
					// The source folder is checked first; a bad source name is reported before the
					// bin name is looked at at all.
					if (!(stat = workspace.validateName(src, IResource.FOLDER)).isOK()) {
						setErrorMessage(stat.getMessage());
					} else if ("".equals(bin.trim())) { //$NON-NLS-1$
						setMessage(JCPlugin.getString("wizards.pages.newproject.errors.noBin")); //$NON-NLS-1$
					} else if (!(stat = workspace.validateName(bin, IResource.FOLDER)).isOK()) {
						setErrorMessage(stat.getMessage());
					} else {
						valid = true;
					}
				}
				
			}
			// Posted on every pass, so a message cached by the superclass or by the checks above
			// reaches the page.
			postMessages();
			return valid;
		} else {
			return false;	
		}
	}
	
	/**
	 * Sets the message for the page.
	 * 
	 * @param newMessage The new message.
	 */
	public void setMessage(String newMessage) {
		// Only caches the text; it reaches the page when postMessages runs, letting the checks
		// build up the final message pair first.
		message = newMessage;
	}
	
	/**
	 * Sets the error message for the page.
	 * 
	 * @param newMessage The new error message.
	 */
	public void setErrorMessage(String newMessage) {
		errorMessage = newMessage;
	}
	
	/**
	 * Posts the cached message and error message to the
	 * wizard page.
	 */
	private void postMessages() {
		super.setMessage(message);
		super.setErrorMessage(errorMessage);
	}
	
	/**
	 * Gets the source path that was entered in this page.
	 * 
	 * @return The relative source path.
	 */
	public String getSrcPath() {
		return txtSrc.getText();	
	}

	/**
	 * Gets the binary path that was entered in this page.
	 * 
	 * @return The relative binary path.
	 */
	public String getBinPath() {
		return txtBin.getText();	
	}
}
