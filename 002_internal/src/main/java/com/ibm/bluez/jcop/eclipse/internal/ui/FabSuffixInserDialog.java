/*
 * Shows a dialog with one text field, prefilled with "default_config", for a suffix to be passed
 * to a SimulationConfigPage. On OK the entered text gets a "__" prefix unless it already has one,
 * is written back into the field and handed to the page via setFabkeySuffix, and only then does
 * the dialog close.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.simul.SimulationConfigPage;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class FabSuffixInserDialog extends Dialog implements Listener {
	
	private Text txtText;
	private SimulationConfigPage configPage;

	public FabSuffixInserDialog(SimulationConfigPage configPage, Shell parentShell) {
		super(parentShell);
		this.configPage=configPage;
	}	


	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(JCPlugin.getString("ui.fabinsert.title"));
	}

	/**
	 * Runs while the dialog is being opened, so txtText and getText are usable only after open has
	 * built the contents.
	 */
	protected Control createDialogArea(Composite parentComp) {
		Composite co = new Composite(parentComp, SWT.NONE);
		co.setLayout(UIUtil.gridLayout(1));
		
		// A null resource leaves the label empty, giving a blank spacer row above the input.
		UIUtil.label(co, null);
		Composite input = new Composite(co, SWT.NONE);
		input.setLayout(UIUtil.gridLayout(2));


		UIUtil.label(input, "ui.fabinsert.id");

		txtText = new Text(input, SWT.NONE);
		txtText.setToolTipText(JCPlugin.getString("ui.fabinsert.tip"));

		init();
		return co;
	}


	/**
	 * @see Dialog#createContents(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createContents(Composite parent) {
		Control ctl = super.createContents(parent);
		return ctl;
	}


	private void init(){
		txtText.setText("default_config");
		txtText.setEditable(true);
		txtText.setEnabled(true);
	}

	public String getText(){
		return txtText.getText();
	}

	public void handleEvent(Event event) {
	}

	/**
	 * Prefixes the entered suffix with "__" if needed and hands it to the config page.
	 */
	protected void okPressed() {		    
		// For example "abc" becomes "__abc", while "__abc" stays as it is.
		if(!txtText.getText().startsWith("__"))txtText.setText(new StringBuffer("__").append(txtText.getText()).toString());
		configPage.setFabkeySuffix(txtText.getText());
		// Sets the OK return code and closes the dialog, so the suffix has already reached the
		// config page by then.
		super.okPressed();
	}
}
