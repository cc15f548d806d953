/*
 * Adds a "clear" command to the command-line shell, which empties the shell view's buffer, and
 * expands special variable names through the platform's string variable manager. A command is
 * picked by its index in the command table, and execute uses that same index to find both the
 * command and its usage text.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.JCShellPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

public class EclipseShellPlugin extends JCShellPlugin {

	/** Need to store variable manager */
	IStringVariableManager varman = VariablesPlugin.getDefault()
			.getStringVariableManager();

	private static final String[] cmds = new String[]{
		"clear",	// 0
	};
	
	/**
	 * Holds two entries per command, name then description, so command n uses entries 2n and 2n+1;
	 * for "clear" (n = 0) they are 0 and 1.
	 */
	private static final String[] usage = new String[]{
		"clear", "Clear the screen",						// 0
	};
	
	
	public String[] getCommands() {
		return cmds;
	}

	public String getCommand(int cmdNo) {
		if (cmdNo >= 0 && cmdNo < cmds.length) {
			return cmds[cmdNo];
		}
		// An index outside the command table returns this marker instead of a command name.
		return "CMD_NOT_SUPPORTED";
	}

	public void execute(int mode, String cmd, int cmdNo, String[] argv) {

		// check (console) mode
		if (mode == 2) {
			// Mode 2 prints only the usage line and mode 3 adds the description; mode 1 is
			// rejected, and any other mode runs the command.
			JCShell.println("usage: " + usage[cmdNo * 2]);
			return;
		}
		if (mode == 3) {
			JCShell.println("usage: " + usage[cmdNo * 2]);
			JCShell.println("       " + usage[cmdNo * 2 + 1]);
			return;
		}		
		if (mode == 1) {
			JCShellPlugin.throwModeNotSupported(mode);
			return;
		}
		switch (cmdNo) {
			case 0: // clear
				// find and clear the shell view
				ShellView sv = (ShellView) UIUtil.findView("com.ibm.bluez.jcop.eclipse.views.shell", false);
				// If the view cannot be found, nothing is cleared.
				if (sv != null)
					sv.clearBuffer();
				break;
		}

	}
	
	
	/**
	 * Expands the given variable name, e.g. "file_loc"
	 */
	public String getSpecialVariable(String name) {
		
		try {
			// For the name file_loc the string "${file_loc}" is substituted; a failed substitution
			// returns null.
			return varman.performStringSubstitution(
					new StringBuffer("${").append(name).append("}").toString());
		} catch (CoreException e) {
			return null;
		}
	}
}
