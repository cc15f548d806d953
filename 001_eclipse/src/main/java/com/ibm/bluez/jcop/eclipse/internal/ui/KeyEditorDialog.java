/*
 * Dialog that edits a key: a key set, an id, a type and hex key material. createDialogArea builds
 * a four-column grid with a row of labels above a row of self-validating fields. It registers this
 * dialog for Modify events and prefills the fields from any key passed to setKey. Each edit runs
 * validate(). It checks each field's status in turn, and only when all pass does it build a fresh
 * Key and enable OK. After the dialog closes, getKey returns the last key that passed validation.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.Key;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

/**
 * KeyEditorDialog used for adding/editing Key instances.
 * 
 * TODO provide anymore type names?
 */
public class KeyEditorDialog extends Dialog implements Listener {

    /**
     * Holds the key passed to setKey until the fields validate. Each successful validate() then
     * replaces it with a new Key. If a field is invalid, it keeps whatever it held before.
     */
    private IKey key; // input and/or output

    /**
     * These names are accepted verbatim by the type field. They are also joined with ", " into
     * that field's error message.
     */
    static final String[] TYPES = {
            "DES-ECB",
            "DES-CBC",
            "RSA-CRT",
            "RSA-PRIV",
            "RSA-PUB",
            "DSA-PRIV",
            "DSA-PUB"
    };

    /**
     * All four fields report through getStatus(), which validate() checks in declaration order.
     */
    private ValidatedText txtKeyset;
    private ValidatedText txtId;
    private ValidatedText txtType;
    private HexText txtKeymat;

    public KeyEditorDialog(final Shell parentShell) {
        super(parentShell);
    }

    protected void configureShell(final Shell shell) {
        super.configureShell(shell);
        shell.setText(JCPlugin.getString("ui.keyeditor.title"));
    }

    protected Control createDialogArea(final Composite parent) {
        Composite co = (Composite) super.createDialogArea(parent);

        ((GridLayout) co.getLayout()).numColumns = 4;

        // Four labels fill the first grid row, so the four fields created next line up under them
        // in the second row.
        UIUtil.label(co, "ui.keyeditor.keyset");
        UIUtil.label(co, "ui.keyeditor.id");
        UIUtil.label(co, "ui.keyeditor.type");
        UIUtil.label(co, "ui.keyeditor.keymat");

        txtKeyset = new ValidatedText(co, SWT.NONE, JFaceResources.getTextFont()) {
            protected void validate(final String text) {
                setStatus(Helpers.validateInt(text, 0, 0xff));
            }
        };
        // A limit of three characters fits the largest decimal value allowed by the 0 to 0xff
        // range check, 255.
        txtKeyset.setTextLimit(3);
        txtKeyset.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING, 1, 1, txtKeyset.widthHint(), -1));
        txtId = new ValidatedText(co, SWT.NONE, JFaceResources.getTextFont()) {
            protected void validate(final String text) {
                setStatus(Helpers.validateInt(text, 1, 0xff));
            }
        };
        txtId.setTextLimit(4);
        txtId.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING, 1, 1, txtId.widthHint(), -1));
        // The type field passes if the text is one of the TYPES names or if Helpers.validateInt2
        // accepts it within 0 to 0xff. Otherwise it shows the name list and both bounds.
        txtType = new ValidatedText(co, SWT.NONE, JFaceResources.getTextFont()) {
            protected void validate(final String text) {
                if (Helpers.indexOf(TYPES, text) != -1 || Helpers.validateInt2(text, 0, 0xff)) {
                    setOK();
                    return;
                }
                setError(UIUtil.msg(
                        "ui.keyeditor.errorType",
                        Helpers.join(TYPES, ", "),
                        Integer.toString(0),
                        Integer.toString(0xff)));
            }
        };
        // Eight characters is the length of the longest names, such as "RSA-PRIV".
        txtType.setTextLimit(8);
        txtType.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING, 1, 1, txtType.widthHint(), -1));
        txtKeymat = new HexText(co, SWT.NONE, 1, -1);
        txtKeymat.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING, 1, 1, txtKeymat.widthHint(32),
                -1));

        // Every keystroke in any field reruns the whole validate() chain.
        txtKeyset.addListener(SWT.Modify, this);
        txtId.addListener(SWT.Modify, this);
        txtType.addListener(SWT.Modify, this);
        txtKeymat.addListener(SWT.Modify, this);

        // setKey must be called before the dialog opens for the fields to be prefilled. Setting
        // the text fires the Modify listeners added above.
        init();

        return co;
    }

    protected Control createContents(final Composite parent) {
        Control ctl = super.createContents(parent);
        // In JFace the button bar exists only after super.createContents. Validating here sets the
        // OK button's initial state, which the earlier Modify-driven calls could not reach.
        validate();
        return ctl;
    }

    /**
     * With no key set, the fields stay empty. The key material is shown as hex text through
     * Hex.toString.
     */
    private void init() {
        if (key != null) {
            txtKeyset.setText(Integer.toString(key.getKeyset()));
            txtId.setText(Integer.toString(key.getId()));
            txtType.setText(key.getType());
            byte[] ba = key.getKeymat();
            txtKeymat.setText(Hex.toString(ba, 0, ba.length, 0));
        }
    }

    public void handleEvent(final Event event) {
        validate();
    }

    public IKey getKey() {
        return key;
    }

    public void setKey(final IKey key) {
        this.key = key;
    }

    /**
     * getButton returns null while the button bar is not yet built, for example during init(). The
     * null check lets validate() run then without effect.
     */
    private void setComplete(final boolean complete) {
        Button ok = getButton(Dialog.OK);
        if (ok != null) {
            ok.setEnabled(complete);
        }
    }

    /**
     * Stops at the first field whose status is not OK, leaving OK disabled. The Integer.parseInt
     * calls below rely on the keyset and id statuses having passed.
     */
    private void validate() {
        if (!txtKeyset.getStatus().isOK()) {
            setComplete(false);
            return;
        }
        if (!txtId.getStatus().isOK()) {
            setComplete(false);
            return;
        }
        if (!txtType.getStatus().isOK()) {
            setComplete(false);
            return;
        }
        if (!txtKeymat.getStatus().isOK()) {
            setComplete(false);
            return;
        }
        byte[] ba;
        try {
            ba = txtKeymat.getHex();
        } catch (Hex.HexParseException e) {
            JCPlugin.log(e);
            ba = new byte[1];
        }
        // A new Key is built on every successful pass, rather than the existing one being
        // modified.
        key = new Key(
                Integer.parseInt(txtKeyset.getText()),
                Integer.parseInt(txtId.getText()),
                txtType.getText(),
                ba);
        setComplete(true);
    }

}
