/*
 * A launch configuration tab that chooses how packages reach the card: automatic upload preceded
 * by optional shell commands, or dumping to a workspace file, plus shell commands run afterwards
 * in either case. createControl builds the widgets and wires every change to validate().
 * setDefaults, initializeFrom and performApply move the settings between the widgets and a
 * ConfigurationNode tree stored under one fixed key in the launch configuration. select() keeps
 * the two option areas in step with the radio buttons, and validate() reports an error only when
 * dump mode holds an invalid file path.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.launcher;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.ui.CascadingEnabler;
import com.ibm.bluez.jcop.eclipse.internal.ui.ImageManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SaveAsDialog;

/*
 * This is mostly for display. 
 * No validity checks are done apart from checking whether the target file specification is a valid path expression.
 * 
 */
public class ShellInitTab extends AbstractLaunchConfigurationTab {
	Button optAuto;
	private Button optDump;
	private Label lblWarning, lblOverwrite;
	Text txtFile;
	private Text txtCmdsBefore, txtCmdsAfter;
	private Composite coAuto, coDump;
	
	/**
	 * Created in createControl, so before then it is null and getImage() returns null.
	 */
	private ImageManager iman;

	public void createControl(Composite parent) {
		iman=new ImageManager(parent);
		Composite co=new Composite(parent, SWT.NONE);
		co.setLayout(UIUtil.gridLayout(1));

		Group grpUpload=new Group(co, SWT.NONE);
		grpUpload.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		grpUpload.setText(JCPlugin.getString("launcher.tabs.shell.pkgUpload"));
		grpUpload.setLayout(UIUtil.gridLayout(2));
		
		// Auto upload
		optAuto=new Button(grpUpload, SWT.RADIO);
		optAuto.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 1));
		optAuto.setText(JCPlugin.getString("launcher.tabs.shell.autoUpload"));
		UIUtil.createHorizontalSpacer(grpUpload);
		// coAuto and coDump are switched as whole areas by select(), which enables the area of the
		// chosen radio option and disables the other.
		coAuto=new CascadingEnabler(grpUpload, SWT.NONE);
		coAuto.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		coAuto.setLayout(UIUtil.gridLayout(1,0,0));
		// auto: describe pre shell commands
		UIUtil.label(coAuto, "launcher.tabs.shell.cmds.before");
		txtCmdsBefore=new Text(coAuto, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL);
		txtCmdsBefore.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 1,1,-1,60));
		txtCmdsBefore.setFont(JFaceResources.getTextFont());
		
		// Dump to file
		optDump=new Button(grpUpload, SWT.RADIO);
		optDump.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL,2,1));
		optDump.setText(JCPlugin.getString("launcher.tabs.shell.dump"));
		UIUtil.createHorizontalSpacer(grpUpload);
		coDump=new CascadingEnabler(grpUpload, SWT.NONE);
		coDump.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		coDump.setLayout(UIUtil.gridLayout(3,0,0));
		txtFile=new Text(coDump, SWT.BORDER);
		txtFile.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 2,1));
		Button cmdBrowse=new Button(coDump, SWT.PUSH);
		cmdBrowse.setText(JCPlugin.getString("common.Browse"));
		lblWarning=new Label(coDump, SWT.NONE);
		// The warning icon and overwrite text sit under the file field and are visible only in
		// dump mode, as set by select().
		lblWarning.setImage(iman.getImage(JCPlugin.getImage("icons/ovr16/warning.gif")));
		lblOverwrite=new Label(coDump, SWT.NONE);
		lblOverwrite.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL,2,1));
		lblOverwrite.setText(JCPlugin.getString("launcher.tabs.shell.overwrite"));
		
		// post shell commands
		Group grpCommands=new Group(co, SWT.NONE);
		grpCommands.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		grpCommands.setText(JCPlugin.getString("launcher.tabs.shell.shellCommands"));
		grpCommands.setLayout(UIUtil.gridLayout(1));
		UIUtil.label(grpCommands, "launcher.tabs.shell.cmds.after");
		txtCmdsAfter=new Text(grpCommands, SWT.BORDER|SWT.MULTI|SWT.V_SCROLL|SWT.H_SCROLL);
		txtCmdsAfter.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 1,1,-1,80));
		txtCmdsAfter.setFont(JFaceResources.getTextFont());
		
	
		// listeners
		SelectionListener slistener=new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The radio buttons have already changed their own state on a click, so select()
				// is told not to set them again; both buttons share this listener because a click
				// changes both.
				select(optAuto.getSelection(),false);
				validate();
			}
		};
		optAuto.addSelectionListener(slistener);
		optDump.addSelectionListener(slistener);
		
		Listener vlistener=new Listener() {
			public void handleEvent(Event event) {
				validate();
			}
		};
		txtCmdsBefore.addListener(SWT.Modify, vlistener);  
		txtFile.addListener(SWT.Modify, vlistener);
		txtCmdsAfter.addListener(SWT.Modify, vlistener);

		// Browse for file
		cmdBrowse.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent ev) {
				SaveAsDialog sad=new SaveAsDialog(getShell()) {
					protected Control createContents(Composite parent) {
						Control co=super.createContents(parent);
						setMessage(JCPlugin.getString("launcher.tabs.shell.chooseLocation"));
						return co;
					}
				};
				// Presets the save dialog with the typed path as a workspace file; if the text
				// cannot be turned into a file handle, the exception is dropped and the dialog
				// opens without a preset.
				try {
					sad.setOriginalFile(ResourcesPlugin
							.getWorkspace()
							.getRoot()
							.getFile(new Path(txtFile.getText())));
				} catch(Exception ex) {
					//swallow
				}
				if(sad.open()==SaveAsDialog.OK) {
					// Setting the text raises a Modify event, so validate() rechecks the chosen
					// path.
					txtFile.setText(sad.getResult().toString());
				}
			}});
	
		initOnce();
			
		setControl(co);
	}
	
	private void initOnce() {
		// empty
	}
	
	// -- UI validation and display
	final void select(boolean autoUpload, boolean change) {
		// change is true when the state comes from a stored configuration, where the radio buttons
		// must be set in code, and false after a user click.
		if(change) {
			optAuto.setSelection(autoUpload);
			optDump.setSelection(!autoUpload);
		}
		coAuto.setEnabled(autoUpload);

		coDump.setEnabled(!autoUpload);
		lblWarning.setVisible(!autoUpload);
		lblOverwrite.setVisible(!autoUpload);
	}
	


	// -- LaunchConfigurationTab
	public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
		// Defaults are auto upload with empty before and after command lists; no dumpfile value is
		// written.
		ConfigurationNode root=new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.shell");
		root.setValue("autoupload",Boolean.toString(true));
		ConfigurationNode cbn=root.newChild("cmdsbefore");
		cbn.setAllValues(Collections.EMPTY_LIST);
		ConfigurationNode can=root.newChild("cmdsafter");
		can.setAllValues(Collections.EMPTY_LIST);
		root.dump(configuration);
	}

	public void initializeFrom(ILaunchConfiguration configuration) {
		ConfigurationNode root=ConfigurationNode.create(configuration, "com.ibm.bluez.jcop.eclipse.lcc.shell");
		// Upload location
		String s=root.getValue("autoupload");
		// A missing autoupload value counts as auto upload; any stored value other than "true",
		// ignoring case, selects dump mode.
		if(s==null||Boolean.valueOf(s)) {
			// Auto upload
			select(true,true);
			// Only the active mode's data is shown: the file field is cleared here and the command
			// field in the other branch, so applying afterwards keeps only the settings of the
			// selected mode.
			txtFile.setText("");
			ConfigurationNode cbn=root.getChild("cmdsbefore");
			List list=new ArrayList();
			if(cbn!=null)
				cbn.getAllValues(list);
			// Stored commands are one value per line and are joined with newlines for the
			// multi-line text; performApply splits them back on the newline character.
			txtCmdsBefore.setText(Helpers.join(list,"\n"));
		} else {
			// Dump image to file
			select(false,true);
			txtCmdsBefore.setText("");
			s=root.getValue("dumpfile");
			txtFile.setText(s==null?"":s);
		}
		
		// shell commands 
		ConfigurationNode can=root.getChild("cmdsafter");
		List list=new ArrayList();
		if(can!=null)
			can.getAllValues(list);
		txtCmdsAfter.setText(Helpers.join(list,"\n"));
		
		validate();
	}

	public void performApply(ILaunchConfigurationWorkingCopy configuration) {
		// The node written here holds cmdsbefore only in auto mode, dumpfile only in dump mode,
		// and cmdsafter in both; each line of a command text becomes one stored value.
		ConfigurationNode root=new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.shell");

		if(optAuto.getSelection()) {
			root.setValue("autoupload", Boolean.toString(true));
			// split the pre-upload commands into lines
			
			List cmdsBefore=new ArrayList();
			Helpers.split(txtCmdsBefore.getText(), '\n', cmdsBefore);
			ConfigurationNode cbn=root.newChild("cmdsbefore");
			cbn.setAllValues(cmdsBefore);
		} else {
			root.setValue("autoupload", Boolean.toString(false));
			root.setValue("dumpfile",txtFile.getText());
		}


		List cmdsAfter=new ArrayList();
		Helpers.split(txtCmdsAfter.getText(), '\n',cmdsAfter);
		ConfigurationNode can=root.newChild("cmdsafter");
		can.setAllValues(cmdsAfter);
		root.dump(configuration);
	}

	public String getName() {
		return JCPlugin.getString("launcher.tabs.shell.name");
	}
	
	final void validate() {
		if(optDump.getSelection()) {
			// Only the syntax of the text as a workspace file path is checked, and the message of
			// a failed status becomes the tab's error.
			IStatus status=ResourcesPlugin.getWorkspace().validatePath(txtFile.getText(),IResource.FILE);
			if(status.isOK()) {
				setErrorMessage(null);
			} else {
				setErrorMessage(status.getMessage());
			}
		} else {
			setErrorMessage(null);
		}
		// Asks the launch dialog to refresh, so its error display and buttons reflect the new
		// state.
		updateLaunchConfigurationDialog();
	}

	public Image getImage() {
		if(iman!=null) {
			return iman.getImage(JCPlugin.getImage("icons/obj16/shell_init.gif"));
		}
		return null;
	}
}
