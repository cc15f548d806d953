/*
 * Shows the template wizards registered under the extension point as rows of a table and lets the
 * user opt into one through a check box. Picking a row shows its description and makes a
 * WizardNode for that row the selected node; the node builds the template wizard and initialises
 * it with the parent wizard. The page counts as complete only while the check box is clear. When a
 * template ID is forced, the check box and list are locked and the row with that ID is
 * preselected.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.ui.ImageManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template.TemplateWizardProvider;
import com.ibm.bluez.jcop.eclipse.internal.util.Description;
import com.ibm.bluez.jcop.eclipse.ui.wizards.ITemplateWizard;
import com.ibm.bluez.jcop.eclipse.ui.wizards.ITemplateWizardParent;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * <p>
 * Does template selection for various class wizards.
 * </p>
 */
public class TemplateWizardSelectionPage extends WizardSelectionPage {

	Button chkUseTemplate;
	Table lstWizards;
	/**
	 * Holds one provider per table row, in the same order as the rows.
	 */
	TemplateWizardProvider[] wizards;
	/**
	 * Runs parallel to the wizards array by index and is filled only when a row is first selected.
	 */
	WizardNode[] nodes;
	
	ITemplateWizardParent parentWizard;
	/** If set, forces a particular template to be shown. */
	private String forcedTemplate;
	
	/**
	 * Creates the controls.
	 * 
	 * @param pageName The name of the page.
	 * @param forcedTemplate The ID of the template to force.
	 */
	protected TemplateWizardSelectionPage(String pageName,
			String forcedTemplate, ITemplateWizardParent parent) {

		super(pageName);
		setTitle(JCPlugin.getString("wizards.pages.templates.title")); //$NON-NLS-1$
		setDescription(JCPlugin.getString("wizards.pages.templates.desc")); //$NON-NLS-1$
		
		this.parentWizard = parent;
		this.forcedTemplate = forcedTemplate;
		
		// If no extensions are found the array is empty, so the table has no rows and nodes has
		// length zero.
		wizards = (TemplateWizardProvider[])ExtensionObjectFactory.getExtensions(
				"com.ibm.bluez.jcop.eclipse.templatewizards",
				"wizard",
				TemplateWizardProvider.class,
				TemplateWizardProvider.class);
		
		nodes = new WizardNode[wizards.length];
	}
	
	public void createControl(Composite parent) {
		Font font = parent.getFont();
		
		Composite co = new Composite(parent, SWT.NONE);
		co.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH));
		co.setLayout(new GridLayout(2, true));
		
		final Description dscWizard; 
		
		ImageManager iman = new ImageManager(co);
		
		chkUseTemplate = new Button(co, SWT.CHECK);
		chkUseTemplate.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL,
			2, 1));
		chkUseTemplate.setText(JCPlugin.getString("wizards.pages.templates.useTemplate")); //$NON-NLS-1$
		chkUseTemplate.setFont(font);
		
		UIUtil.label(co, "wizards.pages.templates.available").setLayoutData( //$NON-NLS-1$
			UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 1));
		chkUseTemplate.setSelection(false);
		
		lstWizards = new Table(co, SWT.BORDER);
		lstWizards.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH));
		
		for (int i = 0 ; i < wizards.length ; ++i) {
			TableItem ti = new TableItem(lstWizards, SWT.NONE, i);
			ti.setText(wizards[i].getName());
			ti.setImage(iman.getImage(wizards[i].getIcon()));
		}
		lstWizards.setEnabled(false);
		
		dscWizard = new Description(co, SWT.BORDER);
		dscWizard.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH));
		
		final SelectionListener listListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Returns -1 when no row is selected. This happens after deselectAll, or when a
				// forced ID matched nothing.
				final int idx = lstWizards.getSelectionIndex();
				if (idx < 0) {
					dscWizard.setText(null);
					setSelectedNode(null);
				} else {
					dscWizard.setText(wizards[idx].getDescription());
					
					// Caches the node per row, so reselecting a row reuses the same node and any
					// wizard it has already built.
					if (nodes[idx] == null) {
						nodes[idx] = new WizardNode(TemplateWizardSelectionPage.this) {
							protected IWizard createWizard() throws CoreException {
								ITemplateWizard wiz = wizards[idx].createWizard();
								// Each template wizard is told about the enclosing wizard before
								// it is returned to the node.
								wiz.init(parentWizard);
								return wiz;
							}
						};
					}
					
					setSelectedNode(nodes[idx]);
				}
				
				setPageComplete(validatePage());
			}
		};
		
		chkUseTemplate.addSelectionListener(new SelectionAdapter() {
			// Remembers the row that was selected when the box was last cleared, so checking it
			// again restores that row; -1 means there is nothing to restore.
			private int idx = -1;
			
			public void widgetSelected(SelectionEvent e) {
				if (chkUseTemplate.getSelection()) {
					lstWizards.setEnabled(true);
					if (idx >= 0) 
						lstWizards.setSelection(idx);
				} else {
					// Must be read before deselectAll, which would reset the index to -1.
					idx = lstWizards.getSelectionIndex();
					
					lstWizards.deselectAll();
					lstWizards.setEnabled(false);
				}
				// Reuses the list listener, so the description, selected node and completion state
				// follow the new list state.
				listListener.widgetSelected(e);
			}
		});
		
		lstWizards.addSelectionListener(listListener);
		
		
		// Checks the box but disables both it and the list, so the user cannot change the choice.
		if (forcedTemplate != null) {
			chkUseTemplate.setEnabled(false);
			chkUseTemplate.setSelection(true);
			lstWizards.setEnabled(false);
			lstWizards.deselectAll();
			
			// Find the appropriate selection
			for (int i = 0 ; i < wizards.length ; ++i) {
				if (forcedTemplate.equals(wizards[i].getId())) {
					lstWizards.select(i);
					break;
				}
			}
			
			// Passes a null event, which is fine because the listener reads only the table.
			listListener.widgetSelected(null);
		}
		
		setPageComplete(validatePage());
		setControl(co);
	}
	
	/**
	 * Validates the contents of the page.
	 */
	final boolean validatePage() {
		// Example: with the box checked this returns false, whether or not a template row is
		// selected.
		return !chkUseTemplate.getSelection();
	}
	
}
