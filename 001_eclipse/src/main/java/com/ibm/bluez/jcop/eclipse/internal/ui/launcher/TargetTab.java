/*
 * Provides a launch configuration tab where the user picks the launch target: a simulation, or a
 * card reader with a card type. createControl builds the radio buttons, combos and configure
 * buttons, then initOnce fills the combos from the simulation and reader arrays taken when the tab
 * is created. initializeFrom reads the "lcc.target" node of a configuration into the widgets
 * through select, and performApply writes the chosen simulation or reader id, the reader's card
 * type and the simulation settings back. The listeners change cardType, simulConfigPage and
 * simulConfigMap, and performApply later writes that state out.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.launcher;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CardType;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CardTypeManager;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.launcher.LauncherUtil;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ReaderManager;
import com.ibm.bluez.jcop.eclipse.internal.launcher.SimulationExt;
import com.ibm.bluez.jcop.eclipse.internal.launcher.SimulationManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.CascadingEnabler;
import com.ibm.bluez.jcop.eclipse.internal.ui.ImageManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.CardTypePage;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.SinglePageWizardDialog;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;
import com.ibm.bluez.jcop.eclipse.launcher.ISimulationConfigurationPage;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class TargetTab extends AbstractLaunchConfigurationTab {
    
    private Button      optSimul;
    private Button      optReader;
    Combo               cmbSimuls;
    private Combo       cmbReaders;
    private Composite   grpReader;
    private Button      cmdConfigure;
    private Label       lblCardtype;
    /**
     * Card type used only for reader targets; it is shown in lblCardtype and written by
     * applyCardType, and initOnce sets it to DEFAULT_TYPE so the label always has text.
     */
    CardType            cardType;
    /**
     * Configuration page of the selected simulation, or null in reader mode or when the simulation
     * has none; the simulation configure button shows an information dialog instead when it is
     * null.
     */
    ISimulationConfigurationPage simulConfigPage;
    private Button      cmdConfigureSimul;
    private Label       lblConfigureSimul;
    /**
     * Simulation settings edited through simulConfigPage; they survive switching between modes and
     * performApply writes them under "simulconfig" even in reader mode.
     */
    Map                 simulConfigMap = new HashMap();
    private ImageManager iman;
    
    private final CardType DEFAULT_TYPE = CardTypeManager.getDefault();
    // the actual readers & simulations
    private IReader[]   readers = ReaderManager.getReaders();
    SimulationExt[]      simuls = SimulationManager.getSimulExts();
    
    public void createControl(Composite parent) {
        // getImage returns null until this manager exists.
        iman = new ImageManager(parent);
        
        Composite co = new Composite(parent, SWT.NONE);
        co.setLayout(UIUtil.gridLayout(2));

        // Simulations
        optSimul = new Button(co, SWT.RADIO);
        optSimul.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 1));
        optSimul.setText(JCPlugin.getString("launcher.tabs.target.simul"));

        // The spacer fills the first grid column, so the combo sits indented in the second column.
        UIUtil.createHorizontalSpacer(co);
        
        cmbSimuls = new Combo(co, SWT.READ_ONLY);
        cmbSimuls.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        
        UIUtil.createHorizontalSpacer(co);

        // simulation configuration
        lblConfigureSimul = new Label(co, SWT.NONE);
        lblConfigureSimul.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        UIUtil.createHorizontalSpacer(co);
        cmdConfigureSimul = new Button(co, SWT.PUSH);
        cmdConfigureSimul.setText(JCPlugin.getString("launcher.tabs.target.configure"));
        cmdConfigureSimul.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (simulConfigPage == null) {
                    MessageDialog.openInformation(getShell(), 
                        JCPlugin.getString("launcher.tabs.target.configure"), 
                        JCPlugin.getString("launcher.tabs.target.noConfigure"));
                } else {
                    // After the dialog closes, the label is read again from simulConfigMap.
                    new SinglePageWizardDialog(getShell()).open(simulConfigPage, simulConfigMap);
                    updateSimulConfigLabel();
                    validate();
                }
            }
        });
        
        // Readers
        optReader = new Button(co, SWT.RADIO);
        optReader.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 1));
        optReader.setText(JCPlugin.getString("launcher.tabs.target.reader"));
        UIUtil.createHorizontalSpacer(co);
        grpReader = new CascadingEnabler(co, SWT.NONE);
        grpReader.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        grpReader.setLayout(UIUtil.gridLayout(1, 0, 0));
        cmbReaders = new Combo(grpReader, SWT.READ_ONLY);
        cmbReaders.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        lblCardtype = new Label(grpReader, SWT.NONE);
        lblCardtype.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        cmdConfigure = new Button(grpReader, SWT.PUSH);
        cmdConfigure.setText(JCPlugin.getString("launcher.tabs.target.configure"));
        cmdConfigure.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // A null result from the dialog leaves cardType unchanged; any other result
                // becomes the new card type.
                Object o = new SinglePageWizardDialog(getShell()).open(new CardTypePage("page1"), cardType);
                if (o != null) {
                    setCardType((CardType)o);
                    validate();
                }
            }
        });

        optSimul.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The user's click has already set the radio buttons, so updateRadio is false
                // here.
                select(true, false);
                validate();
            }
        });
        
        optReader.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                select(false, false);
                validate();
            }
        });
        
        cmbSimuls.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The selection index is used directly as an index into simuls.
                simulConfigPage = simuls[cmbSimuls.getSelectionIndex()].getConfigurationPage();
                updateSimulConfigLabel();
                validate();
            }
        });
        
        cmbReaders.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                validate();
            }
        });
        
        // initOnce touches widgets created above, such as optSimul, grpReader and lblCardtype, so
        // it must run after all of them exist.
        initOnce();
        setControl(co);
    }
    
    
    private void initOnce() {
        if (simuls.length != 0) {
            for (int i=0; i<simuls.length; i++)
                cmbSimuls.add(simuls[i].getName(), i);
        } else {
            // A placeholder entry is added when there is nothing to choose, and the option is
            // disabled so it cannot be picked.
            cmbSimuls.add(JCPlugin.getString("launcher.tabs.target.noSimuls"));
            cmbSimuls.select(0);
            optSimul.setEnabled(false);
            cmbSimuls.setEnabled(false);
        }
        cmbSimuls.select(0);
        
        if (readers.length != 0) {
            for (int i=0; i<readers.length; i++)
                cmbReaders.add(readers[i].getName(), i);
        } else {
            cmbReaders.add(JCPlugin.getString("launcher.tabs.target.noReaders"));
            optReader.setEnabled(false);
            grpReader.setEnabled(false);
        }
        // Setting the default card type here gives the reader group a visible card type before any
        // configuration is loaded.
        setCardType(DEFAULT_TYPE);
        cmbReaders.select(0);
    }

    
    /**
     * Select between reader and simulation
     * @param simul
     */
    public void select(boolean simul, boolean updateRadio) {

        if (updateRadio) {
            optSimul.setSelection(simul);
            optReader.setSelection(!simul);
        }
        
        // Simulation
        cmbSimuls.setEnabled(simul);
        lblConfigureSimul.setEnabled(simul);
        cmdConfigureSimul.setEnabled(simul);
        
        // Reader
        grpReader.setEnabled(!simul);
        // Entering reader mode guarantees that a card type is set, so performApply has one to
        // write.
        if (!simul && cardType == null)
            setCardType(DEFAULT_TYPE);

        // common
        if (simul) {
            // The simulation's page is fetched again on each switch to simulation mode; reader
            // mode clears it, but simulConfigMap is kept.
            simulConfigPage = simuls[cmbSimuls.getSelectionIndex()].getConfigurationPage();
            updateSimulConfigLabel();
        } else {
            simulConfigPage = null;
        }
    }

    final void updateSimulConfigLabel() {
        String s = null;
        if (simulConfigPage != null)
            s = simulConfigPage.getInfoLabel(simulConfigMap);
        // Falls back to the "common.Default" text when there is no page or the page returns no
        // label.
        lblConfigureSimul.setText(s == null ? JCPlugin.getString("common.Default") : s);
    }

    final void setCardType(CardType ct) {
        cardType = ct;
        lblCardtype.setText(cardType.getName());
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#setDefaults(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        // Prefers the first simulation; if there is none, it uses the first reader with the
        // default card type; if both lists are empty, only the empty node is written.
        ConfigurationNode root = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.target");
        // Simulation by default
        if (simuls.length != 0) {
            root.setValue("simul", simuls[0].getId());
        } else if (readers.length != 0) {
            // Reader
            root.setValue("reader", readers[0].getId());
            applyCardType(DEFAULT_TYPE, root);
        }
        root.dump(configuration);
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#initializeFrom(org.eclipse.debug.core.ILaunchConfiguration)
     */
    public void initializeFrom(ILaunchConfiguration configuration) {
        ConfigurationNode root = ConfigurationNode.create(configuration, "com.ibm.bluez.jcop.eclipse.lcc.target");
        
        // Cleared first so that settings from a previously shown configuration do not carry over.
        simulConfigMap.clear();
        ConfigurationNode sc = root.getChild("simulconfig");
        if (sc != null)
            simulConfigMap.putAll(sc.getValuesMap());
        
        String s = root.getValue("simul");
        // An id that matches no simulation falls back to index 0. For example, if the stored id
        // "x" is not in simuls, the first simulation is selected.
        if (s != null && simuls.length != 0) {
            int i, idx = 0;
            for (i=0; i<simuls.length; i++) {
                if (s.equals(simuls[i].getId())) {
                    idx = i;
                    break;
                }
            }
            cmbSimuls.select(idx);
            // The simulation branch returns before the reader branch is checked, so a
            // configuration holding both keys is shown as a simulation.
            select(true, true);
            validate();
            return;
        }

        s = root.getValue("reader");
        if (s != null && readers.length != 0) {
            int i, idx = 0;
            for (i=0; i<readers.length; i++) {
                if (s.equals(readers[i].getId())) {
                    idx = i;
                    break;
                }
            }
            cmbReaders.select(idx);
            // The card type is rebuilt from the node, with DEFAULT_TYPE as the fallback.
            setCardType(LauncherUtil.getCardType(root, DEFAULT_TYPE));
            select(false, true);
            validate();
            return;
        }
        
        // When no usable key is found, the widgets keep their current state and only the error
        // message is refreshed.
        validate();
    }
    
    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#performApply(org.eclipse.debug.core.ILaunchConfigurationWorkingCopy)
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        ConfigurationNode root = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.target");
        // If neither radio button is selected, neither a "simul" nor a "reader" value is written.
        if (optSimul.getSelection()) {
            // Simulation
            root.setValue("simul", simuls[cmbSimuls.getSelectionIndex()].getId());
        } else if (optReader.getSelection()) {
            // Reader
            root.setValue("reader", readers[cmbReaders.getSelectionIndex()].getId());
            applyCardType(cardType, root);
        }
        // The simulation settings are written in every mode, so they are kept when the user
        // switches to a reader and back.
        root.newChild("simulconfig").putValuesMap(simulConfigMap);
        root.dump(configuration);
    }

    /* (non-Javadoc)
     * @see org.eclipse.debug.ui.ILaunchConfigurationTab#getName()
     */
    public String getName() {
        return JCPlugin.getString("launcher.tabs.target.name");
    }

    /**
     * A null type writes nothing. The custom card type writes all of its details, while any other
     * type writes only its id under "cardtype".
     */
    private void applyCardType(CardType type, ConfigurationNode node) {
        if (type == null)
            return;
        String id = type.getId();
        node.setValue("cardtype", id);
        if ("com.ibm.bluez.jcop.eclipse.cardtypes.custom".equals(id)) {
            node.setValue("cmaid", type.getCardMangagerAID().toString());
            IAID sdaid = type.getSecurityDomainAID();
            // A missing security domain AID is stored as a null value rather than skipped.
            node.setValue("sdaid", sdaid == null ? null : sdaid.toString());
            node.setValue("cmplugin", type.getCardManagerClass());
            node.setValue("scp", CardType.scpString(type.getSecureMessagingProtocol()));
            node.setValue("seclevel", CardType.lvlString(type.getAPDUSecurityLevel()));
            node.setValue("iuset", type.getInitializeUpdateKeyset());
            node.setValue("maxblocksize", type.getMaxUploadBlockSize());
            ConfigurationNode kn = node.newChild("cmkeys");
            IKey[] keys = type.getKeys();
            // Each key is stored in the "cmkeys" child under its array position; for example,
            // three keys become "0", "1" and "2".
            for (int i = 0; i < keys.length ; i++)
                kn.setValue(Integer.toString(i), keys[i].getString());
        }
    }
    
    /**
     * An error is reported only when there are no simulations and no readers at all;
     * updateLaunchConfigurationDialog then makes the dialog pick up the new state.
     */
    final void validate() {
        if (simuls.length == 0 && readers.length == 0) {
            setErrorMessage(JCPlugin.getString("launcher.tabs.target.noTargets"));
        } else {
            setErrorMessage(null);
        }
        updateLaunchConfigurationDialog();
    }

    public Image getImage() {
        // Returns null if createControl has not run yet.
        if (iman != null)
            return iman.getImage(JCPlugin.getImage("icons/obj16/javacard_target.gif"));
        return null;
    }
}
