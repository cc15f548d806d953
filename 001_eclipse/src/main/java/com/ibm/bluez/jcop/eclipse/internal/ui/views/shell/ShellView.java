/*
 * Hosts an interactive JCShell session inside a workbench view: a read-only transcript, a prompt
 * field and a command entry field. Typed lines pass through CommandHistory and run as
 * ShellCommandJobs, while shell output comes back through a PrintStream over ShellOutputStream
 * into append, which posts to the display thread. JCShell calls back on its own thread through
 * handleEvent and commandCompleted, and these hand widget work to the display thread with
 * asyncExec or syncExec. Workbench selection and launch removal drive setCurrentConfig, which
 * fills the toolbar actions with packages and applets from a launch configuration and computes the
 * script path that handleEvent hands to the shell. The static initializer installs
 * ShellPluginLoader before any instance calls JCShell.initialize.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.launcher.JavaCardLaunchConfigurationDelegate;
import com.ibm.bluez.jcop.eclipse.internal.launcher.LauncherUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.ColorManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.LicensedViewPart;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.IUploadApplet;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.IUploadPackage;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.UploadTab;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.util.Pointer;
import com.ibm.jc.tools.CardManagerPlugin;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.JCShell.ShellListener;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.JFacePreferences;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The Shell view.
 */
public class ShellView extends LicensedViewPart implements ISelectionListener, ILaunchListener, ShellListener {

    // static initializer
    static {
        // Runs once, when the class is loaded, so JCShell already has the extension-based loader
        // before __createPartControl calls JCShell.initialize.
        JCShell.setClassLoader(new ShellPluginLoader());
    }

    /**
     * Read-only transcript; all writes go through append and clearBuffer, which post their work to
     * the display thread.
     */
    private StyledText txtShell;
    /**
     * Single-line command entry; Enter submits its text and the arrow keys walk the command
     * history.
     */
    Text txtCommand;
    private Text txtPrompt;
    /**
     * Last prompt seen from JCShell; commandCompleted compares against it so the prompt widget is
     * only refreshed on change; it is never null after __createPartControl, since a null prompt is
     * replaced by "".
     */
    private String prompt;
    /**
     * True while the shell's applet plugin is a CardManagerPlugin; PostCommandRunner mirrors it
     * into the enabled state of the four package and applet actions.
     */
    private boolean cmActive;
    /**
     * Launch configuration whose packages and applets currently fill the actions, or null;
     * setCurrentConfig compares against it with equals to skip redundant reloads.
     */
    private ILaunchConfiguration curConfig;
    /**
     * Semicolon-joined OS locations of the existing script folders of curConfig; handed to JCShell
     * on event 7; null when the configuration lists none.
     */
    private String curScriptPath;
    
    private ColorManager cman;
    /**
     * RGB keys filled by prep_colors and turned into colors through cman; append chooses among the
     * foregrounds by style code.
     */
    private RGB bg;
    private RGB fg_default;
    private RGB fg_command;
    private RGB fg_error;
    private RGB fg_info;

    /**
     * Last known trace mode, changed both by the toolbar toggle and by shell event 2; written to
     * the preferences when the parent composite is disposed.
     */
    private boolean traceState;
    private IAction traceToggleAction;
    private UploadPackagesAction uplPkgsAction;
    private DeletePackagesAction delPkgsAction;
    private InstallAppletsAction insAppsAction;
    private DeleteAppletsAction delAppsAction;
    private AuthCardManAction authAction;
    
    private IPreferenceStore jfaceStore;
    private IPropertyChangeListener jfaceStoreListener;
    
    /**
     * Style codes for append: DEFAULT leaves the widget foreground, COMMAND and ERROR pick their
     * colors, and any other value gets the info color.
     */
    protected static final int DEFAULT = 0; 
    protected static final int COMMAND = 1; 
    protected static final int ERROR = 2; 
    protected static final int INFO = 3; 
    
    private static final String TRACE_PREF = "com.ibm.bluez.jcop.eclipse.views.shell.trace";
    /**
     * Name handed to CommandHistory, which loads and later saves the entered lines under it.
     */
    private static final String HIST_FILE = ".jcsh_history";

    /**
     * Builds a two-column grid: the transcript spans both columns on the first row, and the prompt
     * and command fields share the second. JCShell.initialize must precede JCShell.getPrompt, and
     * the setup lines are sent only after the shell listener is set.
     */
    public void __createPartControl(Composite parent) {

        // Two columns with no spacing or margins, so the prompt sits flush against the command
        // field.
        parent.setLayout(UIUtil.gridLayout(2 /* columns */, 0 /* spacing */, 0 /* margins */, 0, 0));

        this.cman = new ColorManager(parent);
        // Must run before the first cman.getColor call, because bg and the foreground keys are
        // null until then.
        prep_colors();
        
        this.jfaceStore = JFacePreferences.getPreferenceStore();

        txtShell = new StyledText(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        txtShell.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH, 2 /* columns */ , 1));
        txtShell.setBackground(cman.getColor(bg));
        txtShell.setForeground(cman.getColor(fg_default));
        txtShell.setEditable(false);
        // Reacts only to text-font changes; the reload is posted with asyncExec so the widgets are
        // touched on the display thread whichever thread fires the event.
        jfaceStoreListener = new IPropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent event) {
                    String prop = event.getProperty();
                    if (JFaceResources.TEXT_FONT.equals(prop)) {
                        txtShell.getDisplay().asyncExec(new Runnable() {
                                public void run() {
                                    loadFonts();
                                    // this forces the display to synchronize
                                    txtPrompt.getParent().layout(true);
                                }
                            }
                        );
                    }
                }
            };

        try {
            // Shell output is routed into this view; an IOException is only logged, so the view
            // still builds without a working shell stream.
            JCShell.initialize(new PrintStream(new ShellOutputStream(this)), new String[] {});
        } catch (IOException e) {
            JCPlugin.log(e);
        }
        txtPrompt = new Text(parent, SWT.SINGLE);
        txtPrompt.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
        txtPrompt.setEditable(false);
        txtPrompt.setBackground(cman.getColor(bg));
        txtPrompt.setForeground(cman.getColor(fg_command));
        // Read after initialize so the first prompt comes from the freshly set up shell.
        prompt = JCShell.getPrompt();
        if (prompt == null) 
            prompt = "";
        txtPrompt.setText(prompt);
                
        txtCommand = new Text(parent, SWT.SINGLE);
        txtCommand.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        txtCommand.setBackground(cman.getColor(bg));
        txtCommand.setForeground(cman.getColor(fg_command));

        loadFonts();

        // Check-box action; run passes the new checked state, and toggleTrace does nothing when it
        // already matches traceState.
        this.traceToggleAction = new Action(null, Action.AS_CHECK_BOX) { public void run() {
            toggleTrace(isChecked());
        } };
        traceToggleAction.setToolTipText(JCPlugin.getString("views.shell.actions.trace"));
        UIUtil.setImageDescriptors(traceToggleAction, "lcl16", "apdutrace_mode.gif");
        
        IAction clearAction = new Action(null, Action.AS_PUSH_BUTTON) { public void run() {
            clearBuffer();
        } };
        clearAction.setToolTipText(JCPlugin.getString("views.shell.actions.clear"));
        UIUtil.setImageDescriptors(clearAction, "lcl16", "clear_co.gif");
        
        // The four package and applet actions start disabled; commandCompleted enables them once
        // the card manager plugin becomes active.
        uplPkgsAction = new UploadPackagesAction(this);
        uplPkgsAction.setToolTipText(JCPlugin.getString("views.shell.actions.uplPackage"));
        UIUtil.setImageDescriptors(uplPkgsAction, "lcl16", "pkgupload_co.gif");
        uplPkgsAction.setEnabled(false);

        delPkgsAction = new DeletePackagesAction(this);
        delPkgsAction.setToolTipText(JCPlugin.getString("views.shell.actions.delPackage"));
        UIUtil.setImageDescriptors(delPkgsAction, "lcl16", "pkgdelete_co.gif");
        delPkgsAction.setEnabled(false);

        insAppsAction = new InstallAppletsAction(this);
        insAppsAction.setToolTipText(JCPlugin.getString("views.shell.actions.insApplet"));
        UIUtil.setImageDescriptors(insAppsAction, "lcl16", "appinstall_co.gif");
        insAppsAction.setEnabled(false);

        delAppsAction = new DeleteAppletsAction(this);
        delAppsAction.setToolTipText(JCPlugin.getString("views.shell.actions.delApplet"));
        UIUtil.setImageDescriptors(delAppsAction, "lcl16", "appdelete_co.gif");
        delAppsAction.setEnabled(false);
        
        IAction connectAction = new ConnectAction(this);
        connectAction.setToolTipText(JCPlugin.getString("views.shell.actions.connect"));
        UIUtil.setImageDescriptors(connectAction, "lcl16", "connect_co.gif");

        this.authAction = new AuthCardManAction(this);
        authAction.setToolTipText(JCPlugin.getString("views.shell.actions.auth"));
        UIUtil.setImageDescriptors(authAction, "lcl16", "auth_co.gif");

        // Toolbar order: connect, authenticate, package and applet actions, trace toggle, clear,
        // split into groups by separators.
        IToolBarManager barman = getViewSite().getActionBars().getToolBarManager();
        barman.add(connectAction);
        barman.add(new Separator());
        barman.add(authAction);
        barman.add(new Separator());
        barman.add(uplPkgsAction);
        barman.add(insAppsAction);
        barman.add(delAppsAction);
        barman.add(delPkgsAction);
        barman.add(new Separator());
        barman.add(traceToggleAction);
        barman.add(new Separator());
        barman.add(clearAction);

        JCShell.setShellListener(this);
        // Setup lines sent straight to JCShell: the trace mode from the saved preference, echo on,
        // and registration of EclipseShellPlugin.
        JCShell.lineInput("/mode trace="+(getTraceSetting() ? "on" : "off"));
        JCShell.lineInput("/mode echo=on");
        JCShell.lineInput("/register eclipse 00000000 "+EclipseShellPlugin.class.getName());

        jfaceStore.addPropertyChangeListener(jfaceStoreListener);
        
        // The history lives as long as the parent composite and is saved in its dispose listener
        // together with the trace preference.
        final CommandHistory history = new CommandHistory(HIST_FILE);
        
        parent.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    history.save();
                    setTraceSetting(traceState);
                }
            }
        );

        // On Enter a blank line calls history.exec(null) and runs nothing; a leading '!' is
        // expanded by history.bang, e.g. "!ls" asks bang for "ls", and an unknown reference prints
        // an error and leaves cmd null, so no job is scheduled.
        txtCommand.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
                        String cmd = txtCommand.getText();
                        if ("".equals(cmd.trim())) {
                            history.exec(null);
                            txtCommand.setText("");
                        } else {
                            if (cmd.charAt(0) == '!') {
                                String c = history.bang(cmd.substring(1));
                                if (c == null)
                                    append(UIUtil.msg("views.shell.eventNotFound", cmd) + '\n', ERROR);
                                cmd = c;
                            } 
                            history.exec(cmd);
                            txtCommand.setText("");
                            if (cmd != null) {
                                new ShellCommandJob(cmd, ShellView.this).schedule();
                            }
                        }
                        // Consumes the key so the Text widget does not process it as well.
                        e.doit = false;
                    } else if (e.keyCode == SWT.ARROW_UP) {
                        // A null result from the history leaves the field as it is; otherwise the
                        // caret goes to the end of the recalled line.
                        String cmd = history.up(txtCommand.getText());
                        if (cmd != null) {
                            txtCommand.setText(cmd);
                            txtCommand.setSelection(cmd.length());
                        }
                        e.doit = false;
                    } else if (e.keyCode == SWT.ARROW_DOWN) {
                        String cmd = history.down(txtCommand.getText());
                        if (cmd != null) {
                            txtCommand.setText(cmd);
                            txtCommand.setSelection(cmd.length());
                        }
                        e.doit = false;
                    }
                }
            }
        );
        
        // The prompt field is not editable, so focusing it redirects focus to the command field
        // with the caret at the start.
        txtPrompt.addFocusListener(new FocusAdapter() {
                public void focusGained(FocusEvent e) {
                    txtCommand.setFocus();
                    txtCommand.setSelection(0);
                }
            }
        );

        // A printable key pressed in the transcript with no modifier besides Shift is moved into
        // the command field, so the user can type anywhere; combinations with Ctrl or Alt stay
        // with the transcript.
        txtShell.addKeyListener(new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if ((e.stateMask & ~SWT.SHIFT) == 0
                                && !Character.isISOControl(e.character)) {
                        txtCommand.setFocus();
                        txtCommand.insert(new String(new char[] { e.character }));
                    }
                }
            }
        );

        // Both registrations are undone in dispose.
        getSite().getPage().addSelectionListener(this);
        DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
    }

    /**
     * Prepare the colors used by this shell.
     */
    private void prep_colors() {
        bg = ColorManager.WHITE;
        fg_default = ColorManager.BLUE;
        fg_command = ColorManager.BLACK;
        fg_error = ColorManager.RED;
        fg_info = ColorManager.DARK_GREEN;
    }
    
    /**
     * All three widgets share the JFace text font; called once at creation and again after every
     * text-font preference change.
     */
    private void loadFonts() {
        txtShell.setFont(JFaceResources.getTextFont());
        txtPrompt.setFont(JFaceResources.getTextFont());
        txtCommand.setFont(JFaceResources.getTextFont());
    }

    /**
     * Handles events fired by {@link JCShell}.
     * Note that this method is invoked in the shells thread. GUI operations have to take place asynchronous.
     */
    public void handleEvent(int event, Object info) {
        // Runs on the shell thread; events not listed here are ignored.
        switch (event) {
        case 1: // quit requested
            quit();
            break;
        case 2: // trace changed
        {
            traceState = ((Boolean) info).booleanValue();
            traceToggleAction.setChecked(traceState);
            break;
        }
        case 7: // script path requested
        {
            ((String[]) info)[0] = curScriptPath;
            break;
        }
        case 8: // dialog requested
            // Returns only after the dialog closes, because dialog uses syncExec, so the shell
            // finds the answer in info[0].
            dialog((Object[]) info);
            break;
        default:
            break;
        }
    }

    /**
     * Toggle Trace.
     */
    final void toggleTrace(boolean state) {
        // A state that already matches schedules nothing; otherwise a job sends the matching /mode
        // trace command to the shell.
        if (traceState != state) {
            traceState = state;
            new ShellCommandJob("/mode trace="+(state ? "on" : "off"), this, ShellCommandFamily.DEFAULT_FAMILY, false, true).schedule();
        }
    }
    
    /**
     * Quits the shell.
     *
     */
    private void quit() {
        // Posted to the display thread and returns at once; the view is hidden only if the user
        // answers yes.
        txtShell.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (MessageDialog.openQuestion(txtShell.getShell(), getPartName(), UIUtil.msg("views.shell.closeQuestion", getPartName()))) {
                        getSite().getPage().hideView(ShellView.this);
                    }
                }
            }
        );
    }
    
    private void dialog(Object[] args) {
        // args: [0] result (set by the dialog), [1] caption, [2] explanation, [3] button labels,
        // [4] combo mode, [7] labels are followed by their values
        Shell parent = getSite().getShell();
        // syncExec blocks the calling shell thread until the modal dialog has been closed and its
        // result stored in args[0].
        final JCDialog dialog = new JCDialog(parent, getPartName(), args);
        parent.getDisplay().syncExec(new Runnable() {
                public void run() {
                    dialog.open();
                }
            }
        );
    }

    /**
     * Dialog that is opened on a dialog request of the shell.
     */
    private static class JCDialog extends Dialog {
        
        /**
         * Array shared with the shell request; open writes the chosen value back into its slot 0.
         */
        private Object[] args;
        private String windowTitle;
        // the labels are either visible button labels or combo pull-down items
        private String[] labels;
        // the values are either invisible values or combo pull-down values
        private String[] values;
        private Combo combo;
        
        /**
         * Stays null when the dialog is closed without pressing a button, and that null is what
         * open copies into args[0].
         */
        String result;

        /**
         * Creates a new dialog.
         * @param parentShell
         * @param args dialog parameters
         */
        protected JCDialog(Shell parentShell, String windowTitle, Object[] args) {
            // When args[7] is true, args[3] alternates label and value, and a trailing label
            // without a value uses itself as value: ["Yes","y","No"] gives n=2, labels [Yes, No]
            // and values [y, No]. Otherwise labels and values are the same array.
            super(parentShell);
            this.windowTitle = windowTitle;
            this.args = args;
            String[] ls = (String[]) args[3];
            boolean allButtons = ((Boolean) args[7]).booleanValue();
            if (allButtons) {
                // Rounds up so an odd-length list still keeps its last label.
                int n = (ls.length+1)/2;
                labels = new String[n];
                values = new String[n];
                for (int i = 0, j = 0; i < n; i++) {
                    labels[i] = ls[j++];
                    values[i] = j < ls.length ? ls[j++] : labels[i];
                }
            } else {
                values = ls;
                labels = ls;
            }
        }
        
        protected void configureShell(Shell shell) {
            super.configureShell(shell);
            shell.setText(windowTitle);
        }
        
        /**
         * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(Composite)
         */
        protected Control createDialogArea(Composite parent) {
            // args[1] becomes a header-font title; the explanation in args[2] is optional.
            Composite co = (Composite) super.createDialogArea(parent);

            Label title = new Label(co, SWT.NONE);
            title.setText((String) args[1]);
            title.setFont(JFaceResources.getHeaderFont());

            if (args[2] != null) {
                Label text = new Label(co, SWT.NONE);
                text.setText((String) args[2]);
            }
            
            // The combo appears only with a non-empty label list in combo mode, and its first item
            // is preselected so a selection index always exists.
            if (labels.length != 0 && ((Boolean) args[4]).booleanValue()) {
                // create combo box with labels
                combo = new Combo(co, SWT.READ_ONLY | SWT.DROP_DOWN );
                for (int i = 0; i < labels.length; i++)
                    combo.add(labels[i], i);
                combo.select(0);
            }

            return co;
        }

        /**
         * @see org.eclipse.jface.dialogs.Dialog#createButtonsForButtonBar(Composite)
         */
        protected void createButtonsForButtonBar(Composite parent) {
            // In button mode each button id equals its label index, which buttonPressed uses to
            // look up the value; combo mode or an empty list gets a single default OK button with
            // id 0.
            if (labels.length == 0 || ((Boolean) args[4]).booleanValue()) {
                // combo mode or zero buttons
                createButton(parent, 0, IDialogConstants.OK_LABEL, true);
            } else {
                // button mode
                for (int i = 0; i < labels.length; i++)
                    createButton(parent, i, labels[i], false);
            }
        }
        
        /**
         * Combo mode returns the selected item's value; button mode returns values[buttonId], e.g.
         * pressing the second button of [Yes, No] returns values[1]; OK with no labels yields
         * null.
         */
        protected void buttonPressed(int buttonId) {
            if (combo != null)
                result = values[combo.getSelectionIndex()];
            else if (values.length != 0)
                result = values[buttonId];
            else
                result = null;
            close();
        }
        
        /**
         * Dialog blocks inside open, so result is final when it is copied into args[0].
         */
        public int open() {
            int ret = super.open();
            args[0] = result;
            return ret;
        }
    }

    /**
     * Command completed.
     */
    public void commandCompleted() {
        // get relevant info in background thread
        String p = JCShell.getPrompt();
        // Runs on the shell thread and gathers shell state there; UI work is posted only when the
        // prompt or the card manager state changed, and the flags tell the runner which part to
        // refresh.
        boolean run = false;
        boolean pcr_prompt = false;
        boolean pcr_cmactive = false;
        if (p != null && !p.equals(prompt)) {
            prompt = p;
            run = true;
            pcr_prompt = true;
        }
        // A null applet plugin counts as inactive, since instanceof is false for null.
        boolean c = JCShell.getAppletPlugin() instanceof CardManagerPlugin;
        if (c != cmActive) {
            cmActive = c;
            run = true;
            pcr_cmactive = true;
        }
        if (run)
            txtShell.getDisplay().asyncExec(new PostCommandRunner(this, pcr_prompt, pcr_cmactive));
    }
    
    /**
     * Post command runner helper class.
     */
    private static class PostCommandRunner implements Runnable {
        /**
         * Reads sv.prompt and sv.cmActive when it runs, so it applies the newest values even if
         * several runners are queued.
         */
        private final ShellView sv;
        private final boolean prompt;
        private final boolean cmactive;
        public PostCommandRunner(ShellView sv, boolean prompt, boolean cmactive) {
            this.sv = sv;
            this.prompt = prompt;
            this.cmactive = cmactive;
        }
        public void run() {
            // update prompt
            if (prompt) {
                sv.txtPrompt.setText(sv.prompt);
                // Re-layout resizes the prompt column to the width of the new prompt.
                sv.txtPrompt.getParent().layout(true);
            }
            
            if (cmactive) {
                sv.uplPkgsAction.setEnabled(sv.cmActive);
                sv.delPkgsAction.setEnabled(sv.cmActive);
                sv.insAppsAction.setEnabled(sv.cmActive);
                sv.delAppsAction.setEnabled(sv.cmActive);
            }
        }
    }

    /**
     * Appends output to the shell area. This method can be invoked from any thread.
     * @param out
     * @param style
     */
    protected void append(final String out, final int style) {
        // Callable from any thread; the start offset is taken before appending so the style range
        // covers exactly the new text, e.g. with 10 characters present, "abc\n" is colored from
        // offset 10 for 4 characters; TEXT_END scrolls to the end.
        txtShell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                int idx = txtShell.getCharCount();
                txtShell.append(out);
                txtShell.invokeAction(ST.TEXT_END);
                if (style != DEFAULT) {
                    txtShell.setStyleRange(new StyleRange(
                        idx, out.length(),
                        cman.getColor(style == COMMAND 
                            ? fg_command 
                            : style == ERROR 
                                ? fg_error 
                                : fg_info), null));
                }
            }
        });
    }
    
    /**
     * Sets focus to the shell.
     *
     */
    public void setFocus() {
        // Keyboard focus always goes to the command field, never to the transcript.
        txtCommand.setFocus();
    }
    
    /**
     * Disposes the shell.
     *
     */
    public void dispose() {
        // Undoes the listener registrations made in __createPartControl before the part is
        // disposed.
        jfaceStore.removePropertyChangeListener(jfaceStoreListener);
        getSite().getPage().removeSelectionListener(this);
        DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
        super.dispose();
    }
    
    public void clearBuffer() {
        // Posted like append, so a clear stays ordered after appends queued before it.
        txtShell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                txtShell.setText("");
            }
        });
    }
   
    /**
     * ContentDescriptionSetter. Sets the content description in the workbench thread.
     */
    private static class ContentDescriptionSetter implements Runnable {
        /**
         * setContentDescription must run on the display thread; runInUI posts this runner there
         * with asyncExec.
         */
        private final ShellView sv;
        private final String description;
        public ContentDescriptionSetter(ShellView sv, String description) {
            this.sv = sv;
            this.description = description;
        }
        public void runInUI() {
            sv.getSite().getShell().getDisplay().asyncExec(this);
        }
        public void run() {
            sv.setContentDescription(description);
        }
    }
    
    /**
     * Sets the current launch configuration to config. This method can be called from any thread.
     * @param config can be null.
     */
    public void setCurrentConfig(ILaunchConfiguration config) {
        // An equal configuration returns early; otherwise all four actions are reset and refilled.
        // Each upload child with a pkgspec that resolves to a package goes to both package
        // actions, and its children that resolve to applets go to both applet actions; entries
        // that do not resolve are skipped.
        if (config != null) {
            if (config.equals(curConfig))
                return;
            curConfig = config;
            uplPkgsAction.reset();
            insAppsAction.reset();
            delPkgsAction.reset();
            delAppsAction.reset();
                
            ConfigurationNode uploadRoot = ConfigurationNode.create(config, "com.ibm.bluez.jcop.eclipse.lcc.upload"); 
            for (Iterator it = uploadRoot.getChildren().iterator(); it.hasNext();) {
                ConfigurationNode pn = (ConfigurationNode) it.next();
                String spec = pn.getValue("pkgspec");
                if (spec != null) {
                    IUploadPackage pkg = UploadTab.getUploadPackage(spec);
                    if (pkg != null) {
                        uplPkgsAction.add(pkg);
                        delPkgsAction.add(pkg);
                        // A fresh context per package, shared by all applet lookups of that
                        // package.
                        Pointer context = new Pointer();
                        for (Iterator it2 = pn.getChildren().iterator(); it2.hasNext();) {
                            ConfigurationNode an = (ConfigurationNode) it2.next();
                            IUploadApplet app = UploadTab.getUploadApplet(an, pkg, context);
                            if (app != null) {
                                insAppsAction.add(app);
                                delAppsAction.add(app);
                            }
                        }
                    }
                }
            }
            // Gives the authenticate action the card type of the configuration's target together
            // with the configuration name.
            authAction.setCardType(LauncherUtil.getTarget(config).getCardtype(), config.getName());

            // Script folders are workspace paths; folders that do not exist or throw while being
            // resolved are skipped, so two valid folders A and B give "A;B".
            ConfigurationNode folders = ConfigurationNode.create(config, "com.ibm.bluez.jcop.eclipse.lcc.shell2").getChild("scriptpath");
            if (folders != null) {
                IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
                List list = new ArrayList();
                folders.getAllValues(list);
                List paths = new ArrayList();
                for (Iterator it = list.iterator(); it.hasNext();) {
                    try {
                        IFolder f = root.getFolder(new Path((String) it.next()));
                        if (f.exists())
                            paths.add(f.getLocation().toOSString());
                    } catch (Exception e) {
                    }
                }
                curScriptPath = Helpers.join(paths, ";");
            } else {
                curScriptPath = null;
            }
            
            new ContentDescriptionSetter(this, config.getName()).runInUI();

        } else {
            // unset config
            if (curConfig == null)
                return;
            curConfig = null;
            uplPkgsAction.reset();
            insAppsAction.reset();
            delPkgsAction.reset();
            delAppsAction.reset();
            authAction.setCardType(null, null);
            curScriptPath = null;
            new ContentDescriptionSetter(this, "").runInUI();
        }
    }
    
    /**
     * Selection in the workbench has changed.
     */
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
        // Takes the launch configuration of the first IProcess or IDebugTarget that has one; only
        // a Java Card configuration switches the view, and other selections never clear the
        // current one.
        if (selection instanceof IStructuredSelection) {
            Object[] objs = ((IStructuredSelection) selection).toArray(); 
            ILaunchConfiguration config = null;
            for (int i = 0; i < objs.length; i++) {
                if (objs[i] instanceof IProcess) {
                    ILaunch launch = ((IProcess) objs[i]).getLaunch();
                    if (launch != null) {
                        config = launch.getLaunchConfiguration();
                        if (config != null)
                            break;
                    }
                } else if (objs[i] instanceof IDebugTarget) {
                    ILaunch launch = ((IDebugTarget) objs[i]).getLaunch();
                    if (launch != null) {
                        config = launch.getLaunchConfiguration();
                        if (config != null)
                            break;
                    }
                }
            }
            if (config != null && JavaCardLaunchConfigurationDelegate.isJavaCardType(config)) {
                setCurrentConfig(config);
            }
        }
    }
    
    public void launchAdded(ILaunch launch) {
    }

    public void launchChanged(ILaunch launch) {
    }

    public void launchRemoved(ILaunch launch) {
        // Only removal of the launch whose configuration is current clears the view.
        if (curConfig != null && curConfig.equals(launch.getLaunchConfiguration())) {
            setCurrentConfig(null);
        }
    }
    
    /**
     * Returns the package caption as displayed by the views on the package.
     * @param pkg
     * @return the package caption
     */
    protected static String getCaption(IUploadPackage pkg) {
        // Source packages show their element name, all others their AID string.
        if (pkg.isSourcePackage())
            return pkg.getJCOPPackage().getElementName();
        return pkg.getPkgAID().getString();
    }
    
    /**
     * Returns the applet caption as displayed by the views on the applet.
     * @param app
     * @return the applet caption
     */
    protected static String getCaption(IUploadApplet app) {
        if (app.isSourceApplet())
            return app.getJCOPApplet().getElementName();
        return app.getAppAID().getString();
    }

	private boolean getTraceSetting() {
		// Read once at creation to choose the initial /mode trace command.
		return JCPlugin.getDefault().getPluginPreferences().getBoolean(TRACE_PREF);
	}
	
    /**
     * Stores and saves the preference right away so the trace mode survives the next session.
     */
    private void setTraceSetting(boolean trace) {
        JCPlugin plugin = JCPlugin.getDefault();
        plugin.getPluginPreferences().setValue(TRACE_PREF, trace);
        plugin.savePluginPreferences();
    }
    
    /**
     * Class loader for shell plugins.
     */
    private static class ShellPluginLoader extends ClassLoader {
        
        /**
         * Maps each class attribute of a "shellplugin" element on this extension point to its
         * element; the parent is JCShell's own loader, so findClass is reached only when that
         * loader cannot find the class.
         */
        private static final String EXPOINT_SHELLPLUGINS = "com.ibm.bluez.jcop.eclipse.shellplugins";
        private static final String ELEMENT_SHELLPLUGIN = "shellplugin";
        
        private final Map plugins;
        public ShellPluginLoader() {
            super(JCShell.class.getClassLoader());
            this.plugins = new HashMap();

            IConfigurationElement[] els = Platform.getExtensionRegistry().getConfigurationElementsFor(EXPOINT_SHELLPLUGINS);
            for (int i = 0; i < els.length; i++) {
                IConfigurationElement el = els[i];
                String cls;
                if (ELEMENT_SHELLPLUGIN.equals(el.getName()) && (cls = el.getAttribute("class")) != null) {
                    plugins.put(cls, els[i]);
                }
            }
        }
        /**
         * Registered names are loaded through the bundle named by the declaring extension's
         * namespace; any other name throws ClassNotFoundException.
         */
        protected Class findClass(String name) throws ClassNotFoundException {
        	final IConfigurationElement el;
        	if ((el = (IConfigurationElement) plugins.get(name)) != null) {
        		return Platform.getBundle(el.getDeclaringExtension().getNamespace()).loadClass(name);
        	} else {
        		throw new ClassNotFoundException(name);
        	}    		
        }
    }
}
