/*
 * Hosts an interactive JCShell console inside an Eclipse view. Shell output goes through a print
 * stream into a read-only styled text area. Lines typed into a single-line field pass through a
 * command history and run as background ShellCommandJob instances. The view follows workbench
 * selections and launch removals to track the current Java Card launch configuration, which fills
 * the package and applet toolbar actions and the script search path. JCShell reports back through
 * handleEvent and commandCompleted, and widget changes are posted to the display thread. A static
 * initializer installs a class loader for contributed shell plugins before any view instance
 * exists.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.SystemEnv;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.launcher.JavaCardLaunchConfigurationDelegate;
import com.ibm.bluez.jcop.eclipse.internal.launcher.LauncherUtil;
import com.ibm.bluez.jcop.eclipse.internal.simul.FabkeyManager;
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
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Acts as the workbench selection listener, the debug launch listener and the JCShell shell
 * listener at once, so one instance ties the console to the current launch configuration.
 */
public class ShellView extends LicensedViewPart implements ISelectionListener, ILaunchListener, JCShell.ShellListener {
	
	/**
	 * Name handed to the CommandHistory built in __createPartControl; the history is saved when
	 * the parent composite is disposed.
	 */
	private static final String HIST_FILE = ".jcsh_history";
	
	private StyledText txtShell;
	/**
	 * Single-line input; Enter submits its text, and the up and down arrows step through the
	 * history.
	 */
	Text txtCommand;
	private Text txtPrompt;
	/**
	 * Last prompt shown. commandCompleted compares against it to detect a change, and it is never
	 * null after part creation because a null prompt becomes "".
	 */
	private String prompt;
	/**
	 * True while the shell's applet plugin is a CardManagerPlugin; it decides whether the four
	 * package and applet actions are enabled.
	 */
	private boolean cmActive;
	/**
	 * Launch configuration the actions were built from, or null when none; setCurrentConfig uses
	 * equals against it to skip repeated work.
	 */
	private ILaunchConfiguration curConfig;
	/**
	 * Semicolon-joined OS paths of the configuration's script folders. handleEvent hands it to
	 * JCShell on event kind 7, and it may be null.
	 */
	private String curScriptPath;
	private ColorManager cman;
	private RGB bg, fg_default, fg_command, fg_error, fg_info;
	/**
	 * Mirrors the shell's trace mode. toggleTrace and trace events update it, and its value is
	 * written to preferences when the view is disposed.
	 */
	private boolean traceState;
	private IAction traceToggleAction;
	private IAction manageJavacardEprom;
	private UploadPackagesAction uplPkgsAction;
	private DeletePackagesAction delPkgsAction;
	private InstallAppletsAction insAppsAction;
	private DeleteAppletsAction delAppsAction;
	private AuthCardManAction authAction;
	/**
	 * When false, manageJavacardEprom is never created, so every use of that action is guarded by
	 * this flag.
	 */
	private boolean withFabkeyEdit = false;
	
	private IPreferenceStore jfaceStore;
	private IPropertyChangeListener jfaceStoreListener;
	
	/**
	 * Styles accepted by append. DEFAULT keeps the widget foreground, and the other three each map
	 * to one of the fg_ colours.
	 */
	protected static final int DEFAULT = 0;
	protected static final int COMMAND = 1;
	protected static final int ERROR = 2;
	protected static final int INFO = 3;
	
	/**
	 * Preference key that keeps the trace mode between openings of the view.
	 */
	private static final String TRACE_PREF = "com.ibm.bluez.jcop.eclipse.views.shell.trace";
	
	/**
	 * Builds the widgets and actions, then primes the shell. JCShell.initialize must run before
	 * the prompt is read, and the shell listener is set before the mode and register commands, so
	 * their events reach handleEvent.
	 */
	public void __createPartControl(Composite parent) {
		// Two columns: the output area spans both, and the prompt and command field share the
		// second row.
		parent.setLayout(UIUtil.gridLayout(2, 0, 0, 0, 0));
		
		cman = new ColorManager(parent);
		prep_colors();
		
		// Get jfacePreferenceStore...
		jfaceStore = JFacePreferences.getPreferenceStore();
		
		txtShell = new StyledText(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		txtShell.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH, 2, 1));
		txtShell.setBackground(cman.getColor(bg));
		txtShell.setForeground(cman.getColor(fg_default));
		txtShell.setEditable(false);
		
		// Add font listener...
		jfaceStoreListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				// Workbench and dialog fonts are handled directly by JFace. but we need to handle text fonts...
				String prop = event.getProperty();
				if (JFaceResources.TEXT_FONT.equals(prop)) {
					// The change can arrive on any thread, so the reload is posted to the display
					// thread, and the relayout lets the prompt width follow the new font.
					txtShell.getDisplay().asyncExec(new Runnable() {
						public void run() {
							loadFonts();
							txtPrompt.getParent().layout(true);
						}
					});
				}
			}
		};
		
		// Prime JCShell before use...
		try {
			// Shell output is wrapped as a PrintStream over ShellOutputStream so it lands in this
			// view. An IOException is only logged, and setup continues.
			JCShell.initialize(new PrintStream(new ShellOutputStream(this)), new String[0]);
		}
		catch (IOException e) {
			JCPlugin.log(e);
		}
		
		txtPrompt = new Text(parent, SWT.SINGLE);
		txtPrompt.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
		txtPrompt.setEditable(false);
		txtPrompt.setBackground(cman.getColor(bg));
		txtPrompt.setForeground(cman.getColor(fg_command));
		// A null prompt is replaced by "" so the Text and later comparisons never see null.
		prompt = JCShell.getPrompt();
		if (prompt == null) prompt = "";
		txtPrompt.setText(prompt);
		
		txtCommand = new Text(parent, SWT.SINGLE);
		txtCommand.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		txtCommand.setBackground(cman.getColor(bg));
		txtCommand.setForeground(cman.getColor(fg_command));
		
		// Runs after all three text widgets exist because it sets the font on each.
		loadFonts();
		
		// Actions
		
		traceToggleAction = new Action(null, Action.AS_CHECK_BOX) {
			public void run() {
				toggleTrace(isChecked());
			}
		};
		traceToggleAction.setToolTipText(JCPlugin.getString("views.shell.actions.trace"));
		UIUtil.setImageDescriptors(traceToggleAction, "lcl16", "apdutrace_mode.gif");
		
		// should Menu+BarItem be visible or not
		String var = SystemEnv.getEnvVar(JCPlugin.getString("simulconfig.njcop.fabkeyEnvVar"));
		if (var != null)
			withFabkeyEdit = Boolean.valueOf(var).booleanValue();
		
		// manage javacard fabkey eeprom
		if (withFabkeyEdit) {
			manageJavacardEprom = new Action(null, Action.AS_CHECK_BOX) {
				public void run() {
					manageEEprom();
				}
			};
			manageJavacardEprom.setToolTipText(JCPlugin.getString("views.shell.actions.manage_eeprom"));
			UIUtil.setImageDescriptors(manageJavacardEprom, "lcl16", "mg_eprom.ico");
			// Stays disabled until enableJcEepromMgDialog sees a remote connection after a command
			// completes.
			manageJavacardEprom.setEnabled(false);
		}
		IAction clearAction = new Action(null, Action.AS_PUSH_BUTTON) {
			public void run() {
				clearBuffer();
			}
		};
		clearAction.setToolTipText(JCPlugin.getString("views.shell.actions.clear"));
		UIUtil.setImageDescriptors(clearAction, "lcl16", "clear_co.gif");
		
		uplPkgsAction = new UploadPackagesAction(this);
		uplPkgsAction.setToolTipText(JCPlugin.getString("views.shell.actions.uplPackage"));
		UIUtil.setImageDescriptors(uplPkgsAction, "lcl16", "pkgupload_co.gif");
		// The four card-manager actions start disabled; PostCommandRunner enables them once the
		// applet plugin becomes a CardManagerPlugin.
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
		
		authAction = new AuthCardManAction(this);
		authAction.setToolTipText(JCPlugin.getString("views.shell.actions.auth"));
		UIUtil.setImageDescriptors(authAction, "lcl16", "auth_co.gif");
		
		// Toolbar groups, in order: connect, authenticate, package and applet actions, trace
		// toggle, clear, then the optional EEPROM action.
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
		if (withFabkeyEdit) // manage javacard fabkey eeprom
			barman.add(manageJavacardEprom);
		
		// Setup listener to receive events from JCShell core ...
		JCShell.setShellListener(this);
		
		// Force session shell internal default settings...
		
		// setup trace mode on startup
		JCShell.lineInput("/mode trace=" + (getTraceSetting() ? "on" : "off"));
		// set echo mode
		JCShell.lineInput("/mode echo=on");
		
		// Registers EclipseShellPlugin by its class name under the name eclipse before any
		// preference scripts run.
		JCShell.lineInput("/register eclipse 00000000 " + EclipseShellPlugin.class.getName());
		
		// Now execute preferenced scripts...
		executePreferencedScripts();
		
		jfaceStore.addPropertyChangeListener(jfaceStoreListener);
		
		// Add key listener to the command area. If return is pressed, then fire off a job to evaluate it.
		final CommandHistory history = new CommandHistory(HIST_FILE);
		// On disposal the history is saved, and the current trace mode is stored so the next
		// opening starts the same way.
		parent.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				history.save();
				setTraceSetting(traceState);
			}
		});
		
		txtCommand.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// A blank line records a null entry and sends nothing. A line starting with '!' is
				// resolved by history.bang; if that returns null, an error is printed and cmd
				// becomes null, so no job is scheduled. The check uses the untrimmed text, so a
				// leading space stops bang handling.
				if (e.keyCode == SWT.CR || e.keyCode == SWT.KEYPAD_CR) {
					String cmd = txtCommand.getText();
					if ("".equals(cmd.trim())) {
						history.exec(null);
						txtCommand.setText("");
					}
					else {
						if (cmd.charAt(0) == '!') {
							String c2 = history.bang(cmd.substring(1));
							if (c2 == null) {
								append(UIUtil.msg("views.shell.eventNotFound", cmd) + "\n", ERROR);
							}
							cmd = c2;
						}
						history.exec(cmd);
						txtCommand.setText("");
						if (cmd != null)
							new ShellCommandJob(cmd, ShellView.this).schedule();
					}
					// Consumes the key so the Text does not handle Enter itself.
					e.doit = false;
				}
				else if (e.keyCode == SWT.ARROW_UP) {
					// A null result from history.up means there is nothing to show, and the field
					// is left as is; otherwise the caret is put after the recalled text.
					String cmd = history.up(txtCommand.getText());
					if (cmd != null) {
						txtCommand.setText(cmd);
						txtCommand.setSelection(cmd.length());
					}
					e.doit = false;
				}
				else if (e.keyCode == SWT.ARROW_DOWN) {
					String cmd = history.down(txtCommand.getText());
					if (cmd != null) {
						txtCommand.setText(cmd);
						txtCommand.setSelection(cmd.length());
					}
					e.doit = false;
				}
			}
		});
		
		// The prompt is read-only, so clicking it moves focus to the command field with the caret
		// at the start.
		txtPrompt.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				txtCommand.setFocus();
				txtCommand.setSelection(0);
			}
		});
		
		// Modifier combinations other than Shift are left alone so shortcuts still work in the
		// output area, and control characters are dropped.
		txtShell.addKeyListener(new KeyAdapter() {
			// Typing into the output area redirects the input to the command line.
			public void keyPressed(KeyEvent e) {
				// Ignore modifiers
				if ((e.stateMask & ~SWT.SHIFT) != 0)
					return;
				// Ignore control characters
				if (Character.isISOControl(e.character))
					return;
				txtCommand.setFocus();
				txtCommand.insert(new String(new char[] { e.character }));
			}
		});
		
		// Get notified of when a launch configuration is selected :-
		getSite().getPage().addSelectionListener(this);
		// Get notified of when a launch is removed :-
		DebugPlugin.getDefault().getLaunchManager().addLaunchListener(this);
	}
	
	/**
	 * Runs only when the define-path flag is set. It reads a count, then keys formed by appending
	 * the index to a base key, such as base+"0" and base+"1", and runs each script in index order.
	 * A count of zero or less runs nothing.
	 */
	private void executePreferencedScripts() {
		IPreferenceStore store = JCPlugin.getDefault().getPreferenceStore();
		boolean optList = store.getBoolean(JCPlugin.getString("preferences.shell.define.path"));
		
		if (optList) {
			int count = store.getInt(JCPlugin.getString("preferences.shell.script.count"));
			
			for (int i = 0; i < count; i++) {
				String s = store.getString(JCPlugin.getString("preferences.shell.script.pos") + i);
				handleScriptFile(s);
			}
		}
	}
	
	private void handleScriptFile(String filename) {
		// The line sent is the name with a leading slash inside double quotes; for example
		// init.jcsh becomes "/init.jcsh" with the quotes included.
		JCShell.lineInput("\"/" + filename + "\"");
	}
	
	// used to access the needed colors
	private void prep_colors() {
		// White background; the foregrounds are picked later by append according to the style.
		bg = ColorManager.WHITE;
		// all others for conditional usage
		fg_default = ColorManager.BLUE; // default output
		fg_command = ColorManager.BLACK; // prompt, command text input
		fg_error = ColorManager.RED; // errors
		fg_info = ColorManager.DARK_GREEN; // info
	}
	
	// used to load and set the font for the current view
	private void loadFonts() {
		// set all text fonts to the JFace text font
		txtShell.setFont(JFaceResources.getTextFont());
		txtPrompt.setFont(JFaceResources.getTextFont());
		txtCommand.setFont(JFaceResources.getTextFont());
	}
	
	// see interface ShellListener
	public void handleEvent(int kind, Object info) {
		switch (kind) {
			case 1: // exit
				quit();
				break;
			case 2: // trace, info == Boolean
				traceState = ((Boolean) info).booleanValue();
				traceToggleAction.setChecked(traceState);
				break;
			case 8: // dialog, info == Object[] quasi-array
				dialog((Object[]) info);
				break;
			case 7: // script path, info == String[] quasi-array
				((String[]) info)[0] = curScriptPath;
				break;
		}
	}
	
	/**
	 * Comparing first stops a duplicate command when traceState already holds the requested value,
	 * as after a trace event has set it.
	 */
	final void toggleTrace(boolean state) {
		if (traceState != state) {
			traceState = state;
			new ShellCommandJob("/mode trace=" + (state ? "on" : "off"), this, ShellCommandFamily.DEFAULT_FAMILY, false, true).schedule();
		}
	}
	
	/**
	 * Asks on the display thread and hides the view only if the user confirms.
	 */
	private void quit() {
		txtShell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				if (MessageDialog.openQuestion(txtShell.getShell(), getPartName(), UIUtil.msg("views.shell.closeQuestion", getPartName())))
					getSite().getPage().hideView(ShellView.this);
			}
		});
	}
	
	/**
	 * Builds a new FabkeyManager on each call. If initialize fails, a message box shows both file
	 * names and the exception, and no dialog opens.
	 */
	final void manageEEprom() {
		FabkeyManager fabManager = new FabkeyManager(JCPlugin.getFabkeyFileName(), JCPlugin.getAdressFileName(), null);
		
		try {
			fabManager.initialize();
		}
		catch (Exception e) {
			MessageBox box = new MessageBox(getSite().getShell());
			String fabFile = fabManager.getFabkeyFilename();
			String adrFile = fabManager.getAdressFilename();
			box.setMessage("Initialisation for \nFABKEY is: " + fabFile + "\nAdressFile is: " + adrFile + "\nfailed with: " + e.getClass().getName() + " >> " + e.getMessage());
			box.open();
			return;
		}
		
		ManageJavacardEEpromDialog mgDialog = new ManageJavacardEEpromDialog(getSite().getShell(), this, fabManager.getAdrList());
		mgDialog.open();
	}
	
	private void dialog(Object[] args) {
		final Shell parent = getSite().getShell();
		final JCDialog dialog = new JCDialog(parent, getPartName(), args);
		// syncExec blocks the calling thread until the dialog closes, so args[0] holds the answer
		// when handleEvent returns to JCShell.
		parent.getDisplay().syncExec(new Runnable() {
			public void run() {
				dialog.open();
			}
		});
	}
	
	/**
	 * Reads args as follows: 0 receives the result, 1 is the title, 2 is an optional message, 3 is
	 * the String[] of choices, 4 selects combo mode and 7 marks the choices as label/value pairs.
	 */
	private static class JCDialog extends Dialog {
		private Object[] args;
		private String windowTitle;
		private String[] labels;
		private String[] values;
		private Combo combo;
		String result;
		
		protected JCDialog(Shell parentShell, String windowTitle, Object[] args) {
			super(parentShell);
			this.windowTitle = windowTitle;
			this.args = args;
			String[] ls = (String[]) args[3];
			if (((Boolean) args[7]).booleanValue()) {
				// pairs. arrange in packs of 2.
				int n = (ls.length + 1) / 2;
				labels = new String[n];
				values = new String[n];
				for (int i = 0, j = 0; i < n; i++) {
					labels[i] = ls[j++];
					values[i] = j < ls.length ? ls[j++] : labels[i];
				}
			}
			else
				values = labels = ls;
		}
		
		protected void configureShell(Shell shell) {
			super.configureShell(shell);
			shell.setText(windowTitle);
		}
		
		protected Control createDialogArea(Composite parent) {
			Composite co = (Composite) super.createDialogArea(parent);
			
			Label title = new Label(co, SWT.NONE);
			title.setText((String) args[1]);
			title.setFont(JFaceResources.getHeaderFont());
			
			if (args[2] != null) {
				Label text = new Label(co, SWT.NONE);
				text.setText((String) args[2]);
			}
			
			// A combo appears only when there are choices and combo mode is on; its first entry is
			// preselected.
			if (labels.length != 0 && ((Boolean) args[4]).booleanValue()) {
				combo = new Combo(co, SWT.DROP_DOWN | SWT.READ_ONLY);
				for (int i = 0; i < labels.length; i++)
					combo.add(labels[i], i);
				combo.select(0);
			}
			
			return co;
		}
		
		protected void createButtonsForButtonBar(Composite parent) {
			// A single OK button appears when there are no choices or in combo mode. Otherwise
			// each label gets a button whose id is its index, so buttonPressed can index values
			// directly.
			if (labels.length == 0 || ((Boolean) args[4]).booleanValue())
				createButton(parent, 0, IDialogConstants.OK_LABEL, true);
			else for (int i = 0; i < labels.length; i++)
				createButton(parent, i, labels[i], false);
		}
		
		/**
		 * Combo mode returns the selected value, and button mode returns values[buttonId]. With no
		 * choices the result is null. Closing the window without a button never reaches this
		 * method, so result also stays null then.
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
		 * Dialog blocks on open by default, so result is final when it is copied into args[0].
		 */
		public int open() {
			int ret = super.open();
			args[0] = result;
			return ret;
		}
	}
	
	/**
	 * Runs after each shell command and checks for a changed prompt or card-manager state. The UI
	 * refresh is posted only when one of them changed, while the EEPROM action state is refreshed
	 * every time.
	 */
	public void commandCompleted() {
		// Determine whether or not the prompt or CM status has changed...
		String p = JCShell.getPrompt();
		boolean run = false;
		boolean pcr_prompt = false, pcr_cmactive = false;
		
		if (p != null && !p.equals(prompt)) {
			prompt = p;
			run = true;
			pcr_prompt = true;
		}
		
		// instanceof also yields false when no applet plugin is set.
		boolean c = JCShell.getAppletPlugin() instanceof CardManagerPlugin;
		if (c != cmActive) {
			cmActive = c;
			run = true;
			pcr_cmactive = true;
		}
		
		enableJcEepromMgDialog();
		
		if (run)
			txtShell.getDisplay().asyncExec(new PostCommandRunner(this, pcr_prompt, pcr_cmactive));
	}
	
	private void enableJcEepromMgDialog() {
		// manage javacard fabkey eeprom
		if (withFabkeyEdit)
			manageJavacardEprom.setEnabled(JCShell.isRemoteConnected());
	}
	
	/**
	 * The flags choose which widgets to refresh; the prompt text and cmActive are read from the
	 * view when the runner runs, not when it was created.
	 */
	private static class PostCommandRunner implements Runnable {
		private final ShellView sv;
		private final boolean prompt;
		private final boolean cmactive;
		
		public PostCommandRunner(ShellView sv, boolean prompt, boolean cmactive) {
			this.sv = sv;
			this.prompt = prompt;
			this.cmactive = cmactive;
		}
		
		public void run() {
			if (prompt) {
				sv.txtPrompt.setText(sv.prompt);
				sv.txtPrompt.getParent().layout(true);
			}
			if (cmactive) {
				sv.uplPkgsAction.setEnabled(sv.cmActive);
				sv.delPkgsAction.setEnabled(sv.cmActive);
				sv.insAppsAction.setEnabled(sv.cmActive);
				sv.delAppsAction.setEnabled(sv.cmActive);
			}
		}
	};
	
	/**
	 * idx is the length before appending, so the style range covers exactly the new text; for
	 * example, a 10-character buffer plus "err\n" gives the range from 10, 4 chars long. TEXT_END
	 * scrolls to the end. DEFAULT adds no range.
	 */
	protected void append(final String out, final int style) {
		txtShell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				int idx = txtShell.getCharCount();
				txtShell.append(out);
				txtShell.invokeAction(ST.TEXT_END);
				if (style != DEFAULT) {
					txtShell.setStyleRange(new StyleRange(idx, out.length(), cman.getColor(//
						(style == COMMAND) ? fg_command : (style == ERROR) ? fg_error : fg_info), null));
				}
			}
		});
	}
	
	public void setFocus() {
		txtCommand.setFocus();
	}
	
	/**
	 * Unregisters the three listeners added during part creation before the superclass disposes
	 * the part.
	 */
	public void dispose() {
		jfaceStore.removePropertyChangeListener(jfaceStoreListener);
		getSite().getPage().removeSelectionListener(this);
		DebugPlugin.getDefault().getLaunchManager().removeLaunchListener(this);
		super.dispose();
	}
	
	/**
	 * Posted to the display thread so it can be called from any thread.
	 */
	public void clearBuffer() {
		txtShell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				txtShell.setText("");
			}
		});
	}
	
	/**
	 * Sets the view's content description on the display thread; runInUI posts the object itself.
	 */
	private static class ContentDescriptionSetter implements Runnable {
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
	 * A config equal to the current one is ignored. Otherwise the four actions are reset and
	 * refilled from the upload node: children without a pkgspec or with an unresolved package are
	 * skipped, and each package's children are resolved as applets, with unresolved ones skipped.
	 * The auth action, script path and description then follow the config. A null config clears
	 * everything, but only if one was current.
	 */
	public void setCurrentConfig(ILaunchConfiguration config) {
		if (config != null) {
			if (config.equals(curConfig))
				return;
			curConfig = config;
			
			uplPkgsAction.reset();
			insAppsAction.reset();
			delPkgsAction.reset();
			delAppsAction.reset();
			
			ConfigurationNode uploadRoot = ConfigurationNode.create(config, "com.ibm.bluez.jcop.eclipse.lcc.upload");
			for (Iterator it = uploadRoot.getChildren().iterator(); it.hasNext(); ) {
				ConfigurationNode pn = (ConfigurationNode) it.next();
				String spec = pn.getValue("pkgspec");
				if (spec == null)
					continue;
				
				IUploadPackage pkg = UploadTab.getUploadPackage(spec);
				if (pkg == null)
					continue;
				
				uplPkgsAction.add(pkg);
				delPkgsAction.add(pkg);
				
				// One fresh Pointer per package is shared by the lookups for all of that package's
				// applets.
				Pointer context = new Pointer();
				for (Iterator it2 = pn.getChildren().iterator(); it2.hasNext(); ) {
					ConfigurationNode an = (ConfigurationNode) it2.next();
					
					IUploadApplet app = UploadTab.getUploadApplet(an, pkg, context);
					if (app == null)
						continue;
					
					insAppsAction.add(app);
					delAppsAction.add(app);
				}
			}
			
			authAction.setCardType(LauncherUtil.getTarget(config).getCardtype(), config.getName());
			
			ConfigurationNode folders = ConfigurationNode.create(config, "com.ibm.bluez.jcop.eclipse.lcc.shell2");
			folders = folders.getChild("scriptpath");
			if (folders != null) {
				IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
				List list = new ArrayList();
				folders.getAllValues(list);
				List paths = new ArrayList();
				// Folders that don't exist, or whose path throws, are skipped silently. Two
				// existing folders give a value like C:\ws\a;C:\ws\b.
				for (Iterator it = list.iterator(); it.hasNext(); ) {
					try {
						IFolder f = root.getFolder(new Path((String) it.next()));
						if (f.exists())
							paths.add(f.getLocation().toOSString());
					}
					catch (Exception e) {
					}
				}
				curScriptPath = Helpers.join(paths, ";");
			}
			else
				curScriptPath = null;
			
			new ContentDescriptionSetter(this, config.getName()).runInUI();
		}
		else {
			if (curConfig == null)
				return;
			curConfig = null;
			
			// No configuration is current any more: remove all of the actions that exist.
			uplPkgsAction.reset();
			insAppsAction.reset();
			delPkgsAction.reset();
			delAppsAction.reset();
			authAction.setCardType(null, null);
			
			curScriptPath = null;
			new ContentDescriptionSetter(this, "").runInUI();
		}
	}
	
	// See interface ISelectionListener
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		if (!(selection instanceof IStructuredSelection))
			return;
		ILaunchConfiguration config = null;
		Object[] objs = ((IStructuredSelection) selection).toArray();
		for (int i = 0; i < objs.length; i++) {
			if (objs[i] instanceof IProcess) {
				ILaunch launch = ((IProcess) objs[i]).getLaunch();
				if (launch != null) {
					config = launch.getLaunchConfiguration();
					if (config != null)
						break;
				}
			}
			else if (objs[i] instanceof IDebugTarget) {
				ILaunch launch = ((IDebugTarget) objs[i]).getLaunch();
				if (launch != null) {
					config = launch.getLaunchConfiguration();
					if (config != null)
						break;
				}
			}
		}
		if (config != null && JavaCardLaunchConfigurationDelegate.isJavaCardType(config))
			setCurrentConfig(config);
	}
	
	// See interface ILaunchListener
	public void launchAdded(ILaunch launch) {
	}
	
	public void launchChanged(ILaunch launch) {
	}
	
	/**
	 * Clears the state only when the removed launch belongs to the current configuration.
	 */
	public void launchRemoved(ILaunch launch) {
		if (curConfig != null && curConfig.equals(launch.getLaunchConfiguration()))
			setCurrentConfig(null);
	}
	
	// Helpers for overloaded names...
	
	protected static String getCaption(IUploadPackage pkg) {
		if (pkg.isSourcePackage()) return pkg.getJCOPPackage().getElementName();
		else return pkg.getPkgAID().getString();
	}
	
	protected static String getCaption(IUploadApplet app) {
		if (app.isSourceApplet()) return app.getJCOPApplet().getElementName();
		else return app.getAppAID().getString();
	}
	
	private boolean getTraceSetting() {
		JCPlugin plugin = JCPlugin.getDefault();
		return plugin.getPluginPreferences().getBoolean(TRACE_PREF);
	}
	
	/**
	 * Saves the preferences at once so the value survives even if the workbench does not save them
	 * later.
	 */
	private void setTraceSetting(boolean trace) {
		JCPlugin plugin = JCPlugin.getDefault();
		plugin.getPluginPreferences().setValue(TRACE_PREF, trace);
		plugin.savePluginPreferences();
	}
	
	/**
	 * Class loader for JCShell that resolves shell plugin classes contributed
	 * through the shellplugins extension point from their declaring bundles.
	 */
	private static class ShellPluginLoader extends ClassLoader {
		private static final String EXPOINT_SHELLPLUGINS = "com.ibm.bluez.jcop.eclipse.shellplugins";
		private static final String ELEMENT_SHELLPLUGIN = "shellplugin";
		private final Map plugins;
		public ShellPluginLoader() throws ClassNotFoundException {
			super(jcShellClass().getClassLoader());
			plugins = new HashMap();
			IConfigurationElement[] els = Platform.getExtensionRegistry().getConfigurationElementsFor(EXPOINT_SHELLPLUGINS);
			for (int i = 0; i < els.length; i++) {
				IConfigurationElement el = els[i];
				String cls;
				// Only shellplugin elements with a class attribute are kept; if a class name
				// appears twice, the later element replaces the earlier one.
				if (ELEMENT_SHELLPLUGIN.equals(el.getName()) && (cls = el.getAttribute("class")) != null)
					plugins.put(cls, els[i]);
			}
		}
		private static Class cachedJCShellClass;
		/**
		 * Resolves JCShell once and caches the Class; a lookup failure is rethrown as
		 * NoClassDefFoundError.
		 */
		private static Class jcShellClass() {
			Class c;
			if ((c = cachedJCShellClass) == null) {
				try {
					c = Class.forName("com.ibm.jc.tools.JCShell");
				}
				catch (ClassNotFoundException e) {
					throw new NoClassDefFoundError(e.getMessage());
				}
				cachedJCShellClass = c;
			}
			return c;
		}
		protected Class findClass(String name) throws ClassNotFoundException {
			IConfigurationElement el;
			if ((el = (IConfigurationElement) plugins.get(name)) != null)
				return Platform.getBundle(el.getDeclaringExtension().getNamespace()).loadClass(name);
			throw new ClassNotFoundException(name);
		}
	}
	static {
		// Runs once when ShellView loads, before any instance exists. Failure is rethrown as
		// NoClassDefFoundError, so the class does not load.
		try {
			JCShell.setClassLoader(new ShellPluginLoader());
		}
		catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	/**
	 * Trace mode as last set by toggleTrace or a trace event from the shell.
	 */
	public boolean isTraceState() {
		return traceState;
	}
}
