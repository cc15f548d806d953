/*
 * Drop-down that switches the shell view to another terminal. The menu lists one entry per current
 * launch whose configuration isJavaCardType accepts, then one entry per reader from ReaderManager.
 * A separator appears only when both groups are non-empty, and with neither group the menu shows a
 * single disabled placeholder. Choosing an entry schedules a shell /terminal command with that
 * entry's terminal spec and records its launch configuration as the view's current config.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.launcher.JavaCardLaunchConfigurationDelegate;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ReaderManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DisabledAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownMenuAction;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Menu;

public class ConnectAction extends DynamicDropDownMenuAction {
    private final ILaunchManager lman;
    private final ShellView sv;
    
    public ConnectAction(ShellView sv) {
	this.sv = sv;
	lman = DebugPlugin.getDefault().getLaunchManager();
    }

    protected void populate(Menu menu) {
	ILaunch[] launches = lman.getLaunches();
	IReader[] readers = ReaderManager.getReaders();
	boolean found = false;

	for (int i = 0; i < launches.length; i++) {
	    ILaunchConfiguration config = launches[i].getLaunchConfiguration();
	    // Launches without a configuration are skipped.
	    if (config != null && JavaCardLaunchConfigurationDelegate.isJavaCardType(config)) {
		UIUtil.addActionToMenu(menu, new TerminalConnectAction(sv, launches[i]));
		found=true;
	    }
	}

	int m = readers.length;

	if (found && m > 0) {
	    UIUtil.addSeparatorToMenu(menu);
	}

	for (int i = 0; i < m; i++) {
	    UIUtil.addActionToMenu(menu, new TerminalConnectAction(sv, readers[i]));
	}

	if (!found && m == 0) {
	    UIUtil.addActionToMenu(menu,DisabledAction.newEmptyAction());
	}
    }

    private static class TerminalConnectAction extends Action {
	private final ILaunchConfiguration config;
	private final String terminal;
	private final ShellView sv;

	public TerminalConnectAction(ShellView sv, ILaunch launch) {
	    this.sv = sv;
	    this.config = launch.getLaunchConfiguration();
	    // The terminal spec comes from an attribute stored on the launch.
	    this.terminal = launch.getAttribute("com.ibm.bluez.jcop.eclipse.launch.terminal"); //$NON-NLS-1$
	    setText(config.getName());
	}

	public TerminalConnectAction(ShellView sv, IReader reader) {
	    this.sv = sv;
	    // Reader entries carry no configuration, so choosing one sets the view's current config to
	    // null.
	    this.config = null;
	    this.terminal = JavaCardLaunchConfigurationDelegate.toShellSpec(reader);
	    setText(reader.getName());
	}


	public void run() {
	    // The spec is enclosed in double quotes within the /terminal command, and the config is
	    // recorded right after the job is scheduled.
	    new ShellCommandJob("/terminal \"" + terminal + '"', sv).schedule(); //$NON-NLS-1$
	    sv.setCurrentConfig(config);
	}
    }
}
