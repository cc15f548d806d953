package com.ibm.bluez.jcop.eclipse.internal.simul;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.ArrowSelectionAdapter;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromData;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog to manage fabkey data.
 */
public class ManageFabkeyData extends ManageSimulationData {

    private FabkeyManager fabManager;

    private boolean writeFailed;

    public ManageFabkeyData(Shell parentShell, FabkeyManager manager) {
        super(parentShell, manager.getAdrList(), ManageSimulationData.TYPE_FABKEY);
        this.fabManager = manager;
    }

    protected void okPressed() {
        // Fields are copied into the manager before saving, so the saved image holds the values
        // edited in the dialog.
        write();
        if (writeFailed) {
            return;
        }
        try {
            // A failed save shows a message box, and the dialog stays open so the user can retry.
            fabManager.saveFabdata();
        } catch (Exception e) {
            MessageBox box = new MessageBox(getShell());
            String fabFile = fabManager.getFabkeyFilename();
            box.setMessage(new StringBuffer("Save FABKEY in ").append(fabFile).append("\nfailed with: ")
                    .append(e.getClass().getName()).append(" >> ").append(e.getMessage()).toString());
            box.open();
            return;
        }
        // close the dialog only after its fields have been written and saved
        super.okPressed();
    }


    /**
     * Init all Text GIU fields: reads data given by the address and initilaize the text field.
     */
    protected void init() {
        try {
            // Each field reads its value from the manager's decrypted area; the first failure
            // stops the loop and is shown through setErrorMsg, which also blocks OK.
            for (int i = 0; i < dataArray.size(); i++) {
                EepromData ed = (EepromData)dataArray.get(i);
                ed.read(fabManager);
            }
        } catch (Exception e) {
            setErrorMsg(e.getMessage());
        }
    }

    /**
     * Each data field writes his data/text back to the fabkey manager.
     */
    protected void write(){
        writeFailed = false;
        try {
            // The first field that fails stops the loop, so later fields are not written; saving
            // is then skipped and the dialog stays open.
            for (int i = 0; i < dataArray.size(); i++) {
                EepromData ed = (EepromData)dataArray.get(i);
                ed.write(fabManager);
            }
        } catch (Exception e) {
            writeFailed = true;
            setErrorMsg(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    protected Control createDialogArea(Composite parent) {
        // The list and the adapter must exist before the groups are built, because each create
        // method adds its fields to dataArray.
        dataArray = new ArrayList();
        this.arrowSelectionAdapter = new ArrowSelectionAdapter(dataArray);
        Composite co = (Composite) super.createDialogArea(parent);

        UIUtil.label(co, "shell.view.eeprom.dialog.info");

        UIUtil.label(co, null);

        Group grpJStack = new Group(co, SWT.NONE);
        grpJStack.setLayoutData(UIUtil.gridData(32));
        grpJStack.setLayout(new GridLayout(3, true));
        grpJStack.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.stack"));
        createJStack(grpJStack);

        Group grpTabuf =  new Group(co, SWT.NONE);
        grpTabuf.setLayoutData(UIUtil.gridData(32));
        grpTabuf.setLayout(new GridLayout(3, true));
        grpTabuf.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.tabuf"));
        createTabuf(grpTabuf);

        Group grpCryctxt =  new Group(co, SWT.NONE);
        grpCryctxt.setLayoutData(UIUtil.gridData(32));
        grpCryctxt.setLayout(new GridLayout(1, true));
        grpCryctxt.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.crypto"));
        createCryctxt(grpCryctxt);

        Group grpPersKeyset =  new Group(co, SWT.NONE);
        grpPersKeyset.setLayoutData(UIUtil.gridData(32));
        grpPersKeyset.setLayout(new GridLayout(1, true));
        grpPersKeyset.setText(JCPlugin.getString("shell.view.eeprom.dialog.field.ckeys"));
        createPersKeyset(grpPersKeyset);

        createErrorMsg(co);

        // init text fields
        init();

        return co;
    }
}
