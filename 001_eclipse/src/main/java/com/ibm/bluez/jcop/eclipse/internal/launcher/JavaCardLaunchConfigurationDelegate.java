/*
 * Launches a Java Card target from an Eclipse launch configuration, either a simulation or a
 * hardware reader, and prepares the JCOP shell for it. `launch` selects the target, then turns the
 * card type settings and the configured packages and applets into either a list of shell commands
 * or, when auto-upload is off, a map of variables written to a workspace file. The collected
 * commands then run as shell jobs that share one progress group against the shell view.
 * `attachDebugger` and its helpers connect a JDWP socket debugger to a simulation in debug mode.
 * `ReaderProcess` gives a reader launch an `IProcess`, because a reader starts no process of its
 * own.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.IUploadApplet;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.IUploadPackage;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.UploadTab;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.ShellCommandFamily;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.ShellCommandJob;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.shell.ShellView;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;
import com.ibm.bluez.jcop.eclipse.internal.util.Pointer;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;
import com.ibm.bluez.jcop.eclipse.launcher.ISimulation;
import com.ibm.bluez.jcop.eclipse.launcher.ITerminal;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.IllegalConnectorArgumentsException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdi.Bootstrap;
import org.eclipse.jdt.debug.core.JDIDebugModel;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.SocketUtil;

public class JavaCardLaunchConfigurationDelegate
	implements
		org.eclipse.debug.core.model.ILaunchConfigurationDelegate
{
	/**
	 * Key of the launch attribute that holds the terminal spec built by `toShellSpec`, in the form
	 * "term" or "term|options".
	 */
	public static final String ATTR_TERMINAL = "com.ibm.bluez.jcop.eclipse.launch.terminal";

	/**
	 * A simulation target wins over a reader when both are set, and having neither throws. The
	 * order of the steps here fixes the order in which the shell runs its commands: the "before"
	 * commands, /term, the card type setup, the deletes, the uploads and installs, card-info, then
	 * the "after" commands.
	 */
	public void launch (ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor) throws CoreException {

		boolean debug = ILaunchManager.DEBUG_MODE.equals(mode);

		// Each root reads one group of settings, distinguished by its key prefix, from the same
		// launch configuration.
		ConfigurationNode targetRoot = ConfigurationNode.create(configuration, "com.ibm.bluez.jcop.eclipse.lcc.target");
		ConfigurationNode shellInitRoot = ConfigurationNode.create(configuration, "com.ibm.bluez.jcop.eclipse.lcc.shell");
		ConfigurationNode shellSettingsRoot = ConfigurationNode.create(configuration, "com.ibm.bluez.jcop.eclipse.lcc.shell2");
		ConfigurationNode uploadRoot = ConfigurationNode.create(configuration, "com.ibm.bluez.jcop.eclipse.lcc.upload");

		IProcess p;
		String terminal;
		CardType ctype;
		ISimulation simul;
		IReader reader;

		// find a ISimulation or an IReader
		if ((simul = getSimulation(targetRoot)) != null) {
			// The simulation starts its own process here, and in debug mode the debugger attaches
			// to that process right after.
			p = simul.launch(launch, ILaunchManager.DEBUG_MODE.equals(mode), monitor);
			terminal = toShellSpec(simul);
			ctype = simul.getCardType();
			if (ILaunchManager.DEBUG_MODE.equals(mode))
				attachDebugger(p, launch);
		}
		else if ((reader = getReader(targetRoot)) != null) {
			terminal = toShellSpec(reader);
			// A reader has no card type of its own, so the type comes from the target settings,
			// using the default `CardTypeManager`.
			ctype = LauncherUtil.getCardType(targetRoot, CardTypeManager.getDefault());
			// The `ReaderProcess` constructor registers itself with the launch and fires a CREATE
			// event.
			p = new ReaderProcess(launch);
		}
		else
			throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.invalidTarget"), null);

		// store shell terminal specification as an attribute of the ILaunch
		launch.setAttribute(ATTR_TERMINAL, terminal);

		// Dump mode is on when "autoupload" is false, and "autoupload" defaults to true. In dump
		// mode the settings go into `shellVars` for the dump file instead of becoming shell
		// commands.
		boolean dump = !shellInitRoot.getValue("autoupload", true);

		Map shellVars = new HashMap();
		List shellCmds = new LinkedList();

		// prepare shell commands to be executed BEFORE the card type
		// commands (if they exist)
		if (!dump) {
			// The "before" commands are skipped in dump mode, but the "after" commands further
			// down are added in both modes.
			ConfigurationNode cbn = shellInitRoot.getChild("cmdsbefore");
			if (cbn != null) {
				List l = new ArrayList();
				cbn.getAllValues(l);
				addShellCommands(l, shellCmds);
			}
		}

		// initialize output for a dumpfile (if we're dumping)

		if (dump) {
			shellVars.put("MODE", mode);
		}

		// initialize Java Card shell with the settings from CardType
		// (or dump the card type settings)

		if (dump)
			shellVars.put("TERMINAL", terminal);
		else
			shellCmds.add(new StringBuffer().append("/term \"").append(terminal).append("\"").toString());

		// In dump mode this fills `shellVars` (CM_*, KEY_*, KEYS) and leaves `shellCmds`
		// untouched. Otherwise it appends /card, set-key, init-update and ext-auth.
		initCardType(ctype, dump, shellVars, shellCmds);

		// upload packages to the card/simulation (or dump it into a file)

		int pkgct = 0, appct;
		String pkgaid, pkgcap, spec;
		byte[] instdata;
		IUploadPackage pkg;
		IUploadApplet app;
		ConfigurationNode pn, an;
		IAID paid, aaid, instaid;
		// Every delete command is inserted at this fixed index, which sits after the card type
		// setup and before the first upload. Each insert pushes the earlier ones back, so the
		// deletes run in reverse order. Example: package P with applet A gives "-delete A",
		// "-delete P", "upload P", "install ... A", so instances are removed before their package.
		int deletepos = shellCmds.size();

		if (uploadRoot != null)
			for (Iterator it = uploadRoot.getChildren().iterator(); it.hasNext();) {
				pn = ((ConfigurationNode) it.next());
				// Only children with a "pkgspec" count as packages and advance `pkgct`. A package
				// without a valid AID aborts the whole launch.
				if ((spec = pn.getValue("pkgspec")) != null) {
					pkg = UploadTab.getUploadPackage(spec);
					if ((paid = pkg.getPkgAID()) != null && paid.isValid()) {
						pkgaid = paid.toString(0);
						pkgcap = pkg.getCAPFilePath().toOSString();
						// true DUMPFILE activity
						if (dump) {
							// Dump variables are numbered by package index, e.g. PKG_0_AID and
							// PKG_0_CAP for the first package.
							shellVars.put(new StringBuffer()
										.append("PKG_")
										.append(pkgct)
										.append("_AID").toString(), pkgaid);
							shellVars.put(new StringBuffer()
										.append("PKG_")
										.append(pkgct)
										.append("_CAP").toString(), pkgcap);
						}
						// AUTOUPLOAD activity
						else {
							// A debug launch adds " -d " to the upload command. The CAP path is
							// quoted so that spaces in it survive.
							shellCmds.add(new StringBuffer()
										.append("upload")
										.append(debug ? " -d " : " ")
										.append('"').append(pkgcap).append('"')
										.toString());
							// The leading "-" marks the delete as allowed to fail: the job loop
							// strips it and sets `ignoreFailure`. This lets the delete run even
							// when nothing is installed yet.
							shellCmds.add(deletepos, new StringBuffer()
										.append("-delete ")
										.append(pkgaid)
										.toString());
						}
						// dump applets we really
						// upload to the card
						if (pkg != null) {
							appct = 0;
							// One `Pointer` is shared by every applet lookup of this package and
							// handed to `UploadTab` each time.
							Pointer context = new Pointer();
							for (Iterator it2 = pn.getChildren().iterator(); it2.hasNext();) {
								an = ((ConfigurationNode) it2.next());
								if ((spec = an.getValue("appspec")) != null) {
									if ((app = UploadTab.getUploadApplet(an,
														pkg, context)) != null) {
										if ((aaid = app.getAppAID()) != null
													&& aaid.isValid()) {
											// When no instance AID is set, the applet AID is used
											// as the instance AID. Missing install data becomes an
											// empty array, so the hex string below is empty.
											if ((instaid = app.getInstAID()) == null)
												instaid = aaid;
											if ((instdata = app.getInstData()) == null)
												instdata = new byte[0];

											// true DUMPFILE activity
											if (dump) {
												shellVars.put(new StringBuffer()
																.append("PKG_")
																.append(pkgct)
																.append("_APP_")
																.append(appct)
																.append("_AID")
																.toString(),
																aaid.toString(0));
												shellVars.put(new StringBuffer()
																.append("PKG_")
																.append(pkgct)
																.append("_APP_")
																.append(appct)
																.append("_INSTAID")
																.toString(),
																instaid.toString(0));
												shellVars.put(new StringBuffer()
																.append("PKG_")
																.append(pkgct)
																.append("_APP_")
																.append(appct)
																.append("_INSTDATA")
																.toString(),
																Hex.toString(instdata, 0, instdata.length, 0));
												// Privileges are dumped as a hex string of width 2,
												// while auto-upload turns them into install flags
												// through `privsToArgs`.
												shellVars.put(new StringBuffer()
																.append("PKG_")
																.append(pkgct)
																.append("_APP_")
																.append(appct)
																.append("_PRIVS")
																.toString(),
																Helpers
																.toHexString(app
																.getAppPrivileges(),
																2));
											}
											// AUTOUPLOAD activity
											else {
												// Example: instance AID I, privileges 0x04, no
												// install data, package P and applet A give "install
												// -i I -d -q C9#() P A".
												shellCmds.add(new StringBuffer()
																.append("install -i ")
																.append(instaid.toString(0))
																.append(" ")
																.append(privsToArgs(app.getAppPrivileges()))
																.append(" -q C9#(")
																.append(Hex.toString(instdata, 0, instdata.length, 0))
																.append(") ")
																.append(pkgaid)
																.append(" ")
																.append(aaid.toString(0))
																.toString());
												shellCmds.add(deletepos, new StringBuffer()
																.append("-delete ")
																.append(instaid.toString(0))
																.toString());
											}
											// `appct` counts only applets that were actually found
											// and have a valid AID, so the dumped APPCT matches
											// the PKG_n_APP_m entries.
											appct++;
										}
										else
											throw JCPlugin.newCoreException(
															JCPlugin.getString("launcher.errors.appAidInvalid"),
															null);
									}
								}
							}
							if (dump)
								shellVars.put(new StringBuffer()
											.append("PKG_")
											.append(pkgct)
											.append("_APPCT").toString(), Integer.toString(appct));
						}
					}
					else
						throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.pkgAidInvalid"), null);
					pkgct++;
				}
			}

		if (dump) {
			shellVars.put("PKGCT", Integer.toString(pkgct));
		}

		// dump our dump to a file (if we're dumping)

		if (dump) {
			// The dump file path is checked as a workspace file path before anything is written.
			// An invalid path throws a `CoreException` carrying the validation status.
			String df = shellInitRoot.getValue("dumpfile");
			IWorkspace ws = ResourcesPlugin.getWorkspace();
			IStatus stat = ws.validatePath(df, IResource.FILE);
			if (!stat.isOK())
				throw new CoreException(stat);

			StringBuffer buf = new StringBuffer(UIUtil.msg("launcher.dump.header", configuration.getName(), df));
			buf.append("\n\n\n");
			Map.Entry entry;
			// Each variable becomes one line, KEY="value". `HashMap` iteration order is
			// unspecified, so the line order in the file is not stable.
			for (Iterator it = shellVars.entrySet().iterator(); it.hasNext();) {
				entry = (Map.Entry) it.next();
				buf.append(new StringBuffer()
									.append(entry.getKey())
									.append("=\"")
									.append(entry.getValue())
									.append("\"\n")
									.toString());
			}

			// dump it to the file
			InputStream is = new ByteArrayInputStream(buf.toString().getBytes());
			// A new file is created, or an existing file has its contents replaced. Both calls
			// force the write, and the replace also keeps local history.
			IFile f = ws.getRoot().getFile(new Path(df));
			if (!f.exists())
				f.create(is, true, monitor);
			else
				f.setContents(is, true, true, monitor);
		}

		if (!dump) {
			// card-info is only queued after auto-upload commands. A dump run queues only the
			// "after" commands.
			shellCmds.add("card-info");
		}

		// prepare shell commands to be executed AFTER everything above
		ConfigurationNode can = shellInitRoot.getChild("cmdsafter");
		if (can != null) {
			List l = new ArrayList();
			can.getAllValues(l);
			addShellCommands(l, shellCmds);
		}

		// bring the shell plugin's perspective and view with
		// the current configuration's settings
		String persp = DebugUITools.getLaunchPerspective(configuration.getType(), mode);
		if (persp != null)
			UIUtil.openPerspective(persp, true);

		// The shell view is looked up with a flag of true. By default its buffer is cleared before
		// the new commands are scheduled.
		ShellView sv = (ShellView) UIUtil.findView("com.ibm.bluez.jcop.eclipse.views.shell", true);
		if (shellSettingsRoot.getValue("clearbuf", true))
			sv.clearBuffer();

		// run the shell commands as ShellCommandJobs in one progress group

		IProgressMonitor group = Job.getJobManager().createProgressGroup();
		ShellCommandFamily family = new ShellCommandFamily(true);
		// Each job below reports one unit of work, so the group total equals the number of
		// commands.
		group.beginTask("shell initialization", shellCmds.size());

		// go through all the shell commands collected
		for (Iterator it = shellCmds.iterator(); it.hasNext();) {
			String cmd = (String) it.next();
			boolean ignoreFailure = false;
			// A leading "-" makes a command tolerant of failure. The "-" is stripped before the
			// command reaches the shell.
			if (cmd.startsWith("-")) {
				cmd = cmd.substring(1);
				ignoreFailure = true;
			}
			Job job = new ShellCommandJob(cmd, sv, family, ignoreFailure);
			job.setProgressGroup(group, 1);
			job.schedule();
		}
		
		// associate shell view with current launch configuration
		sv.setCurrentConfig(configuration);
	}

	/**
	 * Copies commands from `from` to `to`, dropping a trailing comment that starts at an unescaped
	 * '#', trimming whitespace and skipping lines that end up empty. Example: "echo a\#b # note"
	 * loses its backslash on the first pass and becomes "echo a#b # note". The next '#' found has
	 * a space before it, so the text is cut there, giving "echo a#b".
	 */
	private static void addShellCommands (List from, List to) {
		for (Iterator it = from.iterator(); it.hasNext();) {
			String cmd = (String) it.next();

			// A command can have an embedded comment
			// starting at a sign #, which is removed;
			// an escaped \# stays as a literal #

			int idx = cmd.indexOf('#');
			loop: while (idx != -1) {
				if (idx > 0 && cmd.charAt(idx - 1) == '\\')
					// if \ is found, remove character
					// preceding # and look for another #
					cmd = cmd.substring(0, idx - 1).concat(cmd.substring(idx));
				else
					// else we're done
					break loop;
				// The search resumes one place past the old index, because removing the backslash
				// moved the escaped '#' back by one position.
				idx = cmd.indexOf('#', idx + 1);
			}

			// extract comment
			if (idx != -1)
				cmd = cmd.substring(0, idx);

			// trim the command and add it to out list
			if ((cmd = cmd.trim()).length() != 0)
				to.add(cmd);
		}
	}

	// look for a simulation specified in the passed ConfigurationNode
	private static ISimulation getSimulation (ConfigurationNode root) throws CoreException {
		// A configured simulation name that has no registered extension is an error, while an
		// unset name returns null so that `launch` can try a reader instead.
		String simul = root.getValue("simul");
		if (simul != null) {
			SimulationExt se = SimulationManager.getSimulExt(simul);
			if (se == null)
				throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.simulNA"), null);
			return se.getSimulation();
		}
		return null;
	}

	// look for a hardware reader specified in the passed ConfigurationNode
	private static IReader getReader (ConfigurationNode root) throws CoreException {
		// Same rule as `getSimulation`: an unknown reader name throws, and a missing one returns
		// null.
		String reader = root.getValue("reader");
		if (reader != null) {
			IReader rdr = ReaderManager.getReader(reader);
			if (rdr == null)
				throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.readerNA"), null);
			return rdr;
		}
		return null;
	}

	/**
	 * Returns the shell commands for a card type without dumping, in this order: /card, set-key,
	 * init-update and ext-auth.
	 */
	public static List initCardTypeCmds (CardType ct) {
		List list = new ArrayList();
		initCardType(ct, false, null, list);
		return list;
	}

	/**
	 * `vars` is used only when `dump` is true and `cmds` only when it is false. The other argument
	 * may be null, as `initCardTypeCmds` shows.
	 */
	private static void initCardType (CardType ct, boolean dump, Map vars, List cmds) {
		byte[] ba;
		String cmaid, cmplugin, cmlevel;

		ba = ct.getCardMangagerAID().getAid();
		cmaid = Hex.toString(ba, 0, ba.length, 0);
		cmplugin = ct.getCardManagerClass();

		if (dump) {
			vars.put("CM_AID", cmaid);
			vars.put("CM_PLUGIN", cmplugin);
		}
		else {
			// create our CardManager with the details from CardType
			cmds.add(new StringBuffer()
						.append("/card -a ").append(cmaid)
						.append(" -c ").append(cmplugin)
						.toString());
		}

		// initialize keys
		IKey[] keys = ct.getKeys();
		List list = new ArrayList();
		// Every key is added to the joined KEYS string in both modes. Only dump mode also writes
		// each key's raw material as KEY_<keyset>_<id>.
		for (int i = 0; i < keys.length; i++) {
			ba = keys[i].getKeymat();
			if (dump) {
				vars.put(new StringBuffer()
							.append("KEY_")
							.append(keys[i].getKeyset())
							.append('_')
							.append(keys[i].getId())
							.toString(), Hex.toString(ba, 0, ba.length, 0));
			}
			list.add(keys[i].getString());
		}
		
		String keystr = Helpers.join(Helpers.toArray(list, String.class), " ");
		String iuset = Integer.toString(ct.getInitializeUpdateKeyset());

		if (dump) {
			vars.put("KEYS", keystr);
			vars.put("CM_SECURED", iuset);
		}
		else {
			cmds.add(new StringBuffer()
						.append("set-key ")
						.append(keystr)
						.toString());
			cmds.add(new StringBuffer()
						.append("init-update ")
						.append(iuset)
						.toString());
		}
		
		cmlevel = levelToString(ct.getAPDUSecurityLevel());

		if (dump) {
			vars.put("CM_LEVEL", cmlevel);
		}
		else {
			cmds.add(new StringBuffer()
						.append("ext-auth ")
						.append(cmlevel)
						.toString());
		}
	}

	/**
	 * Turns the APDU security level code into the word used by ext-auth. Only the six listed codes
	 * are mapped, e.g. 17 gives "crmac", and any other value gives "unknown".
	 */
	private static String levelToString (int level) {
		switch (level) {
			case 0:
				return "plain";
			case 1:
				return "mac";
			case 3:
				return "enc";
			case 16:
				return "rmac";
			case 17:
				return "crmac";
			case 19:
				return "crmacenc";
		}
		return "unknown";
	}

	/**
	 * Turns privilege bits into install flags in a fixed order, joined with spaces. Example: 0x05
	 * sets bits 0x04 and 0x01 and gives "-d -m".
	 */
	private static String privsToArgs (int privs) {
		List args = new ArrayList();

		if ((privs & 0x08) != 0)
			args.add("-t");
		if ((privs & 0x10) != 0)
			args.add("-l");
		if ((privs & 0x04) != 0)
			args.add("-d");
		if ((privs & 0x01) != 0)
			args.add("-m");
		if ((privs & 0x02) != 0)
			args.add("-p");
		if ((privs & 0x80) != 0)
			args.add("-s");
		if ((privs & 0x40) != 0)
			args.add("-b");
		if ((privs & 0x20) != 0)
			args.add("-e");

		return Helpers.join(args, " ");
	}

	public static int findFreeSocket () throws CoreException {
		// `SocketUtil.findFreePort` returns -1 when it finds no free port, and that case is turned
		// into a `CoreException`.
		int port = SocketUtil.findFreePort();
		if (port == -1)
			throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.noFreePorts"), null);
		return port;
	}

	/**
	 * Attaches a JDWP socket debugger to the simulation process and adds the resulting debug
	 * target to the launch.
	 */
	public IDebugTarget attachDebugger (IProcess p, ILaunch launch) throws CoreException {
		AttachingConnector con = getConnector();
		if (con == null)
			throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.noSocketConnectors"), null);

		// get arguments for the connector and specify them
		Map args = con.defaultArguments();
		// The port comes from the "jdwpport" launch attribute, which must hold an integer by this
		// point, or `parseInt` throws.
		specifyArguments(args, Integer.parseInt(launch.getAttribute("com.ibm.bluez.jcop.eclipse.jdwpport")));

		IDebugTarget target;
		VirtualMachine vm;
		// Only IOException is retried, up to five attempts a second apart, as the simulator may not
		// listen yet. Bad connector arguments fail at once.
		int retry = 5;
		while(retry > 0) {
			try {
				vm = con.attach(args);
				// The target is created with terminate allowed and disconnect not allowed, and it
				// is tied to process `p`.
				target = JDIDebugModel.newDebugTarget(launch, vm, null, p, true, false);
				return target;
			}
			catch (IOException e) {
				if (--retry <= 0)
					throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.jdwpConnection"), null);
				try {
					Thread.sleep(1000);
				}
				catch (InterruptedException ie) {
					// An interrupt during the wait ends the retries with the same connection
					// error.
					throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.jdwpConnection"), null);
				}
			}
			catch (IllegalConnectorArgumentsException e) {
				throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.jdwpConnection"), null);
			}
		}
		throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.jdwpConnection"), null);
	}

	/**
	 * Returns the first attaching connector named com.sun.jdi.SocketAttach, or null when the JDI
	 * manager offers none.
	 */
	private static AttachingConnector getConnector () {
		List connectors = Bootstrap.virtualMachineManager().attachingConnectors();
		for (int i = 0; i < connectors.size(); i++) {
			AttachingConnector c = (AttachingConnector) connectors.get(i);
			if ("com.sun.jdi.SocketAttach".equals(c.name()))
				return c;
		}
		return null;
	}

	private static void specifyArguments (Map args, int portNumber) {
		// The connector is expected to provide a "port" argument. "timeout" is optional and, when
		// present, takes the JDT connect-timeout preference.
		Connector.IntegerArgument port = ((Connector.IntegerArgument) args.get("port"));
		port.setValue(portNumber);
		Connector.IntegerArgument timeoutArg = (Connector.IntegerArgument) args.get("timeout");
		if (timeoutArg != null) {
			int timeout = JavaRuntime.getPreferences().getInt(JavaRuntime.PREF_CONNECT_TIMEOUT);
			timeoutArg.setValue(timeout);
		}
	}

	/**
	 * Joins the terminal and option specs with '|'. When there are no options, the bare terminal
	 * spec is returned.
	 */
	public static String toShellSpec (ITerminal terminal) {
		String term = terminal.getTerminalSpec();
		String opts = terminal.getOptionSpec();
		if (opts != null)
			return new StringBuffer().append(term).append('|').append(opts).toString();
		return term;
	}
	
	/**
	 * A configuration whose type cannot be read is logged and treated as not a Java Card launch.
	 */
	public static boolean isJavaCardType (ILaunchConfiguration config) {
		ILaunchConfigurationType type;
		try {
			type = config.getType();
		}
		catch (CoreException e) {
			JCPlugin.log(e);
			type = null;
		}
		if (type != null && "com.ibm.bluez.jcop.eclipse.launcher".equals(type.getIdentifier()))
			return true;
		return false;
	}

	/**
	 * Placeholder process for reader launches. It has no output or error monitors, ignores input,
	 * always reports exit value 0 and has no adapters. Terminating it only sets a flag and fires a
	 * TERMINATE event.
	 */
	static class ReaderProcess
		implements
			org.eclipse.debug.core.model.IProcess
	{
		private final ILaunch launch;
		private final IStreamsProxy proxy;
		private final Map attrs;
		private boolean terminated;

		public ReaderProcess (ILaunch launch) {
			this.launch = launch;
			this.proxy = new IStreamsProxy() {
				public IStreamMonitor getErrorStreamMonitor () { return null; }
				public IStreamMonitor getOutputStreamMonitor () { return null; }
				public void write (String input) {}};
			this.attrs = new HashMap();
			this.terminated = false;

			// Registering with the launch and firing CREATE in the constructor makes the process
			// visible to the debug UI as soon as it exists.
			launch.addProcess(this);
			fireCreationEvent();
		}
		public String getLabel () {
			return JCPlugin.getString("launcher.readerproc.name");
		}
		public ILaunch getLaunch () {
			return launch;
		}
		public IStreamsProxy getStreamsProxy () {
			return proxy;
		}
		public void setAttribute (String key, String value) {
			// `put` returns the previous value, so a CHANGE event fires only when `Helpers.equals`
			// reports that the old and new values differ.
			if (!Helpers.equals(attrs.put(key, value), value))
				fireChangeEvent();
		}
		public String getAttribute (String key) {
			return (String) attrs.get(key);
		}
		public int getExitValue () {
			return 0;
		}

		public Object getAdapter (Class adapter) {
			return null;
		}

		public boolean canTerminate () {
			return !terminated;
		}
		public boolean isTerminated () {
			return terminated;
		}
		public void terminate () {
			terminated = true;
			fireTerminateEvent();
		}

		protected void fireCreationEvent () {
			fireEvent(new DebugEvent(this, DebugEvent.CREATE));
		}
		protected void fireEvent (DebugEvent event) {
			// Events are fired only while the debug plugin is available.
			DebugPlugin manager = DebugPlugin.getDefault();
			if (manager != null)
				manager.fireDebugEventSet(new DebugEvent[] {event});
		}
		protected void fireTerminateEvent () {
			fireEvent(new DebugEvent(this, DebugEvent.TERMINATE));
		}
		protected void fireChangeEvent () {
			fireEvent(new DebugEvent(this, DebugEvent.CHANGE));
		}
	}
}
