// Stand-in for the outside card library's com.ibm.jc.tools.JCShellPlugin (stubs/, not the
// real library): a set of extra commands for JCShell. Plug-ins are registered with
// "/register <name> <aid> <class>" (public no-arg constructor) or are the active applet
// plug-in (the card manager after "/card").
package com.ibm.jc.tools;

public abstract class JCShellPlugin {
	/** execute modes: run the command, check it only, print short usage, print long help. */
	public static final int MODE_EXECUTE = 0, MODE_CHECK = 1, MODE_USAGE = 2, MODE_HELP = 3;

	public JCShellPlugin() {
	}

	/** Names of the commands this plug-in handles; the index is the cmdNo given to execute. */
	public abstract String[] getCommands();

	/** Runs (mode 0) or describes (modes 2, 3) command cmdNo; argv holds the arguments. */
	public abstract void execute(int mode, String cmd, int cmdNo, String[] argv);

	/** Value of a ${name} variable this plug-in knows, or null. */
	public String getSpecialVariable(String name) {
		return null;
	}

	public String getCommand(int cmdNo) {
		String[] c = getCommands();
		return cmdNo >= 0 && cmdNo < c.length ? c[cmdNo] : null;
	}

	/** Thrown by plug-ins for an execute mode they do not handle. */
	public static void throwModeNotSupported(int mode) {
		throw new UnsupportedOperationException("mode " + mode + " is not supported by this command");
	}
}
