/*
 * Edits the install parameters of one applet: an instance AID, instance data as hex text, and a GP
 * privilege mask. Callers fill the model through the setters before opening the dialog.
 * createDialogArea builds the controls and init() copies the model into them. Every Modify or
 * Selection event then runs validate(), which writes valid contents back into the fields and
 * enables or disables OK, so the getters return the last valid values.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.launcher;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.AIDText;
import com.ibm.bluez.jcop.eclipse.internal.ui.HexText;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class InstallParamDialog extends Dialog implements Listener {
	public InstallParamDialog(Shell parentShell) {
		super(parentShell);
	}

	// model variables
	private IAID instAid;		// may be null
	/**
	 * Kept as the typed hex string, not as bytes; validate() stores null when the field is empty.
	 */
	private String instData;	// may be null
	private int privs;
	
	
	/****************************************************
	 * In dialog related methods
	 ****************************************************/
	private static final String[] privLabels = {
		"launcher.instparam.privs.s",
		"launcher.instparam.privs.b",
		"launcher.instparam.privs.e",
		"launcher.instparam.privs.l",
		"launcher.instparam.privs.t",
		"launcher.instparam.privs.d",
		"launcher.instparam.privs.p",
		"launcher.instparam.privs.m"
	};
	/**
	 * Parallel to privLabels: index i pairs a check box label with its mask bit, so both arrays
	 * must keep the same order and their length of eight.
	 */
	private static final int[] privValues = {
		IUploadApplet.PRIV_SD,
		IUploadApplet.PRIV_SD_DAP,
		IUploadApplet.PRIV_SD_DELEGATE,
		IUploadApplet.PRIV_CM_LOCK,
		IUploadApplet.PRIV_CARD_TERMINATE,
		IUploadApplet.PRIV_IMP_SELECTABLE,
		IUploadApplet.PRIV_PIN_CHANGE,
		IUploadApplet.PRIV_MANDATED_DAP
	};
	
	// Dialog created controls
	private AIDText txtInstAid;
	private HexText txtInstData;
	private Button[] chkPrivs;
	
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		shell.setText(JCPlugin.getString("launcher.instparam.title"));
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite co=(Composite)super.createDialogArea(parent);

		UIUtil.label(co, "launcher.instparam.instaid");
		txtInstAid=new AIDText(co, SWT.NONE, true);
		txtInstAid.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 1,1,300,-1));
		
		UIUtil.label(co, "launcher.instparam.instdata");
		txtInstData=new HexText(co,SWT.NONE, 0, -1);
		txtInstData.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		
		txtInstAid.addListener(SWT.Modify, this);
		txtInstData.addListener(SWT.Modify, this);
		
		Group grpPrivs=new Group(co, SWT.NONE);
		grpPrivs.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		grpPrivs.setLayout(new GridLayout(2, true));
		grpPrivs.setText(JCPlugin.getString("launcher.instparam.privs"));
		chkPrivs=new Button[8];
		// Each pass adds one box to each column of the two-column group, so the left column shows
		// indices 0 to 3 and the right column 4 to 7, while chkPrivs stays in privValues order.
		for(int i=0;i<4;i++) {
			createCheck(grpPrivs, i);
			createCheck(grpPrivs, i+4);
		}
		// Must come after the check boxes exist, because init() sets their selection from the
		// mask.
		init();
		
		return co;
	}
	private Button createCheck(Composite parent, int i) {
		Button chk=new Button(parent, SWT.CHECK);
		chk.setText(JCPlugin.getString(privLabels[i]));
		chk.addListener(SWT.Selection, this);
		chkPrivs[i]=chk;
		return chk;
	}

	protected Control createContents(Composite parent) {
		Control ctl=super.createContents(parent);
		// The OK button exists only once the button bar is built after the dialog area, so this is
		// the first validate() that can enable or disable it.
		validate();
		return ctl;
	}
	
	
	private void init() {
		// The fields are copied first because filling the text controls can raise Modify events,
		// and validate() then overwrites all three fields; with every box still clear, privs would
		// read 0.
		IAID instAid=this.instAid;
		String instData=this.instData;
		int privs=this.privs;

		if(instAid!=null) 
			txtInstAid.setAID(instAid);
		if(instData!=null)
			txtInstData.setText(instData);

		// set the privileges
		for(int i=0; i<8; i++)
			chkPrivs[i].setSelection((privs&privValues[i])!=0);
	}
	
	public void handleEvent(Event event) {
		validate();
	}

	private void setComplete(boolean complete) {
		// Null while the dialog area is still being built.
		Button ok=getButton(IDialogConstants.OK_ID);
		if(ok!=null)
			ok.setEnabled(complete);
	}
	// validate and extract the values into the proper variables
	private void validate() {
		// An invalid field only disables OK; instAid and instData keep their previous valid
		// values, while privs is refreshed on every call.
		if(!txtInstAid.getStatus().isOK()) {
			setComplete(false);
		} else if(!txtInstData.getStatus().isOK()) {
			setComplete(false);
		} else {
			instAid="".equals(txtInstAid.getText())?null:txtInstAid.getAID();
			instData="".equals(instData=txtInstData.getText())?null:instData;
			setComplete(true);
		}

		// done with everything
		privs=chkToPrivs();
	}
	/**
	 * For example, with the PRIV_SD and PRIV_PIN_CHANGE boxes checked the result is 128 | 2 = 130,
	 * and init() maps 130 back to boxes 0 and 6.
	 */
	private int chkToPrivs() {
		int privs=0;
		for(int i=0;i<8;i++) {
			if(chkPrivs[i].getSelection())
				privs|=privValues[i];
		}
		
		return privs;
	}

	/****************************************************
	 * Getters and setters of the actual model properties
	 ****************************************************/

	public IAID getInstAid() {
		return instAid;
	}
	public void setInstAid(IAID instAid) {
		this.instAid = instAid;
	}
	public String getInstData() {
		return instData;
	}
	public void setInstData(String instData) {
		this.instData = instData;
	}
	public void setPrivs(int privs) {
		this.privs = privs;
	}
	public int getPrivs() {
		return privs;
	}
}
