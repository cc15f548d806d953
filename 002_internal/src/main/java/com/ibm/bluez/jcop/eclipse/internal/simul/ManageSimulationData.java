/*
 * Abstract JFace dialog base that builds one field widget per named entry of an address list and
 * collects the widgets in dataArray, each at the index handed out by getNextPosition. Subclasses
 * must create dataArray and arrowSelectionAdapter before calling the create* group builders, and
 * must call createErrorMsg before any error is set or read. After the dialog area and buttons
 * exist, and again on every event this listener receives, validate enables OK only when no error
 * is flagged and at least one field reports a change. Reading and writing field values is left to
 * subclasses.
 */
package com.ibm.bluez.jcop.eclipse.internal.simul;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.ArrowSelectionAdapter;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.BitPosititionIndicator;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.DataSize;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromAdress;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromData;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.eeprom.EepromMultivalueByte;
import com.ibm.jc.adr.AdressList;

import java.util.ArrayList;

import org.eclipse.jdt.core.compiler.InvalidInputException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog is opened by clicking on
 * - EEPROM or
 * - Fabkey
 * to manage eeprom / fabkey data.
 * This dialog provides default data for these both elements.
 */
public abstract class ManageSimulationData extends Dialog implements Listener {

    /**
     * Values for the type passed to the constructor and returned by getType.
     */
    public static final int TYPE_FABKEY = 0;
    public static final int TYPE_EEPROM = 1;

    /**
     * Counter behind getNextPosition; positions start at 0 and rise by one per field, so each
     * dataArray.add(pos, element) appends at the end of the list.
     */
    private int nextPosition = 0;
    /**
     * Stays null until a subclass assigns it; hasChangedData iterates it, so validate needs it set
     * first.
     */
    protected ArrayList dataArray;
    protected AdressList adrList;
    /**
     * Holds the most recently created field of the cryctxt, perso-key and CM-init groups; each new
     * field overwrites it.
     */
    protected EepromData data;
    private Text errorMsg;
    /**
     * Set to true by setErrorMsg; only setWithError changes it otherwise, and while it is true
     * validate keeps OK disabled.
     */
    private boolean withError;
    protected int type;
    protected ArrowSelectionAdapter arrowSelectionAdapter;

    /**
     * The address list is kept for the group builders, which look up their entries in it by name.
     */
    public ManageSimulationData(Shell parentShell, AdressList adrList, int type) {
        super(parentShell);
        this.adrList = adrList;
        this.type = type;
    }

    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        // Every dialog built on this base gets the same window title.
        shell.setText(JCPlugin.getString("shell.view.eeprom.dialog.title"));
    }

    protected Control createContents(Composite parent) {
        // super.createContents builds the dialog area, which fills dataArray, and the button bar,
        // so the validate call that follows finds both the fields and the OK button.
        Control ctl = super.createContents(parent);
        // set initial state of button
        validate();

        return ctl;
    }

    /**
     * The event itself is not inspected; any event only re-evaluates the OK button.
     */
    public void handleEvent(Event event) {
        // data has been changed enable/disable OK button
        validate();
    }

    /**
     * Enables or disables all buttons within the given composite and its subcomposites.
     */
    protected void enableButton(Composite co, boolean status) {
        // Walks the widget tree depth first: Buttons are toggled, other Composites are searched
        // recursively, and all other controls are left as they are.
        Control[] controls = co.getChildren();
        for (int i = 0; i < controls.length; i++) {
            Control control = controls[i];
            if (control instanceof Button) {
                control.setEnabled(status);
            } else if (control instanceof Composite){
                // check subcomposites too
                enableButton((Composite)control, status);
            }
        }
    }

    private void setComplete(boolean complete) {
        // getButton returns null before the button bar exists, so calls made that early change
        // nothing.
        Button ok = getButton(IDialogConstants.OK_ID);
        if (ok != null) {
            ok.setEnabled(complete);
        }
    }

    // create the group
    protected void createJStack(Composite parent) {
        // begin
        EepromAdress jstackBegin = new EepromAdress(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.begin"), arrowSelectionAdapter,
                adrList.getAdress("HAL_FABKEY_JSTACK_BEG"),
                getNextPosition(),
                true, true);
        // getPos returns the position given by getNextPosition, which equals the current list
        // size, so this insert does not fail.
        dataArray.add(jstackBegin.getPos(), jstackBegin);

        // end
        EepromAdress jstackEnd = new EepromAdress(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.end"), arrowSelectionAdapter,
                adrList.getAdress("HAL_FABKEY_JSTACK_END"),
                getNextPosition(),
                true, false);
        dataArray.add(jstackEnd.getPos(), jstackEnd);

        // size
        DataSize jstackSize = new DataSize(parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.size"),
                JCPlugin.getString("shell.view.eeprom.dialog.jstack.size"),
                jstackBegin, jstackEnd, 64, 2);
        // Begin and end share one DataSize, so both fields are linked to the same size display.
        jstackBegin.setDataSize(jstackSize);
        jstackEnd.setDataSize(jstackSize);

        // Tooltip set on the group as a whole, not on the single fields.
        parent.setToolTipText(JCPlugin.getString("shell.view.eeprom.dialog.jstack.tip"));
    }

    // create the group
    protected void createTabuf(Composite parent) {
        // begin
        EepromAdress tabufBegin = new EepromAdress(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.begin"), arrowSelectionAdapter,
                adrList.getAdress("HAL_FABKEY_TABUF_BEG"),
                getNextPosition(),
                true, true);
        dataArray.add(tabufBegin.getPos(), tabufBegin);

        // end
        EepromAdress tabufEnd = new EepromAdress(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.end"), arrowSelectionAdapter,
                adrList.getAdress("HAL_FABKEY_TABUF_END"),
                getNextPosition(),
                true, false);
        dataArray.add(tabufEnd.getPos(), tabufEnd);

        // size
        DataSize tabufSize = new DataSize(parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.size"),
                JCPlugin.getString("shell.view.eeprom.dialog.tabuf.size"),
                tabufBegin, tabufEnd, 256, 64);
        tabufBegin.setDataSize(tabufSize);
        tabufEnd.setDataSize(tabufSize);

        parent.setToolTipText(JCPlugin.getString("shell.view.eeprom.dialog.tabuf.tip"));
    }

    // create the group
    protected void createCryctxt(Composite parent) {
        // Indicators are stored in order bit 7, bit 6, bit 5, bit 3, at list indexes 0 to 3.
        ArrayList indicators = new ArrayList();

        try {
        // Bits 7 and 6 are single flags, each a check box (SWT.CHECK).
        BitPosititionIndicator bI = new BitPosititionIndicator(7, SWT.CHECK,
                JCPlugin.getString("shell.view.eeprom.dialog.field.seed"),
                JCPlugin.getString("shell.view.eeprom.dialog.seed.tip"));
        // Bits 7 and 6 are single flags, each shown as a check box because of SWT.CHECK.
        indicators.add(0, bI);

        bI = new BitPosititionIndicator(6, SWT.CHECK,
                JCPlugin.getString("shell.view.eeprom.dialog.field.aes"),
                JCPlugin.getString("shell.view.eeprom.dialog.aes.tip"));
        indicators.add(1, bI);

        ArrayList list = new ArrayList();
        // Four ECC labels, one per value at indexes 0 to 3: index 0 is disabled, index 3
        // unlimited.
        list.add(0, JCPlugin.getString("shell.view.eeprom.dialog.field.ecc") + JCPlugin.getString("shell.view.eeprom.dialog.field.disabled"));
        for (int i = 1; i < 3; i++) {
            // For i = 1 the label shows 192 and for i = 2 it shows 384, since the value is i *
            // 192.
            list.add(i, JCPlugin.getString("shell.view.eeprom.dialog.field.max") + (i * 192) + JCPlugin.getString("shell.view.eeprom.dialog.field.bit"));
        }
        list.add(3, JCPlugin.getString("shell.view.eeprom.dialog.field.ecc") + JCPlugin.getString("shell.view.eeprom.dialog.field.unlimited"));

        // The two-bit field starting at bit 5 takes the four-entry ECC list as its choices.
        bI = new BitPosititionIndicator(5, 2,
                JCPlugin.getString("shell.view.eeprom.dialog.field.ecc"),
                JCPlugin.getString("shell.view.eeprom.dialog.ecc.tip"),
                list);
        indicators.add(2, bI);

        list = new ArrayList();
        list.add(0, JCPlugin.getString("shell.view.eeprom.dialog.field.rsa") + JCPlugin.getString("shell.view.eeprom.dialog.field.disabled"));
        // Sixteen RSA labels: indexes 1 to 14 show i * 256, so 256 up to 3584, index 0 is disabled
        // and index 15 unlimited.
        for (int i = 1; i < 15; i++) {
            list.add(i, JCPlugin.getString("shell.view.eeprom.dialog.field.max") + (i * 256) + JCPlugin.getString("shell.view.eeprom.dialog.field.bit"));
        }
        list.add(15, JCPlugin.getString("shell.view.eeprom.dialog.field.rsa") + JCPlugin.getString("shell.view.eeprom.dialog.field.unlimited"));

        // The four-bit field starting at bit 3 takes the sixteen-entry RSA list as its choices.
        bI =   new BitPosititionIndicator(3, 4,
              JCPlugin.getString("shell.view.eeprom.dialog.field.rsa"),
              JCPlugin.getString("shell.view.eeprom.dialog.rsa.tip"),
              list);
        indicators.add(3, bI);
        } catch (InvalidInputException e) {
            // The checked exception is wrapped so that building the dialog stops instead of
            // showing a group with only some indicators.
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // The grid 6 and the type TYPE_MBYTE are passed to EepromMultivalueByte as they stand.
        data = new EepromMultivalueByte(this, parent,
                adrList.getAdress("HAL_FABKEY_CRYCTXT"),
                getNextPosition(),
                indicators,
                6, EepromData.TYPE_MBYTE);
        // The multi-value byte takes the next position after the fields built before it.
        dataArray.add(data.getPos(), data);
    }

    // create the group
    protected void createPersKeyset(Composite parent) {
        // begin
        data = new EepromData(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.key.ca"),
                adrList.getAdress("FABKEY_PERSO_AUTHKEY"),
                getNextPosition());
        // Each perso key field takes the next position, so the CA key comes before the PK key in
        // dataArray.
        dataArray.add(data.getPos(), data);

        // end
        data = new EepromData(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.key.pk"),
                adrList.getAdress("FABKEY_PERSO_ROOTKEY"),
                getNextPosition());
        dataArray.add(data.getPos(), data);
    }

    // create the group
    protected void createCmInitKeyset(Composite parent) {
        // begin
        data = new EepromData(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.key.mac"),
                adrList.getAdress("CM_INIT_KEY_MAC"),
                getNextPosition());
        // Each key field is followed directly by its version field, giving three key/version pairs
        // in consecutive positions.
        dataArray.add(data.getPos(), data);

        data = new EepromData(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.version"),
                adrList.getAdress("CM_INIT_KEY_MAC_VERS"),
                getNextPosition());
        dataArray.add(data.getPos(), data);

        data = new EepromData(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.key.enc"),
                adrList.getAdress("CM_INIT_KEY_ENC"),
                getNextPosition());
        dataArray.add(data.getPos(), data);
        data = new EepromData(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.version"),
                adrList.getAdress("CM_INIT_KEY_ENC_VERS"),
                getNextPosition());
        dataArray.add(data.getPos(), data);

        data = new EepromData(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.key.sens"),
                adrList.getAdress("CM_INIT_KEY_DATA"),
                getNextPosition());
        dataArray.add(data.getPos(), data);
        data = new EepromData(this, parent,
                JCPlugin.getString("shell.view.eeprom.dialog.field.version"),
                adrList.getAdress("CM_INIT_KEY_DATA_VERS"),
                getNextPosition());
        dataArray.add(data.getPos(), data);
    }

    protected void createErrorMsg(Composite co) {
        // Created hidden; setErrorMsg shows it when a message is set.
        errorMsg = new Text(co, SWT.NONE);
        errorMsg.setLayoutData(UIUtil.gridData(256));
        errorMsg.setVisible(false);
    }

    /**
     * If all data fields are valid - enable 'OK' button.
     */
    public void validate() {
        // A newly opened dialog with no edits has OK disabled, because no field reports a change
        // yet.
        setComplete(!isWithError() && hasChangedData());
    }

    /**
     * @return Returns true if data of the group box has been changed.
     */
    private boolean hasChangedData() {
    	// Returns true at the first changed field; the remaining fields are not checked.
    	for(int i = 0; i < dataArray.size(); i++) {
            EepromData array_element = (EepromData)dataArray.get(i);

            if (array_element.isChanged()) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return Returns the <code>nextPosition</code>.
     */
    protected int getNextPosition() {
        // Post-increment: the first call returns 0, the second 1, and so on.
        return nextPosition++;
    }

    /**
     * @return Returns the <code>type</code>.
     */
    public int getType() {
        return type;
    }

    /**
     * @return Returns the <code>errorMsg</code>.
     */
    public String getErrorMsg() {
        // Returns the text even while the field is hidden.
        return errorMsg.getText();
    }

    /**
     * @param errorMsg The <code>errorMsg</code> to set.
     */
    public void setErrorMsg(String errorMsg) {
        // A null or empty message is ignored, leaving any earlier message and the error flag as
        // they were. Setting an error does not call validate itself.
        if (errorMsg != null && errorMsg.length() > 0) {
            this.errorMsg.setText(errorMsg);
            setWithError(true);
            this.errorMsg.setVisible(true);
        }
    }

    /**
     * @return Returns <code>withError</code>.
     */
    public boolean isWithError() {
        return withError;
    }

    /**
     * @param withError The <code>withError</code> to set.
     */
    public void setWithError(boolean withError) {
        // Changing the flag does not update the OK button; validate must be called for that.
        this.withError = withError;
    }
}
