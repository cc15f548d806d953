/*
 * Runs a license wizard: a welcome page, then a selection page with five radio buttons, each bound
 * to a Node that lazily creates one nested verification wizard through reflection. Each nested
 * wizard checks a different kind of evidence in performFinish: a preference file in an existing
 * workspace, the manifest CRC of a jar in a tools install or on a CD-ROM, authentication against a
 * smart card in a chosen reader, or a typed response code matched by HMAC-MD5 against a stored
 * challenge. Every successful check ends in dropToken, which stores the token, clears the
 * challenge, saves the plugin preferences and tells the user. WarningRunner stands apart: it shows
 * an abort or retry warning and reports through goahead whether to continue.
 */
package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.internal.launcher.ReaderManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.ImageManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;
import com.ibm.jc.OPKey;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;
import java.util.Random;
import java.util.jar.JarFile;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.update.configuration.IVolume;
import org.eclipse.update.configuration.LocalSystemInfo;

/**
 * Outer wizard; its constructor adds only the welcome and selection pages, and the nested wizards
 * take over after a Node is selected.
 */
final class LicenseWizard extends Wizard {

    /**
     * Offers five choices; clicking a radio button calls setSelectedNode with the matching Node,
     * and WizardSelectionPage then takes the next wizard from that node.
     */
    static class SelectionPage extends WizardSelectionPage {
        /**
         * Created in the constructor rather than in createControl, so the listeners below always
         * find a non-null node to select.
         */
        IWizardNode eclipseNode;
        IWizardNode toolsNode;
        IWizardNode cdNode;
        IWizardNode cardNode;
        IWizardNode codeNode;

        /**
         * Owns the images put on the radio buttons; it is created in createControl and released in
         * dispose.
         */
        private ImageManager imgMan;

        public SelectionPage(String pageName) {
            super(pageName);
            eclipseNode = new Node(EclipseVerifyWizard.class);
            toolsNode = new Node(ToolsVerifyWizard.class);
            cdNode = new Node(CDVerifyWizard.class);
            cardNode = new Node(CardVerifyWizard.class);
            codeNode = new Node(CodeVerifyWizard.class);
            setTitle(JCPlugin.getString("wizards.license.selection.title"));
        }
        /**
         * A two-column grid puts each radio button beside its label, which gives five rows. No
         * button starts selected, so no node is chosen until the user clicks one.
         */
        public void createControl(Composite parent) {
            imgMan = new ImageManager(parent.getDisplay());

            Composite co = new Composite(parent, SWT.NONE);
            co.setLayout(new GridLayout(2, false));

            Button opt = new Button(co, SWT.RADIO);
            opt.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
            opt.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    setSelectedNode(eclipseNode);
                }
            });
            // Routing the plugin image through imgMan ties its lifetime to this page, so dispose
            // can free it.
            opt.setImage(imgMan.getImage(JCPlugin.getImage("icons/cicon48/lic_eclipse.gif")));

            Label lbl = new Label(co, SWT.NULL);
            lbl.setText(JCPlugin.getString("wizards.license.selection.eclipse"));
            lbl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));

            opt = new Button(co, SWT.RADIO);
            opt.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
            opt.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    setSelectedNode(toolsNode);
                }
            });
            opt.setImage(imgMan.getImage(JCPlugin.getImage("icons/cicon48/lic_jctools22.gif")));

            lbl = new Label(co, SWT.NULL);
            lbl.setText(JCPlugin.getString("wizards.license.selection.tools"));
            lbl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));

            opt = new Button(co, SWT.RADIO);
            opt.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
            opt.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    setSelectedNode(cdNode);
                }
            });
            opt.setImage(imgMan.getImage(JCPlugin.getImage("icons/cicon48/lic_cd.gif")));

            lbl = new Label(co, SWT.NULL);
            lbl.setText(JCPlugin.getString("wizards.license.selection.cd"));
            lbl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));

            opt = new Button(co, SWT.RADIO);
            opt.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
            opt.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    setSelectedNode(cardNode);
                }
            });
            opt.setImage(imgMan.getImage(JCPlugin.getImage("icons/cicon48/lic_card.gif")));

            lbl = new Label(co, SWT.NULL);
            lbl.setText(JCPlugin.getString("wizards.license.selection.card"));
            lbl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));

            opt = new Button(co, SWT.RADIO);
            opt.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
            opt.addSelectionListener(new SelectionAdapter() {
                public void widgetSelected(SelectionEvent e) {
                    setSelectedNode(codeNode);
                }
            });
            opt.setImage(imgMan.getImage(JCPlugin.getImage("icons/cicon48/lic_code.gif")));

            lbl = new Label(co, SWT.NULL);
            lbl.setText(JCPlugin.getString("wizards.license.selection.code"));
            lbl.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));

            setControl(co);
        }
        /**
         * The inherited dispose runs first, then the images that the buttons used are freed.
         */
        public void dispose() {
            super.dispose();
            imgMan.dispose();
        }
    }

    /**
     * Checks a workspace directory picked by the user for plugin preference files that already
     * hold the license token.
     */
    static class EclipseVerifyWizard extends Wizard {
        public EclipseVerifyWizard() {
            setWindowTitle(WINDOW_TITLE);
            // Field initializers such as eclipsePage run before the constructor body, so the page
            // already exists when it is added here.
            addPage(eclipsePage);
        }
        /**
         * Tries each entry of PROP_PATHS relative to the chosen directory. The first readable file
         * whose TOKEN_KEY property matches succeeds. Any exception while loading a file is
         * swallowed, so the next path is still tried. If no file matches, an error is shown and
         * false keeps the wizard open.
         */
        public boolean performFinish() {
            for (int i = 0; i < PROP_PATHS.length; i++)
                try {
                    IPath pPath = eclipsePage.path.append(PROP_PATHS[i]);
                    File pFile = pPath.toFile();
                    if (pFile.canRead()) {
                        Properties props = new Properties();
                        props.load(new FileInputStream(pFile));
                        String token = props.getProperty(TOKEN_KEY);
                        // This is the same literal that dropToken writes under TOKEN_KEY, so a
                        // workspace where the check already succeeded passes here.
                        if ("23cb832f9bc9c8bffe21d53e8f02e5bc".equals(token)) {
                            dropToken(getShell());
                            return true;
                        }
                    }
                } catch (Throwable t) {}
            MessageDialog.openError(getShell(), WINDOW_TITLE, JCPlugin.getString("wizards.license.eclipse.error"));
            return false;
        }
        private EclipsePage eclipsePage = new EclipsePage("eclipse.page1");

        /**
         * Holds the directory typed or browsed by the user in path, which the enclosing
         * performFinish reads.
         */
        static class EclipsePage extends WizardPage {
            public EclipsePage(String pageName) {
                super(pageName);
                setTitle(JCPlugin.getString("wizards.license.eclipse.page1.title"));
            }
            /**
             * Starts as Path.EMPTY and is replaced only by text that passes isValidPath.
             */
            IPath path = Path.EMPTY;
            public void createControl(final Composite parent) {
                Composite co = new Composite(parent, SWT.NONE);
                co.setLayout(new GridLayout(2, false));
                Label lbl = new Label(co, SWT.NULL);
                lbl.setText(JCPlugin.getString("wizards.license.eclipse.page1.label"));
                GridData gd = new GridData();
                gd.horizontalSpan = 2;
                lbl.setLayoutData(gd);
                final Text txtPath = new Text(co, SWT.BORDER | SWT.SINGLE);
                txtPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                // Empty text makes the page incomplete. Valid text replaces path and completes the
                // page. Invalid text makes the page incomplete but leaves path at its last valid
                // value.
                txtPath.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent ev) {
                        try {
                            String s = txtPath.getText();
                            if ("".equals(s))
                                setPageComplete(false);
                            else
                                if (path.isValidPath(s)) {
                                    path = new Path(s);
                                    setPageComplete(true);
                                    }
                                else
                                    setPageComplete(false);
                        } catch (Exception e) {
                            setPageComplete(false);
                        }
                    }
                });
                // The chosen directory is written into txtPath, which fires the modify listener
                // above, so browsing and typing share one validation path.
                final Button cmdBrowse = new Button(co, SWT.NONE);
                cmdBrowse.setText(JCPlugin.getString("common.Browse"));
                cmdBrowse.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
                        dialog.setMessage(JCPlugin.getString("wizards.license.eclipse.page1.title"));
                        String s = dialog.open();
                        if (s != null)
                            txtPath.setText(s);
                    }
                });
                // Starts incomplete so Finish stays disabled until a non-empty valid path is
                // entered.
                setPageComplete(false);
                setControl(co);
            }
        }
    }

    /**
     * Checks a tools installation directory by the CRC of the manifest inside its jcop2 jar.
     */
    static class ToolsVerifyWizard extends Wizard {
        public ToolsVerifyWizard() {
            setWindowTitle(WINDOW_TITLE);
            addPage(toolsPage);
        }
        public boolean performFinish() {
            // For a chosen path "/opt/tools" this gives "/opt/tools/bin/jcop2.jar".
            IPath jcopJar = toolsPage.path
                .append("bin").append("jcop2").addFileExtension("jar");
            try {
                // The CRC comes from the jar's entry metadata. A missing manifest entry makes
                // getEntry return null, and the resulting exception is caught below, so it ends in
                // the error dialog. Any value in CRC_BATIC is accepted.
                long crc = new JarFile(jcopJar.toFile())
                    .getEntry("META-INF/MANIFEST.MF").getCrc();
                for (int i = 0; i < CRC_BATIC.length; i++)
                    if (crc == CRC_BATIC[i]) {
                        dropToken(getShell());
                        return true;
                    }
            } catch (Throwable t) {}
            // Reached when the jar is missing, unreadable or has an unlisted CRC; returning false
            // keeps the wizard open.
            MessageDialog.openError(getShell(), WINDOW_TITLE, JCPlugin.getString("wizards.license.tools.error"));
            return false;
        }
        private ToolsPage toolsPage = new ToolsPage("tools.page1");

        /**
         * Same path entry and validation as EclipsePage, with tools-specific strings.
         */
        static class ToolsPage extends WizardPage {
            public ToolsPage(String pageName) {
                super(pageName);
                setTitle(JCPlugin.getString("wizards.license.tools.page1.title"));
            }
            IPath path = Path.EMPTY;
            public void createControl(final Composite parent) {
                Composite co = new Composite(parent, SWT.NONE);
                co.setLayout(new GridLayout(2, false));
                Label lbl = new Label(co, SWT.NULL);
                lbl.setText(JCPlugin.getString("wizards.license.tools.page1.label"));
                GridData gd = new GridData();
                gd.horizontalSpan = 2;
                lbl.setLayoutData(gd);
                final Text txtPath = new Text(co, SWT.BORDER | SWT.SINGLE);
                txtPath.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                txtPath.addModifyListener(new ModifyListener() {
                    public void modifyText(ModifyEvent ev) {
                        try {
                            String s = txtPath.getText();
                            if ("".equals(s))
                                setPageComplete(false);
                            else
                                if (path.isValidPath(s)) {
                                    path = new Path(s);
                                    setPageComplete(true);
                                    }
                                else
                                    setPageComplete(false);
                        } catch (Exception e) {
                            setPageComplete(false);
                        }
                    }
                });
                final Button cmdBrowse = new Button(co, SWT.NONE);
                cmdBrowse.setText(JCPlugin.getString("common.Browse"));
                cmdBrowse.addSelectionListener(new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        DirectoryDialog dialog = new DirectoryDialog(parent.getShell());
                        dialog.setMessage(JCPlugin.getString("wizards.license.tools.page1.title"));
                        String s = dialog.open();
                        if (s != null)
                            txtPath.setText(s);
                    }
                });
                setPageComplete(false);
                setControl(co);
            }
        }
    }

    /**
     * Checks a CD-ROM volume, chosen from the detected drives, for the same jar manifest CRC,
     * running the check under a progress dialog.
     */
    static class CDVerifyWizard extends Wizard {
        public CDVerifyWizard() {
            setWindowTitle(WINDOW_TITLE);
            addPage(cdPage);
        }
        /**
         * run(false, true, cc) runs the checker on the UI thread and allows cancelling. An
         * InvocationTargetException falls through to the error dialog, while a cancel
         * (InterruptedException) returns false with no message.
         */
        public boolean performFinish() {
            try {
                CDChecker cc = new CDChecker();
                cc.cdPath = cdPage.path;
                new ProgressMonitorDialog(getShell()).run(false, true, cc);
                if (cc.success) {
                    dropToken(getShell());
                    return true;
                }
            } catch (InvocationTargetException ex) {
            } catch (InterruptedException ex) {
                return false;
            }
            MessageDialog.openError(getShell(), WINDOW_TITLE, JCPlugin.getString("wizards.license.cd.error"));
            return false;
        }
        private CDPage cdPage = new CDPage("cd.page1");

        /**
         * Same CRC comparison as ToolsVerifyWizard, but the jar sits under a JCOPTools22 folder on
         * the volume. Failures to open the jar are rethrown wrapped, and a CRC mismatch only
         * leaves success false.
         */
        private static class CDChecker implements IRunnableWithProgress {
            CDChecker() {}
            public boolean success = false;
            public IPath cdPath;
            public void run(final IProgressMonitor monitor)
                throws InvocationTargetException {
                // One unit of work; monitor.done in the finally block ends the task on every path.
                monitor.beginTask(JCPlugin.getString("wizards.license.cd.verifying"), 1);
                IPath jcopJar = cdPath
                    .append("JCOPTools22")
                    .append("bin").append("jcop2")
                    .addFileExtension("jar");
                try {
                    long crc = new JarFile(jcopJar.toFile())
                        .getEntry("META-INF/MANIFEST.MF").getCrc();
                    for (int i = 0; i < CRC_BATIC.length; i++)
                        if (crc == CRC_BATIC[i]) {
                            success = true;
                            break;
                        }
                } catch (Throwable t) {
                    throw new InvocationTargetException(t);
                } finally {
                    monitor.done();
                }
            }
        }

        /**
         * Lists local volumes of type 4 in a read-only combo and keeps the root of the selected
         * one in path.
         */
        static class CDPage extends WizardPage {
            public CDPage(String pageName) {
                super(pageName);
                setTitle(JCPlugin.getString("wizards.license.cd.page1.title"));
            }
            IPath path;
            public void createControl(final Composite parent) {
                Composite co = new Composite(parent, SWT.NONE);
                co.setLayout(new GridLayout(1, false));
                // vols is replaced by an empty array when getVolumes returns null, so the loop
                // below needs no null check.
                IVolume[] cdroms;
                ArrayList tmplist = new ArrayList(1);
                IVolume[] vols = LocalSystemInfo.getVolumes();
                if (vols == null)
                    vols = new IVolume[0];
                // type 4: CD-ROM volume
                for (int i = 0; i < vols.length; i++)
                    if (vols[i].getType() == 4)
                        tmplist.add(vols[i]);
                cdroms = new IVolume[tmplist.size()];
                tmplist.toArray(cdroms);
                // With at least one drive the page is complete at once. With none it shows an
                // error and stays incomplete, so Finish cannot run with a null path.
                if (cdroms.length != 0) {
                    Label lbl = new Label(co, SWT.WRAP);
                    lbl.setText(JCPlugin.getString("wizards.license.cd.page1.label"));
                    GridData gd = new GridData();
                    gd.horizontalSpan = 2;
                    lbl.setLayoutData(gd);
                    Combo cmbCdroms = new Combo(co, SWT.DROP_DOWN | SWT.READ_ONLY);
                    cmbCdroms.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
                    for (int i = 0; i < cdroms.length; i++)
                        cmbCdroms.add(volToString(cdroms[i]), i);
                    // Combo items were added at index i in the same order as cdroms, so the
                    // selection index maps straight into the array.
                    cmbCdroms.addSelectionListener(new SelectionAdapter() {
                        public void widgetSelected(SelectionEvent e) {
                            path = new Path(cdroms[cmbCdroms.getSelectionIndex()].getFile().getPath());
                        }
                    });
                    cmbCdroms.select(0);
                    // Set up front so finishing without touching the combo checks the first drive.
                    path = new Path(cdroms[0].getFile().getPath());
                    setPageComplete(true);
                } else {
                    setErrorMessage(JCPlugin.getString("wizards.license.cd.errorCdrom"));
                    setPageComplete(false);
                }
                setControl(co);
            }
            /**
             * Builds the combo text from the volume label and path; a null label becomes "CD-ROM",
             * giving for example "CD-ROM (/media/cdrom)".
             */
            private static String volToString(IVolume vol) {
                String label = vol.getLabel();
                File file = vol.getFile();
                if (label == null)
                    label = "CD-ROM";
                return label + " (" + file.getPath() + ")";
            }
        }
    }

    /**
     * Checks a smart card in a chosen reader. CardChecker opens the terminal, looks for "JCOP" in
     * the ATR, selects the card manager, authenticates with one of two fixed key sets and compares
     * the reported OS info.
     */
    private static class CardVerifyWizard extends Wizard {

        /**
         * Used for all three keys when the ATR carries the "sim" marker after "JCOP"; CM_KEY is
         * used in every other case.
         */
        private static final byte[] SIM_KEY = Hex.toByteArray("0123456789ABCDEF0123456789ABCDEF");

        private static final byte[] CM_KEY =
            Hex.toByteArray("404142434445464748494a4b4c4d4e4f");

        public CardVerifyWizard() {
            setWindowTitle(WINDOW_TITLE);
            addPage(cardPage);
        }
        /**
         * The reader is taken from the combo index, which matches the readers array index. A false
         * success shows reason as hex, for example reason 3 gives "Code: 0x3". An exception shows
         * its message, or the no-further-info text when the message is null. A cancel returns
         * false silently.
         */
        public boolean performFinish() {
            IStatus status = null;
            String msg = null;
            try {
                CardChecker cc = new CardChecker();
                cc.reader = cardPage.readers[cardPage.cmbReaders.getSelectionIndex()];
                new ProgressMonitorDialog(getShell()).run(false, true, cc);
                if (cc.success) {
                    dropToken(getShell());
                    return true;
                } else {
                    msg = JCPlugin.getString("wizards.license.card.error");
                    status = JCPlugin.newStatus("Code: 0x" + Integer.toHexString(cc.reason), null);
                }
            } catch (InvocationTargetException e) {
                Throwable t = e.getTargetException();
                msg = JCPlugin.getString("wizards.license.card.errorCard");
                String m = t.getMessage();
                if (m == null) m = JCPlugin.getString("common.NoFurtherInfo");
                status = JCPlugin.newStatus(m, t);
            } catch (InterruptedException e) {
                return false;
            }
            ErrorDialog.openError(getShell(), WINDOW_TITLE, msg, status);
            return false;
        }
        private CardPage cardPage = new CardPage("card.page1");
        /**
         * Reports its result through success and reason: 1 means no "JCOP" in the ATR, 3 means
         * select failed, 4 means key setup or authentication failed, and 0x20000 ORed with the OS
         * value means a wrong OS. Other failures are rethrown wrapped. The terminal is closed in
         * finally even after the early returns.
         */
        private static class CardChecker implements IRunnableWithProgress {
            CardChecker() {}
            public boolean success = false;
            public int reason = 0;
            public IReader reader;
            public void run(final IProgressMonitor monitor)
                throws InvocationTargetException {
                // Three units of work: opening the terminal, reading the ATR, and verifying.
                monitor.beginTask(JCPlugin.getString("wizards.license.card.verifycard"), 3);
                JCTerminal term = null;
                try {
                    monitor.subTask(JCPlugin.getString("wizards.license.card.opening"));
                    term = JCTerminal.getInstance(reader.getTerminalSpec(),reader.getOptionSpec());
                    // A terminal without the card-present bit raises a plain Exception with no
                    // message, which performFinish shows with the no-further-info text.
                    term.open();
                    // state bit 4: card present
                    if ((term.getState() & 4) == 0)
                        throw new Exception();
                    monitor.worked(1);
                    monitor.subTask(JCPlugin.getString("wizards.license.card.waiting"));
                    JCard card = new JCard(term, null, 0);
                    boolean isSim = false;
                    byte[] atr = card.getATR().getBytes();
                    boolean found = false;
                    // Find "JCOP" in ATR
                    for (int i = 0; i <= atr.length - 4; i++)
                        if ((atr[i] == 'J') && (atr[i+1] == 'C') &&
                            (atr[i+2] == 'O') && (atr[i+3] == 'P')) {
                            found = true;
                            // Check if string is "sim"
                            // "JCOP"(4) + ???(2) + 'sim'(3)
                            //  i, i+1,i+2,i+3, i+4,i+5, i+6,i+7,i+8.
                            if ((atr.length >= i+9) &&
                                (atr[i+6] == 's') &&
                                (atr[i+7] == 'i') &&
                                (atr[i+8] == 'm'))
                            {
                                isSim = true;
                            }
                            // Only the first "JCOP" occurrence is examined.
                            break;
                        }
                    monitor.worked(1);
                    if (!found) {
                        reason = 1 ;
                        success = false;
                        return;
                    }
                    monitor.subTask(JCPlugin.getString("wizards.license.card.verifying"));
                    CardManager cm;
                    // Any failure to build or select the card manager is reported as reason 3
                    // instead of being thrown.
                    try {
                        cm = new CardManager(card, CardManager.daid);
                        cm.select();
                    } catch (Exception e) {
                        reason = 3 ;
                        success = false;
                        return;
                    }
                    try {
                        // The three setKey calls use the same key bytes and differ only in the
                        // second OPKey argument; the first argument is 1 for sim ATRs and 255
                        // otherwise.
                        if (isSim) {
                            cm.setKey(new OPKey(1, 1, 0x81, SIM_KEY));
                            cm.setKey(new OPKey(1, 2, 0x81, SIM_KEY));
                            cm.setKey(new OPKey(1, 3, 0x81, SIM_KEY));
                        } else {
                            cm.setKey(new OPKey(255, 1, 0x81, CM_KEY));
                            cm.setKey(new OPKey(255, 2, 0x81, CM_KEY));
                            cm.setKey(new OPKey(255, 3, 0x81, CM_KEY));
                        }
                        // Authentication runs only after all keys are set. An exception from these
                        // calls or from setKey becomes reason 4.
                        cm.initializeUpdate(0, 0, 0);
                        cm.externalAuthenticate(0);
                        // Only the first OS info element is compared. For example, a value of
                        // 0x4050 gives reason 0x24050, which performFinish shows as "Code:
                        // 0x24050".
                        if (cm.getOSInfo()[0] != 0x4051) {
                            reason = 0x20000 | cm.getOSInfo()[0];
                            success = false;
                            return;
                        }
                        success = true;
                        return;
                    } catch (Exception e) {
                        reason = 4;
                        success = false;
                        return;
                    }
                } catch (Throwable t) {
                    throw new InvocationTargetException(t);
                } finally {
                    // Errors on close are ignored so they cannot replace the result already
                    // recorded or thrown.
                    if (term != null) {
                        try {
                            term.close();
                        } catch (Exception ex){
                        }
                    }
                    monitor.done();
                }
            }
        }

        /**
         * Lists the readers known to ReaderManager and keeps the array beside the combo so
         * performFinish can index it.
         */
        private static class CardPage extends WizardPage {
            public CardPage(String pageName) {
                super(pageName);
                setTitle(JCPlugin.getString("wizards.license.card.page1.title"));
            }
            private Combo cmbReaders;
            private IReader[] readers;
            public void createControl(final Composite parent) {
                Composite co = new Composite(parent, SWT.NONE);
                co.setLayout(new GridLayout(1, false));
                Label lbl = new Label(co, SWT.WRAP);
                lbl.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 1, 1, MAX_WIDTH_HINT, -1));
                lbl.setText(JCPlugin.getString("wizards.license.card.page1.label"));
                cmbReaders = new Combo(co, SWT.BORDER | SWT.DROP_DOWN | SWT.READ_ONLY);
                cmbReaders.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 1, 1, MAX_WIDTH_HINT, -1));
                // With no readers, a disabled placeholder item is shown and the page stays
                // incomplete, so performFinish is not reached with an empty array.
                readers = ReaderManager.getReaders();
                if (readers.length > 0)
                    for (int i = 0; i < readers.length; i++)
                        cmbReaders.add(readers[i].getName());
                else {
                    cmbReaders.add(JCPlugin.getString("wizards.license.card.page1.noreader"));
                    cmbReaders.setEnabled(false);
                    setErrorMessage(JCPlugin.getString("wizards.license.card.page1.error"));
                    setPageComplete(false);
                }
                // Selects index 0 in both branches: either the first reader or the placeholder.
                cmbReaders.select(0);
                setControl(co);
            }
        }
    }

    /**
     * Shows a challenge number kept in plugin preferences and accepts a 26-character response code
     * in six fields. Finish decodes the code into 16 bytes and compares them with an HMAC-MD5 of
     * the challenge. The challenge persists across openings until dropToken resets it.
     */
    static class CodeVerifyWizard extends Wizard {
        /**
         * Preference key for the stored challenge; dropToken resets it to default.
         */
        private static final String CHNO_KEY = "com.ibm.bluez.jcop.eclipse.chno";

        public CodeVerifyWizard() {
            // The challenge field initializer has already read the preference at this point. A
            // null or empty value means no challenge is stored, so one is generated and saved at
            // once, and reopening the wizard shows the same number.
            if ((challenge == null) || ("".equals(challenge))) {
                challenge = genCh();
                JCPlugin.getDefault().getPluginPreferences().setValue(CHNO_KEY, challenge);
                JCPlugin.getDefault().savePluginPreferences();
            }
            setWindowTitle(WINDOW_TITLE);
            // Must be set before the page creates its controls, because createControl writes it
            // into a text field.
            codePage.challenge = challenge;
            addPage(codePage);
        }
        /**
         * Produces ten random digits in the form ddd-ddd-dddd, for example "482-105-3379", from a
         * Random seeded with the current time.
         */
        private String genCh() {
            String s = "";
            Random rnd = new Random(System.currentTimeMillis());
            for (int i = 0; i < 3; i++)
                s = s + Integer.toString(rnd.nextInt(10));
            s = s + '-';
            for (int i = 0; i < 3; i++)
                s = s + Integer.toString(rnd.nextInt(10));
            s = s + '-';
            for (int i = 0; i < 4; i++)
                s = s + Integer.toString(rnd.nextInt(10));
            return s;
        }
        /**
         * check() lets Finish run only when every field is full, so the concatenation is 1 + 5*5 =
         * 26 characters. Each character becomes a 5-bit value, giving 130 bits, and the first 128
         * are packed most-significant-first into 16 bytes.
         */
        public boolean performFinish() {
            String cs = codePage.txtCode[0].getText();
            for (int i = 1; i < codePage.txtCode.length; i++)
                cs += codePage.txtCode[i].getText();
            // Upper-casing lets lowercase letters decode the same as uppercase ones.
            byte[] cbs = cs.toUpperCase().getBytes();
            boolean[] bits = new boolean[26 * 5];
            for (int i = 0; i < 26; i++) {
                int pent = (int)cbs[i] & 0xff;
                // Digits map to 0-9 and letters from 'A' to 10 and up. For example 'K' (75) gives
                // 75 - 65 + 10 = 20, which is binary 10100.
                pent = pent < 'A' ? pent - '0' : (pent - 'A' + 10);
                // Masking keeps five bits, so values past 31 wrap: 'V' gives 31, and 'W' gives 32,
                // which becomes 0.
                pent &= 0x1f;
                // Bit i*5 holds the most significant bit of character i, so bits run in reading
                // order.
                bits[i*5 + 4] = (pent & 1) != 0;
                bits[i*5 + 3] = (pent & 2) != 0;
                bits[i*5 + 2] = (pent & 4) != 0;
                bits[i*5 + 1] = (pent & 8) != 0;
                bits[i*5 + 0] = (pent & 16) != 0;
            }
            byte[] mac1 = new byte[16];
            for (int i = 0; i < mac1.length; i++)
                mac1[i] = 0;
            // Each byte takes eight consecutive bits, most significant first. For a code starting
            // "K1", bits 0-7 are 10100 from 'K' followed by 000 from '1' (00001), so mac1[0] is
            // 0xA0.
            for (int i = 0; i < mac1.length; i++) {
                if (bits[i*8+7]) mac1[i] |= 0x01;
                if (bits[i*8+6]) mac1[i] |= 0x02;
                if (bits[i*8+5]) mac1[i] |= 0x04;
                if (bits[i*8+4]) mac1[i] |= 0x08;
                if (bits[i*8+3]) mac1[i] |= 0x10;
                if (bits[i*8+2]) mac1[i] |= 0x20;
                if (bits[i*8+1]) mac1[i] |= 0x40;
                if (bits[i*8+0]) mac1[i] |= 0x80;
            }
            try {
                // placeholder HMAC key
                byte[] bs = new byte[64];
                SecretKey sk = new SecretKeySpec(bs, "HmacMD5");
                // Throws if HmacMD5 is not available, which the catch below turns into the error
                // dialog.
                Mac mac = Mac.getInstance("HmacMD5");
                mac.init(sk);
                byte[] mac2 = mac.doFinal(challenge.getBytes());
                // All 16 HMAC-MD5 bytes must equal the decoded bytes; the first mismatch throws
                // the invalid-code message.
                for (int i = 0; i < mac2.length; i++)
                    if (mac1[i] != mac2[i])
                        throw new Exception(JCPlugin.getString("wizards.license.code.errorInvalid"));
            } catch (Throwable t) {
                String msg = JCPlugin.getString("wizards.license.code.error");
                String m;
                // A missing class gets its message placed into the errorNoClass template; other
                // throwables use their own message, or the no-further-info text when it is null.
                if (t instanceof NoClassDefFoundError)
                    m = MessageFormat.format(JCPlugin.getString("wizards.license.code.errorNoClass"), new String[] { t.getMessage() });
                else
                    m = t.getMessage();
                if (m == null) m = JCPlugin.getString("common.NoFurtherInfo");
                IStatus status = JCPlugin.newStatus(m, t);
                ErrorDialog.openError(getShell(), WINDOW_TITLE, msg, status);
                return false;
            }
            // Reached only when every byte matched.
            dropToken(getShell());
            return true;
        }
        private CodePage codePage = new CodePage("code.page1");
        /**
         * Read when the wizard is built; the constructor treats an empty or null value as no
         * challenge stored.
         */
        private String challenge =
            JCPlugin.getDefault().getPluginPreferences().getString(CHNO_KEY);
        /**
         * Shows the challenge read-only and splits the response into six fields with dashes
         * between them; the completeness rule lives in check().
         */
        static class CodePage extends WizardPage {
            public CodePage(String pageName) {
                super(pageName);
                setTitle(JCPlugin.getString("wizards.license.code.page1.title"));
            }
            private String challenge;
            /**
             * Six fields: the first holds one character, the rest five each.
             */
            Text[] txtCode;
            public void createControl(final Composite parent) {
                Composite co = new Composite(parent, SWT.NONE);
                co.setLayout(new GridLayout(1, false));
                Label lbl = new Label(co, SWT.WRAP);
                GridData gd = new GridData(GridData.FILL_BOTH);
                gd.widthHint = MAX_WIDTH_HINT;
                lbl.setLayoutData(gd);
                lbl.setText(JCPlugin.getString("wizards.license.code.page1.label"));
                UIUtil.createVerticalSpacer(co, 1);
                lbl = new Label(co, SWT.NONE);
                lbl.setText(JCPlugin.getString("wizards.license.code.page1.chno"));
                Text txt = new Text(co, SWT.READ_ONLY | SWT.SINGLE | SWT.NO_FOCUS);
                txt.setText(challenge);
                txt.setFont(JFaceResources.getHeaderFont());
                txt.setBackground(lbl.getBackground());
                UIUtil.createVerticalSpacer(co, 1);
                lbl = new Label(co, SWT.NONE);
                lbl.setText(JCPlugin.getString("wizards.license.code.page1.code"));
                Composite c2 = new Composite(co, SWT.NONE);
                c2.setLayout(new RowLayout(SWT.HORIZONTAL));
                // Rechecks completeness on every edit. When the edited field reaches its limit,
                // focus moves to the next field; the last field keeps focus.
                ModifyListener ml = new ModifyListener() {
                    public void modifyText(ModifyEvent e) {
                        check();
                        for (int i = 0; i < txtCode.length; i++)
                            if (e.widget == txtCode[i])
                                if (txtCode[i].getText().length() ==
                                    txtCode[i].getTextLimit())
                                    if (i != (txtCode.length - 1))
                                        txtCode[i+1].setFocus();
                    }
                };
                // Selects the whole text on focus so retyping replaces it, and upper-cases it on
                // focus loss so the display matches what performFinish decodes.
                FocusListener fl = new FocusListener() {
                    public void focusGained(FocusEvent e) {
                        if (e.widget instanceof Text)
                            ((Text)e.widget).setSelection(0, ((Text)e.widget).getText().length());
                    }
                    public void focusLost(FocusEvent e) {
                        if (e.widget instanceof Text) {
                            String t1 = ((Text)e.widget).getText();
                            String t2 = t1.toUpperCase();
                            if (!t1.equals(t2))
                                ((Text)e.widget).setText(t2);
                        }
                    }
                };
                // Six fields laid out as X-XXXXX-XXXXX-XXXXX-XXXXX-XXXXX; a dash label goes before
                // every field except the first.
                txtCode = new Text[3 + 3];
                for (int i = 0; i < txtCode.length; i++) {
                    if (i != 0) new Label(c2, SWT.NONE).setText("-");
                    txtCode[i] = new Text(c2, SWT.BORDER | SWT.SINGLE);
                    // These limits give the 26 characters that performFinish indexes; changing
                    // them breaks its decode loop.
                    txtCode[i].setTextLimit(i == 0 ? 1 : 5);
                    txtCode[i].setLayoutData(new RowData(i == 0 ? 10 : 50, -1));
                    txtCode[i].addModifyListener(ml);
                    txtCode[i].addFocusListener(fl);
                }
                // Runs once on the empty fields, so the page starts incomplete.
                check();
                setControl(co);
            }
            /**
             * Marks the page complete only when every field's length equals its limit.
             */
            final void check() {
                for (int i = 0; i < txtCode.length; i++)
                    if (txtCode[i].getText().length() != txtCode[i].getTextLimit()) {
                        setPageComplete(false);
                        return;
                    }
                setPageComplete(true);
            }
        }
    }

    /**
     * Nothing is checked here; the license evidence is handled by the nested wizards' own
     * performFinish methods.
     */
    public boolean performFinish() { return true; }

    /**
     * Stores the token, resets the challenge so a later code check generates a new one, saves, and
     * only then shows the success message, so the preferences are saved before the dialog appears.
     */
    private static void dropToken(Shell shell) {
        JCPlugin.getDefault().getPluginPreferences().setValue(TOKEN_KEY, "23cb832f9bc9c8bffe21d53e8f02e5bc");
        JCPlugin.getDefault().getPluginPreferences().setToDefault(CodeVerifyWizard.CHNO_KEY);
        JCPlugin.getDefault().savePluginPreferences();
        MessageDialog.openInformation(shell, WINDOW_TITLE, JCPlugin.getString("wizards.license.success"));
    }

    /**
     * Preference key under which dropToken stores the token and EclipseVerifyWizard looks for it
     * in workspace files.
     */
    static final String TOKEN_KEY = "com.ibm.bluez.jcop.eclipse.token";

    /**
     * Accepted manifest CRC values, shared by the tools and CD checks; a match with any one
     * passes.
     */
    private static final long[] CRC_BATIC = {
        3265352531L, 2499962580L, 318961526L, 705851043L, 2878336536L
    };

    /**
     * Paths relative to a workspace directory, tried in this order by EclipseVerifyWizard.
     */
    private static final String[] PROP_PATHS = {
        ".metadata/.plugins/com.ibm.bluez.jcop.eclipse/pref_store.ini",
        ".metadata/.plugins/org.eclipse.core.runtime/.settings/com.ibm.bluez.jcop.eclipse.prefs",
    };

    /**
     * Shows a warning with Abort only, or with Abort and Retry (Retry as default) when retry is
     * allowed. Pressing Abort (index 0) shows the disable message and clears goahead, which
     * callers read after run returns. shell must be set before run.
     */
    static class WarningRunner implements Runnable {
        boolean goahead = true;
        Shell shell;
        public WarningRunner(boolean allowRetry, String resString) {
            retry = allowRetry;
            res = resString;
        }
        public void run() {
            if (new MessageDialog(shell, WINDOW_TITLE, null,
                                  JCPlugin.getString(res),
                                  MessageDialog.WARNING,
                                  retry ? new String[] { IDialogConstants.ABORT_LABEL, IDialogConstants.RETRY_LABEL }
                                        : new String[] { IDialogConstants.ABORT_LABEL },
                                  retry ? 1 : 0).open() == 0) {
                MessageDialog.openError(shell, WINDOW_TITLE,
                                        JCPlugin.getString("license.disable"));
                goahead = false;
            }
        }
        private boolean retry;
        private String res;
    }

    /**
     * Creates its wizard on first getWizard through the class's no-argument constructor and keeps
     * it until dispose. Creation failures are logged, and getWizard then returns null.
     */
    private static class Node implements IWizardNode {
        private Class wizardClazz;
        private IWizard wizard;
        public Node(Class wizardClazz) {
            this.wizardClazz = wizardClazz;
        }
        /**
         * Clearing the reference means the next getWizard builds a fresh wizard.
         */
        public void dispose() {
            if (wizard != null) {
                wizard.dispose();
                wizard = null;
            }
        }
        /**
         * Returns (-1, -1) as the wizard extent.
         */
        public Point getExtent() { return new Point(-1, -1); }
        public IWizard getWizard() {
            if (wizard == null)
                try {
                    wizard = (IWizard)wizardClazz.newInstance();
                } catch (InstantiationException ex) {
                    JCPlugin.log(ex);
                } catch (IllegalAccessException ex) {
                    JCPlugin.log(ex);
                }
            return wizard;
        }
        public boolean isContentCreated() {
            if (wizard == null)
                return true;
            else
                return false;
        }
    }

    /**
     * Page order matters: the welcome page comes first, then the selection page.
     */
    public LicenseWizard() {
        setWindowTitle(WINDOW_TITLE);
        addPage(new WelcomePage("page1"));
        addPage(new SelectionPage("page2"));
    }

    /**
     * Shows one wrapped, explanatory label; its width hint keeps long text from widening the
     * dialog.
     */
    private static class WelcomePage extends WizardPage {
        public WelcomePage(String pageName) {
            super(pageName, JCPlugin.getString("wizards.license.welcome.title"), null);
        }
        public void createControl(Composite parent) {
            Composite co = new Composite(parent, SWT.NONE);
            co.setLayout(new GridLayout(1, true));
            Label lbl = new Label(co, SWT.WRAP);
            GridData gd = new GridData(GridData.FILL_BOTH);
            gd.widthHint = MAX_WIDTH_HINT;
            lbl.setLayoutData(gd);
            lbl.setText(JCPlugin.getString("wizards.license.welcome.label"));
            setControl(co);
        }
    }

    /**
     * Shared by every dialog and nested wizard in this file; it is resolved once when the class
     * initializes.
     */
    static final String WINDOW_TITLE =
        JCPlugin.getString("wizards.license.title");

    /**
     * Width hint for wrapped labels and the reader combo, so long text wraps instead of stretching
     * the wizard.
     */
    private static final int MAX_WIDTH_HINT = 300;
}
