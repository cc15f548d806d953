/*
 * Dialog for viewing and editing simulated EEPROM settings through the command-line shell.
 * Building the dialog area creates one EepromData entry per setting group in the shared dataArray
 * list. init then puts the shell into a known state (trace off, /atr reset, a /select) and has
 * every entry read its value. OK writes every entry back and closes only if no error occurred, and
 * both OK and Cancel restore the shell's trace mode and reset again. Every shell command goes
 * through sendCmd, which turns a shell error into an exception whose message the dialog shows.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.simul.ManageSimulationData;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.ArrowSelectionAdapter;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.BitPosititionIndicator;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromData;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromMultivalueByte;
import com.ibm.jc.adr.AdressList;
import com.ibm.jc.tools.JCShell;

import java.util.ArrayList;

import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

public class ManageJavacardEEpromDialog extends ManageSimulationData {

	/**
	 * Trace state of the shell view when the dialog was created. Trace is switched off for the
	 * dialog's commands and switched back on afterwards only if this was true.
	 */
	private boolean shellIsInTrace = false;
	
	public ManageJavacardEEpromDialog(Shell parentShell, 
										ShellView sv, 
										AdressList adrList 
										) { 
		super(
				parentShell,
				adrList,
				1);
		
		shellIsInTrace = sv.isTraceState();
	}
	
	protected void cancelPressed() {
		
		super.cancelPressed();
		// The reset runs after the base class has handled the cancel, so the shell gets its
		// earlier trace mode back even though nothing was written.
		resetJCShell();
	}
	
	protected void okPressed() {
		
		// Writing happens before the base class closes the dialog; after a write error the dialog
		// stays open and shows it.
		write();
		if (isWithError())
			return;
		super.okPressed();
		// Only a successful write reaches this reset, so after a failed OK the shell stays with
		// trace off until the user tries again or cancels.
		resetJCShell();
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	protected Control createDialogArea(Composite parent) {
		
		// A fresh list is made each time the area is built; the create methods below add their
		// entries to it, so the list and the arrow adapter must exist before any of them run.
		dataArray = new ArrayList();		//List of SimulationData
		arrowSelectionAdapter = new ArrowSelectionAdapter(dataArray);
		Composite co = (Composite) super.createDialogArea(parent);
		
		UIUtil.label(co, "shell.view.eeprom.dialog.info");
		UIUtil.label(co, null);
		Group grpJStack = new Group(co, SWT.NONE);
		grpJStack.setLayoutData(UIUtil
				.gridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		grpJStack.setLayout(new GridLayout(3, true));
		grpJStack.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.stack"));
		createJStack(grpJStack);
		// Every arrow button of this group is disabled.
		enableButton(grpJStack, false);
		
		Group grpTabuf = new Group(co, SWT.NONE);
		grpTabuf.setLayoutData(UIUtil
				.gridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		grpTabuf.setLayout(new GridLayout(3, true));
		grpTabuf.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.tabuf"));
		createTabuf(grpTabuf);
		// Only the stack and tabuf groups have their arrow buttons disabled here.
		enableButton(grpTabuf, false);
		
		Group grpCryctxt = new Group(co, SWT.NONE);
		grpCryctxt.setLayoutData(UIUtil
				.gridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		grpCryctxt.setLayout(new GridLayout(1, true));
		grpCryctxt.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.crypto"));
		createCryctxt(grpCryctxt);
		
		Group grpGpMode = new Group(co, SWT.NONE);
		grpGpMode.setLayoutData(UIUtil
				.gridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		grpGpMode.setLayout(new GridLayout(1, true));
		grpGpMode.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.gpmode"));
		createGpMode(grpGpMode);
		
		Group grpJcreMode = new Group(co, SWT.NONE);
		grpJcreMode.setLayoutData(UIUtil
				.gridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		grpJcreMode.setLayout(new GridLayout(1, true));
		grpJcreMode.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.jcremode"));
		createJcreMode(grpJcreMode);
		
		Group grpPersKeyset = new Group(co, SWT.NONE);
		grpPersKeyset.setLayoutData(UIUtil
				.gridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		grpPersKeyset.setLayout(new GridLayout(1, true));
		grpPersKeyset.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.ckeys"));
		createPersKeyset(grpPersKeyset);
		
		Group grpCmInitKeyset = new Group(co, SWT.NONE);
		grpCmInitKeyset.setLayoutData(UIUtil
				.gridData(GridData.HORIZONTAL_ALIGN_BEGINNING));
		grpCmInitKeyset.setLayout(new GridLayout(2, true));		//TWO COLUMNS
		grpCmInitKeyset.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.keyset"));
		createCmInitKeyset(grpCmInitKeyset);
		
		createErrorMsg(co);
		// Reading runs last, after every setting group has added its entry, so each entry is
		// filled with data.
		init();		
		
		return co;
	}
	
	/**
	 * Prepares the shell and fills all fields with data read from the EEPROM
	 */
	protected void init() {
		
		try{
			initJCShell();

			// Entries are read in list order; the first failure stops the loop and its message is
			// shown, so later fields stay unread.
			for (int i = 0; i < dataArray.size(); i++) {
				((EepromData)dataArray.get(i)).read();
			}
			
		}catch(Exception e) {
			
			setErrorMsg(e.getMessage());
		}

	}
	
	private void initJCShell() throws InvalidInputException {
		
		if (shellIsInTrace) {
			
			// Trace is switched off only if it was on, matching resetJCShell, which switches it
			// back on under the same condition.
			sendCmd("/mode trace=off");
		}
		
		sendAtrCmd();
		// If any of these commands fails, an exception is thrown, so init skips all reads and
		// shows the error.
		sendCmd("/select aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa");
	}

	private void sendAtrCmd() throws InvalidInputException {
		
		sendCmd("/atr");			// performs a reset
	}
	
	private void resetJCShell() {
		
		try {
			
			if (shellIsInTrace) {
				
				sendCmd("/mode trace=on");
			}
			
			sendAtrCmd();
			
		} catch (InvalidInputException e) {
			
			// A failure while restoring the shell is only printed to standard output, because the
			// dialog is already closing.
			System.out.println(e.getMessage());
		}
	}
	
	protected void write() {
		
		try{
			for (int i = 0; i < dataArray.size(); i++) {
				((EepromData)dataArray.get(i)).write();
			}
		}catch(Exception e) {
			
			// Some exceptions carry no message, so the exception's own string is shown instead; as
			// with reading, the first failing entry stops the writes after it.
			setErrorMsg(e.getMessage() != null ? e.getMessage() : e.toString());
		}
		
	}
	
	/**
	 * Sends a command line to the shell and fails if the shell reports an error
	 */
	private void sendCmd(String cmd) throws InvalidInputException {
		
		boolean ret = true;
		// Clearing the error first makes hasLastError report only this command, not an error left
		// from earlier use of the shell.
		JCShell.resetError();
		ret = JCShell.lineInput(cmd);
		
		// A false return from lineInput and a recorded shell error both count as failure; the
		// message is the localized prefix followed by the shell's last error text.
		if (!ret || JCShell.hasLastError()) {
			
			throw new InvalidInputException(
				JCPlugin.getString("shell.view.eeprom.dialog.errormsg") 
				+ getLastError());
		}
	}
	
	private String getLastError() {
		
		return JCShell.getLastError();
	}

	private void createGpMode(Composite parent) {
		
		ArrayList indicators = new ArrayList();
		
		try{
			
			BitPosititionIndicator pos = 
				new BitPosititionIndicator(
						7, 
						SWT.CHECK, 
						JCPlugin.getString("shell.view.eeprom.dialog.field.jc_static"),
						JCPlugin.getString("shell.view.eeprom.dialog.jc_static.tip")
						); 
			
			// Indicators are inserted at increasing indexes, so each add appends and the list runs
			// from the highest bit down.
			indicators.add(0, pos);
			
			pos = new BitPosititionIndicator(6, SWT.CHECK, 
					JCPlugin.getString("shell.view.eeprom.dialog.field.op201_dap"), 
					JCPlugin.getString("shell.view.eeprom.dialog.op201_dap.tip")
					); 
			
			indicators.add(1, pos);
			
			ArrayList list = new ArrayList();
			// Choice 0 is the dummy entry and choices 1 to 3 are those numbers as text; this
			// selector is given position 5, and no indicator names bit 4.
			list.add(0, EepromMultivalueByte.DUMMY_ENTRY);
			for(int i=1;i<4;i++){
				
				list.add(i, Integer.toString(i));
			}
			
			pos = new BitPosititionIndicator(5, 2, 
					JCPlugin.getString("shell.view.eeprom.dialog.field.config"), 
					JCPlugin.getString("shell.view.eeprom.dialog.config.tip"),
					list
					); 
			
			indicators.add(2, pos);
			
			pos = new BitPosititionIndicator(3, SWT.CHECK, 
					JCPlugin.getString("shell.view.eeprom.dialog.field.op201_apdus"), 
					JCPlugin.getString("shell.view.eeprom.dialog.op201_apdus.tip")
					); 
			
			indicators.add(3, pos);
			
			pos = new BitPosititionIndicator(2, SWT.CHECK, 
					JCPlugin.getString("shell.view.eeprom.dialog.field.gp_behavior"), 
					JCPlugin.getString("shell.view.eeprom.dialog.gp_behavior.tip")
					); 
			
			indicators.add(4, pos);
			
			// Three protocol choices for the selector at position 1; bit 0 has no indicator of its
			// own.
			list = new ArrayList();
			list.add(0, "SCP01");
			list.add(1, "SCP01 with check values");
			list.add(2, "SCP02");
			
			pos = new BitPosititionIndicator(1, 2, 
					JCPlugin.getString("shell.view.eeprom.dialog.field.protocol"), 
					JCPlugin.getString("shell.view.eeprom.dialog.protocol.tip"),
					list
					); 
			
			indicators.add(5, pos);
			
		}catch(InvalidInputException ie){
			
			ie.printStackTrace();
			// A failure while defining an indicator is printed and rethrown unchecked, which stops
			// the dialog area from being built.
			throw new RuntimeException(ie);
		}
		
		// One multivalue entry built from these indicators handles the byte at the address listed
		// as JCRE_GP_MODE; 4 and TYPE_SECBYTE are passed straight to its constructor.
		data = new EepromMultivalueByte(
				this, 
				parent,
				adrList.getAdress("JCRE_GP_MODE"), 
				getNextPosition(),
				indicators,4,EepromData.TYPE_SECBYTE);
		
		// ArrayList.add at an index throws IndexOutOfBoundsException if getPos is beyond the
		// list's current size, so entries must take positions in order.
		dataArray.add(data.getPos(), data);
	}
	
	private void createJcreMode(Composite parent) {
		
		ArrayList indicators = new ArrayList();
		
		try{
			// JCRE mode uses checkboxes for bits 7 down to 2 and a selector at position 1 whose
			// choices are the strings "0" to "3".
			BitPosititionIndicator pos = new BitPosititionIndicator(
					7,
					SWT.CHECK,
					JCPlugin.getString("shell.view.eeprom.dialog.field.gc_no_pgkdep"),
					JCPlugin.getString("shell.view.eeprom.dialog.gc_no_pgkdep.tip")
					);
			indicators.add(0, pos);
			
			pos = new BitPosititionIndicator(
					6,
					SWT.CHECK,
					JCPlugin.getString("shell.view.eeprom.dialog.field.gc_no_compact"),
					JCPlugin.getString("shell.view.eeprom.dialog.gc_no_compact.tip")					
					);
			indicators.add(1, pos);
	
			pos = new BitPosititionIndicator(
					5,
					SWT.CHECK,
					JCPlugin.getString("shell.view.eeprom.dialog.field.gc_no_obj_del"),
					JCPlugin.getString("shell.view.eeprom.dialog.gc_no_obj_del.tip")					
					);
			indicators.add(2, pos);
			
			pos = new BitPosititionIndicator(
					4,
					SWT.CHECK,
					JCPlugin.getString("shell.view.eeprom.dialog.field.vgp211"),
					JCPlugin.getString("shell.view.eeprom.dialog.vgp211.tip")					
					);
			indicators.add(3, pos);
			
			pos = new BitPosititionIndicator(
					3,
					SWT.CHECK,
					JCPlugin.getString("shell.view.eeprom.dialog.field.chnl_assign"),
					JCPlugin.getString("shell.view.eeprom.dialog.chnl_assign.tip")					
					);
			indicators.add(4, pos);
			
			pos = new BitPosititionIndicator(
					2,
					SWT.CHECK,
					JCPlugin.getString("shell.view.eeprom.dialog.field.getdata_auth"),
					JCPlugin.getString("shell.view.eeprom.dialog.getdata_auth.tip")					
					);
			indicators.add(5, pos);
			
			ArrayList list = new ArrayList();
			
			for(int i=0; i<= 3; i++){
				
				list.add(i, Integer.toString(i));
			}
			
			pos = new BitPosititionIndicator(
					1,
					2,
					JCPlugin.getString("shell.view.eeprom.dialog.field.chnl_mask"),
					JCPlugin.getString("shell.view.eeprom.dialog.chnl_mask.tip"),
					list
					);
			
			indicators.add(6, pos);
			
		}catch(InvalidInputException ie){
			
			ie.printStackTrace();
			throw new RuntimeException(ie);
		}
		
		// Same pattern as the GP mode entry, here for the address listed as JCRE_MODE.
		data = new EepromMultivalueByte(
				this, 
				parent,
				adrList.getAdress("JCRE_MODE"), 
				getNextPosition(),
				indicators,4,EepromData.TYPE_SECBYTE);
		
		dataArray.add(data.getPos(), data);
	}
}
