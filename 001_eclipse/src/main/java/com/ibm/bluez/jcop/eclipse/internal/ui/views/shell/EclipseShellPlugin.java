/*
 * Adds one shell command, clear, which empties the buffer of the open shell view, and resolves
 * special variables through Eclipse string variable substitution.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.jc.tools.JCShell;
import com.ibm.jc.tools.JCShellPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.variables.IStringVariableManager;
import org.eclipse.core.variables.VariablesPlugin;

public class EclipseShellPlugin extends JCShellPlugin {
    IStringVariableManager varman =
        VariablesPlugin.getDefault().getStringVariableManager();
    
    private static final String[] cmds = {
        "clear",
    };

    /**
     * Holds pairs of name and description, indexed by cmdNo*2 and cmdNo*2+1. For example, cmdNo 0
     * yields "clear" and "Clear the screen".
     */
    private static final String[] usage = {
        "clear",   "Clear the screen",
    };

    public String[] getCommands  () {
        return cmds;
    }

    /**
     * Mode 1 is refused, mode 2 prints the short usage, and mode 3 also prints the description.
     * Any other mode runs the command selected by cmdNo.
     */
    public void     execute      (int mode, String cmd, int cmdNo, String[] argv) {
        if (mode == 1) {
            throwModeNotSupported(mode);
            return;
        }
        else if (mode == 2) {
            JCShell.println("usage: " + usage[cmdNo*2]);
            return;
        }
        else if (mode == 3) {
            JCShell.println("usage: " + usage[cmdNo*2]);
            JCShell.println("       " + usage[cmdNo*2+1]);
            return;
        }
    
        switch (cmdNo) {
          case 0: {
              ShellView sv = (ShellView)
                  UIUtil.findView("com.ibm.bluez.jcop.eclipse.views.shell", false);
              // When no shell view is found, the command does nothing.
              if (sv != null) {
                  sv.clearBuffer();
              }
          }
        }
    }

    /**
     * Wraps name as ${name} before substitution, so "workspace_loc" is passed as
     * "${workspace_loc}". Returns null whenever substitution throws CoreException.
     */
    public String   getSpecialVariable(String name) {
        try {
            return varman.
                performStringSubstitution("${"+name+"}");
        }
        catch (CoreException ex) {return null;}
    }
}
