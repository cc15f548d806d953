/*
 * Lets the user pick a card type either from preconfigured types contributed through an extension
 * point or by entering custom card manager settings, and hands back the chosen or built type.
 * createControl builds the widgets and listeners, then calls initOnce, which loads the types,
 * fills the combos and picks the starting mode. fillDown and initialize copy a type's settings
 * into the custom fields, doButtons enables Edit and Remove, and validate sets the error message
 * and page completion. performFinish returns either the selected preconfigured instance or a new
 * CustomCardType read from the fields, and it needs createControl to have run first.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CardType;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CustomCardType;
import com.ibm.bluez.jcop.eclipse.internal.ui.AIDText;
import com.ibm.bluez.jcop.eclipse.internal.ui.CascadingEnabler;
import com.ibm.bluez.jcop.eclipse.internal.ui.KeyEditorDialog;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.ValidatedText;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class CardTypePage extends WizardPage implements ISingleWizardPage {
  /**
   * Data key under which each key table row stores its IKey object; the add, edit, fill and finish
   * code all read keys back through it, so every row created must set it.
   */
  private static final String KEY_IKEY = "com.ibm.bluez.jcop.eclipse.ikey";
  Button optTypePreconf;
  private Button optTypeCustom;
  Combo cmbPreconfTypes;
  private AIDText txtCmAid;
  private AIDText txtSdAid;
  private Combo cmbCmPlugin;
  private Combo cmbSmProto;
  private Combo cmbSecLevel;
  Composite grpCustom;
  Table lstKeys;
  Button cmdAddKey;
  private Button cmdEditKey;
  private Button cmdRemoveKey;
  private ValidatedText txtIUSet;
  private ValidatedText txtMaxBlockSize;

  /**
   * Filled by initOnce; when not empty, entry i matches item i of cmbPreconfTypes, which fillDown
   * and performFinish rely on when indexing by the combo selection.
   */
  private CardType[] cardTypes;

  public CardTypePage() {
    this("jcop.internal.CardTypePage");
  }

  public CardTypePage(String pageName) {
    super(pageName);
    setTitle(JCPlugin.getString("wizards.pages.cardtype.title"));
    setDescription(JCPlugin.getString("wizards.pages.cardtype.desc"));
  }

  public void createControl(Composite parent) {
    Composite co = new Composite(parent, SWT.NONE);
    co.setLayout(UIUtil.gridLayout(2));
    optTypePreconf = new Button(co, SWT.RADIO);
    optTypePreconf.setLayoutData(UIUtil.gridData(16, 2, 1));
    optTypePreconf.setText(JCPlugin.getString("wizards.pages.cardtype.preconf"));
    UIUtil.createHorizontalSpacer(co);
    cmbPreconfTypes = new Combo(co, SWT.READ_ONLY);
    cmbPreconfTypes.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    optTypeCustom = new Button(co, SWT.RADIO);
    optTypeCustom.setLayoutData(UIUtil.gridData(16, 2, 1));
    optTypeCustom.setText(JCPlugin.getString("wizards.pages.cardtype.custom"));
    UIUtil.createHorizontalSpacer(co);
    grpCustom = new CascadingEnabler(co, SWT.NONE);
    grpCustom.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    grpCustom.setLayout(UIUtil.gridLayout(1, 0, 0));
    UIUtil.label(grpCustom, "wizards.pages.cardtype.cmAid");
    txtCmAid = new AIDText(grpCustom, SWT.NONE);
    txtCmAid.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    UIUtil.label(grpCustom, "wizards.pages.cardtype.sdAid");
    txtSdAid = new AIDText(grpCustom, SWT.NONE, true);
    txtSdAid.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    UIUtil.label(grpCustom, "wizards.pages.cardtype.cmPlugin");
    cmbCmPlugin = new Combo(grpCustom, SWT.DROP_DOWN);
    cmbCmPlugin.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    Composite co3 = new Composite(grpCustom, SWT.NONE);
    co3.setLayout(UIUtil.gridLayout(2, 0, 0));
    co3.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    UIUtil.label(co3, "wizards.pages.cardtype.smProto");
    UIUtil.label(co3, "wizards.pages.cardtype.secLevel");
    cmbSmProto = new Combo(co3, SWT.DROP_DOWN | SWT.READ_ONLY);
    cmbSmProto.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    cmbSecLevel = new Combo(co3, SWT.DROP_DOWN | SWT.READ_ONLY);
    cmbSecLevel.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    UIUtil.label(co3, "wizards.pages.cardtype.iuset");
    UIUtil.label(co3, "wizards.pages.cardtype.maxBlockSize");
    // Both numeric fields accept only integers from 0 to 255; validate() reads the resulting
    // status, and performFinish parses the text only after that check has passed.
    txtIUSet = new ValidatedText(co3, SWT.NONE) {
      protected void validate(String text) {
        setStatus(Helpers.validateInt(text, 0, 255));
      }
    };
    txtIUSet.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    txtMaxBlockSize = new ValidatedText(co3, SWT.NONE) {
      protected void validate(String text) {
        setStatus(Helpers.validateInt(text, 0, 255));
      }
    };
    txtMaxBlockSize.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    UIUtil.label(grpCustom, "wizards.pages.cardtype.cmKeys");
    // Enabling this composite forwards the state to the table and the Add button, then lets
    // doButtons decide Edit and Remove from the current selection rather than enabling them
    // unconditionally.
    Composite co2 = new Composite(grpCustom, SWT.NONE) {
      public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        lstKeys.setEnabled(enabled);
        cmdAddKey.setEnabled(enabled);
        doButtons();
      }
    };
    co2.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
    co2.setLayout(UIUtil.gridLayout(2, 0, 0));
    co2.setData("com.ibm.bluez.jcop.eclipse.DO_NOT_CASCADE", Boolean.TRUE);
    lstKeys = new Table(co2, SWT.BORDER);
    lstKeys.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH, 1, 4));
    cmdAddKey = new Button(co2, SWT.NONE);
    cmdAddKey.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
    cmdAddKey.setText(JCPlugin.getString("wizards.pages.cardtype.cmAddKey"));
    UIUtil.createVerticalSpacer(co2, 1);
    cmdEditKey = new Button(co2, SWT.NONE);
    cmdEditKey.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
    cmdEditKey.setText(JCPlugin.getString("wizards.pages.cardtype.cmEditKey"));
    cmdRemoveKey = new Button(co2, SWT.NONE);
    cmdRemoveKey.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
    cmdRemoveKey.setText(JCPlugin.getString("wizards.pages.cardtype.cmRemoveKey"));
    // Selecting the other radio in the same SWT parent deselects this one and fires its selection
    // event too, so this one listener handles switching in both directions; switching to
    // preconfigured calls fillDown, which overwrites any custom entries.
    optTypePreconf.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        if (optTypePreconf.getSelection()) {
          grpCustom.setEnabled(false);
          cmbPreconfTypes.setEnabled(true);
          fillDown();
        } else {
          cmbPreconfTypes.setEnabled(false);
          grpCustom.setEnabled(true);
        }
        validate();
      }
    });
    // A new key whose keyset and id match an existing row needs confirmation; declining returns at
    // once, while accepting removes the old row and appends the new one at the end. Example: rows
    // (1,2) and (1,3), adding (1,2) gives rows (1,3) and (1,2) with the last one selected.
    cmdAddKey.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        KeyEditorDialog ke = new KeyEditorDialog(getShell());
        if (ke.open() == Window.OK) {
          IKey key = ke.getKey();
          int n = lstKeys.getItemCount();
          int i = 0;
          for (; i < n; i++) {
            IKey k2 = (IKey) lstKeys.getItem(i).getData(KEY_IKEY);
            if (k2.getKeyset() == key.getKeyset() && k2.getId() == key.getId()) {
              if (!MessageDialog.openQuestion(getShell(), null, UIUtil.msg(
                    "wizards.pages.cardtype.cmKeyReplace", Integer.toString(key.getKeyset()),
                    Integer.toString(key.getId())))) {
                return;
              }
              lstKeys.remove(i);
              break;
            }
          }
          TableItem ti = new TableItem(lstKeys, SWT.NONE);
          ti.setText(key.getString());
          ti.setData(KEY_IKEY, key);
          lstKeys.select(lstKeys.getItemCount() - 1);
        }
        doButtons();
      }
    });
    // The edited key is checked against every row except its own. If it clashes with row i and the
    // user accepts, the edited row is removed first, so idx moves to the clashing row's new
    // position, and that row is then replaced in place. Example: idx 1, clash at 3, remove 1, idx
    // becomes 2, remove 2, insert at 2. With no clash, the row at idx is simply replaced.
    cmdEditKey.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        int idx = lstKeys.getSelectionIndex();
        if (idx != -1) {
          IKey key = (IKey) lstKeys.getItem(idx).getData(KEY_IKEY);
          KeyEditorDialog ke = new KeyEditorDialog(getShell());
          ke.setKey(key);
          if (ke.open() == Window.OK) {
            key = ke.getKey();
            int n = lstKeys.getItemCount();
            for (int i = 0; i < n; i++) {
              if (i != idx) {
                IKey k2 = (IKey) lstKeys.getItem(i).getData(KEY_IKEY);
                if (k2.getKeyset() == key.getKeyset() && k2.getId() == key.getId()) {
                  if (!MessageDialog.openQuestion(getShell(), null, UIUtil.msg(
                        "wizards.pages.cardtype.cmKeyReplace", Integer.toString(key.getKeyset()),
                        Integer.toString(key.getId())))) {
                    return;
                  }
                  lstKeys.remove(idx);
                  // items after the removed one have shifted down by one
                  idx = i > idx ? i - 1 : i;
                  break;
                }
              }
            }
            lstKeys.remove(idx);
            TableItem ti = new TableItem(lstKeys, SWT.NONE, idx);
            ti.setText(key.getString());
            ti.setData(KEY_IKEY, key);
            lstKeys.select(idx);
          }
        }
        doButtons();
      }
    });
    // After removal the selection stays at the same index, or moves to the new last row; for
    // example, removing index 2 of 3 rows selects index 1. An empty table is left with no
    // selection.
    cmdRemoveKey.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        int idx = lstKeys.getSelectionIndex();
        if (idx != -1) {
          lstKeys.remove(idx);
          int sz = lstKeys.getItemCount();
          if (sz != 0) {
            lstKeys.select(idx < sz ? idx : (sz - 1));
          }
        }
        doButtons();
      }
    });
    lstKeys.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent e) {
        doButtons();
      }
    });
    // Each text change in the custom fields re-runs validate so the error message and page
    // completion follow the typing.
    Listener listener = new Listener() {
      public void handleEvent(Event event) {
        validate();
      }
    };
    txtCmAid.addListener(SWT.Modify, listener);
    txtSdAid.addListener(SWT.Modify, listener);
    cmbCmPlugin.addListener(SWT.Modify, listener);
    txtIUSet.addListener(SWT.Modify, listener);
    txtMaxBlockSize.addListener(SWT.Modify, listener);
    
    // Must run after every widget above exists, because it fills the combos and sets the radios
    // and enablement.
    initOnce();
    
    setControl(co);
  }

  /**
   * Cached in a static field across page instances, so the class is looked up by name only the
   * first time.
   */
  private static Class cardTypeClass;

  private void initOnce() {
    if (cardTypeClass == null) {
      try {
        cardTypeClass = Class.forName("com.ibm.bluez.jcop.eclipse.internal.launcher.CardType");
      } catch (ClassNotFoundException e) {
        // A missing class is rethrown as an error, so the page cannot be built without CardType.
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    // The result is cast to CardType[], so the factory must return an array of that exact type; a
    // new array is loaded each time a page control is created.
    cardTypes = (CardType[])ExtensionObjectFactory.getExtensions(
                  "com.ibm.bluez.jcop.eclipse.cardtypes", "cardtype",
                  cardTypeClass, cardTypeClass);

    // Combo item i corresponds to SCP_KEYS[i] (and LVL_KEYS[i] below), which performFinish uses to
    // map the selection back to a protocol or level number.
    for (int i = 0; i < CardType.SCP_KEYS.length; i++) {
      cmbSmProto.add(JCPlugin.getString(SCP_PREFIX + CardType.SCP_KEYS[i]), i);
    }
    cmbSmProto.select(0);
    for (int i = 0; i < CardType.LVL_KEYS.length; i++) {
      cmbSecLevel.add(JCPlugin.getString(LVL_PREFIX + CardType.LVL_KEYS[i]), i);
    }
    cmbSecLevel.select(0);

    if (cardTypes.length != 0) {
      // The set removes duplicate card manager classes so each one appears only once in the
      // editable plugin combo; HashSet gives no fixed order.
      Set cmpcs = new HashSet();
      for (int i = 0; i < cardTypes.length; i++) {
        cmbPreconfTypes.add(cardTypes[i].getName(), i);
        cmpcs.add(cardTypes[i].getCardManagerClass());
      }
      Iterator it = cmpcs.iterator();
      while (it.hasNext()) {
        cmbCmPlugin.add((String)it.next());
      }
      // Starts in preconfigured mode with the first type, and fillDown shows its settings in the
      // disabled custom group.
      optTypePreconf.setSelection(true);
      optTypeCustom.setSelection(false);
      grpCustom.setEnabled(false);
      cmbPreconfTypes.select(0);
      fillDown();
    } else {
      // With no contributed types, only custom mode is possible; the combo shows a placeholder
      // entry, and fillDown is not called because it would index an empty cardTypes array.
      cmbPreconfTypes.add(JCPlugin.getString("wizards.pages.cardtype.noTypes"), 0);
      optTypePreconf.setEnabled(false);
      cmbPreconfTypes.setEnabled(false);
      optTypePreconf.setSelection(false);
      optTypeCustom.setSelection(true);
      cmbPreconfTypes.select(0);
    }
    
    validate();
  }

  /**
   * Copies the type selected in the combo into every custom field and rebuilds the key table from
   * its keys. The protocol and level are shown by matching their string form against SCP_KEYS and
   * LVL_KEYS, and an unmatched value falls back to index 0. Example: if scpString returns
   * SCP_KEYS[2], item 2 is selected.
   */
  final void fillDown() {
    CardType ct = cardTypes[cmbPreconfTypes.getSelectionIndex()];
    txtCmAid.setAID(ct.getCardMangagerAID());
    txtSdAid.setAID(ct.getSecurityDomainAID());
    cmbCmPlugin.setText(ct.getCardManagerClass());
    IKey[] keys = ct.getKeys();
    lstKeys.removeAll();
    for (int i = 0; i < keys.length; i++) {
      TableItem ti = new TableItem(lstKeys, SWT.NONE);
      ti.setText(keys[i].getString());
      ti.setData(KEY_IKEY, keys[i]);
    }
    int idx = 0;
    String scp = CardType.scpString(ct.getSecureMessagingProtocol());
    for (int i = 0; i < CardType.SCP_KEYS.length; i++) {
      if (CardType.SCP_KEYS[i].equals(scp)) {
        idx = i;
        break;
      }
    }
    cmbSmProto.select(idx);
    idx = 0;
    String lvl = CardType.lvlString(ct.getAPDUSecurityLevel());
    for (int i = 0; i < CardType.LVL_KEYS.length; i++) {
      if (CardType.LVL_KEYS[i].equals(lvl)) {
        idx = i;
        break;
      }
    }
    cmbSecLevel.select(idx);
    txtIUSet.setText(Integer.toString(ct.getInitializeUpdateKeyset()));
    txtMaxBlockSize.setText(Integer.toString(ct.getMaxUploadBlockSize()));
  }

  /**
   * Edit and Remove are enabled only in custom mode and only while a key row is selected.
   */
  final void doButtons() {
    if (optTypeCustom.getSelection()) {
      if (lstKeys.getSelectionIndex() != -1) {
        cmdEditKey.setEnabled(true);
        cmdRemoveKey.setEnabled(true);
      } else {
        cmdEditKey.setEnabled(false);
        cmdRemoveKey.setEnabled(false);
      }
    } else {
      cmdEditKey.setEnabled(false);
      cmdRemoveKey.setEnabled(false);
    }
  }

  /**
   * In custom mode, checks the card manager AID, security domain AID, plugin class name, IU keyset
   * and block size in that order and stops at the first ERROR. Lower severities pass and clear the
   * message. Preconfigured mode is always complete.
   */
  final void validate() {
    if (optTypeCustom.getSelection()) {
      IStatus stat = txtCmAid.getStatus();
      if (stat.getSeverity() == IStatus.ERROR) {
        setErrorMessage(stat.getMessage());
        setPageComplete(false);
        return;
      }
      stat = txtSdAid.getStatus();
      if (stat.getSeverity() == IStatus.ERROR) {
        setErrorMessage(stat.getMessage());
        setPageComplete(false);
        return;
      }
      // The plugin combo is editable, so its text is checked as a Java type name with JDT's
      // JavaConventions.
      stat = JavaConventions.validateJavaTypeName(cmbCmPlugin.getText());
      if (stat.getSeverity() == IStatus.ERROR) {
        setErrorMessage(stat.getMessage());
        setPageComplete(false);
        return;
      }
      stat = txtIUSet.getStatus();
      if (stat.getSeverity() == IStatus.ERROR) {
        setErrorMessage(stat.getMessage());
        setPageComplete(false);
        return;
      }
      stat = txtMaxBlockSize.getStatus();
      if (stat.getSeverity() == IStatus.ERROR) {
        setErrorMessage(stat.getMessage());
        setPageComplete(false);
        return;
      }
    }
    setErrorMessage(null);
    setPageComplete(true);
  }

  // ISingleWizardPage
  
  public void initialize(Object obj) {
    // A type whose id matches a contributed type selects that entry in preconfigured mode. Any
    // other type is loaded into the custom fields with the same steps fillDown uses. cardTypes
    // must already be loaded by createControl.
    CardType type = (CardType)obj;
    String id = type.getId();
    for (int i = 0; i < cardTypes.length; i++) {
      if (id.equals(cardTypes[i].getId())) {
        optTypePreconf.setSelection(true);
        optTypeCustom.setSelection(false);
        cmbPreconfTypes.setEnabled(true);
        grpCustom.setEnabled(false);
        cmbPreconfTypes.select(i);
        fillDown();
        validate();
        return;
      }
    }
    optTypePreconf.setSelection(false);
    optTypeCustom.setSelection(true);
    cmbPreconfTypes.setEnabled(false);
    grpCustom.setEnabled(true);
    txtCmAid.setAID(type.getCardMangagerAID());
    txtSdAid.setAID(type.getSecurityDomainAID());
    cmbCmPlugin.setText(type.getCardManagerClass());
    IKey[] keys = type.getKeys();
    lstKeys.removeAll();
    for (int i = 0; i < keys.length; i++) {
      TableItem ti = new TableItem(lstKeys, SWT.NONE);
      ti.setText(keys[i].getString());
      ti.setData(KEY_IKEY, keys[i]);
    }
    int idx = 0;
    String scp = CardType.scpString(type.getSecureMessagingProtocol());
    for (int i = 0; i < CardType.SCP_KEYS.length; i++) {
      if (CardType.SCP_KEYS[i].equals(scp)) {
        idx = i;
        break;
      }
    }
    cmbSmProto.select(idx);
    idx = 0;
    String lvl = CardType.lvlString(type.getAPDUSecurityLevel());
    for (int i = 0; i < CardType.LVL_KEYS.length; i++) {
      if (CardType.LVL_KEYS[i].equals(lvl)) {
        idx = i;
        break;
      }
    }
    cmbSecLevel.select(idx);
    txtIUSet.setText(Integer.toString(type.getInitializeUpdateKeyset()));
    txtMaxBlockSize.setText(Integer.toString(type.getMaxUploadBlockSize()));
    validate();
  }

  /**
   * Preconfigured mode returns the shared instance from cardTypes rather than a copy. Custom mode
   * builds a CustomCardType from the table keys in row order and the field values, and an empty
   * security domain AID text is passed as null.
   */
  public Object performFinish() {
    if (optTypePreconf.getSelection()) {
      return cardTypes[cmbPreconfTypes.getSelectionIndex()];
    } else {
      IKey[] keys = new IKey[lstKeys.getItemCount()];
      for (int i = 0; i < keys.length; i++) {
        keys[i] = (IKey)lstKeys.getItem(i).getData(KEY_IKEY);
      }
      return new CustomCardType(txtCmAid.getAID(),
                                txtSdAid.getText().length() > 0 ? txtSdAid.getAID() : null,
                                cmbCmPlugin.getText(),
                                CardType.scpNumber(CardType.SCP_KEYS[cmbSmProto.getSelectionIndex()]),
                                CardType.lvlNumber(CardType.LVL_KEYS[cmbSecLevel.getSelectionIndex()]),
                                keys, Integer.parseInt(txtIUSet.getText()),
                                Integer.parseInt(txtMaxBlockSize.getText()));
    }
  }

  /**
   * Prefixes joined with SCP_KEYS and LVL_KEYS entries to form the resource keys for the protocol
   * and level labels.
   */
  private static final String SCP_PREFIX = "wizards.pages.cardtype.scp.";
  private static final String LVL_PREFIX = "wizards.pages.cardtype.lvl.";
}
