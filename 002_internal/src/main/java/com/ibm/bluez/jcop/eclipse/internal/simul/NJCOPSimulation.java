/*
 * Starts an external card simulator process for a debug launch and reports how to reach it. `init`
 * must run first: it stores the display name and records whether a debug extension is available,
 * which `launch` consults when picking the executable. `launch` builds the executable path, reads
 * optional overrides from the launch configuration, picks the shell port, an optional fab file
 * and, when debugging, a JDWP port, then runs the command and wraps it as an Eclipse `IProcess`.
 * `getOptionSpec` reads the shell port chosen by the latest `launch`, so it belongs after that
 * call.
 */
package com.ibm.bluez.jcop.eclipse.internal.simul;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.builder.DebugAPI;
import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.core.Key;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CardType;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CustomCardType;
import com.ibm.bluez.jcop.eclipse.internal.launcher.JavaCardLaunchConfigurationDelegate;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.launcher.ISimulation;
import com.ibm.jc.CardManager;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;

public class NJCOPSimulation implements ISimulation {
    private static final IAID CMAID = new AID("A000000003000000");
    private static final String CMPLUGIN = CardManager.class.getName();
    private static final IKey[] KEYSET = new IKey[] {
            new Key("255/1/DES-ECB/404142434445464748494A4B4C4D4E4F"),
            new Key("255/2/DES-ECB/404142434445464748494A4B4C4D4E4F"),
            new Key("255/3/DES-ECB/404142434445464748494A4B4C4D4E4F")
    };
    private static final int IUSET = 0xFF;
	private static final int MAXBLOCKSIZE = 250;

	private String name;
	/**
	 * Set by `init`; while false, `launch` never touches `debugApi`, and only then does a
	 * configured executable override take effect.
	 */
	private boolean withJcopDebugPlugin = false;
	
	public void init(String id, String name) {
		this.name = name;
		withJcopDebugPlugin = checkJCOPDebugExt();
	}
	// checks for jcopdebug plugin
	public static boolean checkJCOPDebugExt() {
        // Only the first extension found is kept, in the static `debugApi` shared by all
        // instances; when none is found `debugApi` keeps whatever value it already had.
        DebugAPI[] jcopDebugAPI = (DebugAPI[])ExtensionObjectFactory.getExtensions("com.ibm.jcop.eclipse.debug.jcopdebug", "jcopdebug", DebugAPI.class, DebugAPI.class);
        if ( jcopDebugAPI != null && jcopDebugAPI.length > 0 ) {
        	debugApi = jcopDebugAPI[0];
        	return true;
        }
		return false;
	}
	/**
	 * Written by `checkJCOPDebugExt` and read by `launch` for the debug executable path.
	 */
	private static DebugAPI debugApi = null;

	/**
	 * Assigned only by a debugging `launch`; otherwise it keeps its last value, starting at -1.
	 */
	int jdwpPort = -1;
	int shellPort = -1;

	/* (non-Javadoc)
	 * @see com.ibm.bluez.jcop.eclipse.launcher.ISimulation#launch(org.eclipse.debug.core.ILaunch, boolean, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public IProcess launch(ILaunch launch, boolean debug, IProgressMonitor monitor) throws CoreException {
		String os = Platform.getOS();
		String arch = Platform.getOSArch();
		String fabFile = null;

        IPath path = null;
        // The debug extension supplies the executable only for Windows debug runs; all other cases
        // use the bundled simulator path under the plugin base, by OS and architecture, with an
        // `.exe` suffix on Windows.
        if ( debug && "win32".equals(os) && withJcopDebugPlugin ) {
    		path = debugApi.getObjPath(); 			
        } else {
	 		path = JCPlugin.getBasePath().append("simuls").append("nJCOP").append(os).append(arch).append("jcop");
			if ("win32".equals(os))
				path = path.addFileExtension("exe");
        }
		// Create basic command line
		List args = new ArrayList();
		// Reset so a port from an earlier launch is not reused; -1 means a free socket is picked
		// after the configuration is read.
		shellPort = -1;
		
		// read configuration
 		ILaunchConfiguration config = launch.getLaunchConfiguration();
		if (config != null) {
		    ConfigurationNode root = ConfigurationNode.create(config, "com.ibm.bluez.jcop.eclipse.lcc.target");
			if (root != null) {
				ConfigurationNode node = root.getChild("simulconfig");
				if (node != null) {
					// When true, the fixed port 8050 replaces the random free port.
					if ( node.getValue("useDefPort", false)) {
						shellPort = 8050;
					}
					// The override is ignored whenever the debug extension exists, even for
					// non-debug launches.
					if (node.getValue("useJcopExe") != null  && !withJcopDebugPlugin ) {
						path = new Path(node.getValue("useJcopExe"));
					}
					if (node.getValue("useModFabkey") != null) {
						String s = node.getValue("useModFabkey");
						// `Boolean.valueOf` yields true only for "true" in any letter case, so any
						// other text leaves `fabFile` null.
						if (Boolean.valueOf(s).booleanValue()) {
							fabFile = JCPlugin.getFabkeyFile();
						}
					}
				}
			}
		}

		// The executable must be the first command-line element for `exec`.
		args.add(path.toOSString());
		
		if ( shellPort < 0 )
			shellPort = JavaCardLaunchConfigurationDelegate.findFreeSocket();
		// For example a shell port of 8050 becomes the argument "-port=8050".
		args.add(new StringBuffer("-port=")
						.append(shellPort).toString());		
		if (fabFile != null)
			args.add(new StringBuffer("-fab=").append(fabFile).toString());
		if (debug) {
			// The JDWP port is stored on the launch so a debugger can connect to the same port
			// passed to the simulator.
			jdwpPort = JavaCardLaunchConfigurationDelegate.findFreeSocket();
			launch.setAttribute("com.ibm.bluez.jcop.eclipse.jdwpport", Integer.toString(jdwpPort));
			args.add(new StringBuffer("-jcdwp:port=").append(jdwpPort).toString());
		}
		
		String[] cmdline = (String[]) Helpers.toArray(args, String.class);

		try {
			Process p = Runtime.getRuntime().exec(cmdline);
			IProcess ip = DebugPlugin.newProcess(launch, p, name);
			ip.setAttribute(IProcess.ATTR_CMDLINE, Helpers.join(cmdline, " "));
			return ip;
		} catch (IOException e) {
			// A start failure is rethrown as a `CoreException`, so no `IProcess` is returned.
			throw JCPlugin.newCoreException(JCPlugin.getString("launcher.errors.vmLaunchFailed"), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bluez.jcop.eclipse.launcher.ISimulation#getCardType()
	 */
	public CardType getCardType() {
		// Built anew on each call from the fixed constants and the name given to `init`.
		return new CustomCardType(name, CMAID, CMAID, CMPLUGIN, 0, 0, KEYSET, IUSET, MAXBLOCKSIZE);
	}

	/* (non-Javadoc)
	 * @see com.ibm.bluez.jcop.eclipse.launcher.ISimulation#getTerminalSpec()
	 */
	public String getTerminalSpec() {
		return "Remote";
	}

	/* (non-Javadoc)
	 * @see com.ibm.bluez.jcop.eclipse.launcher.ISimulation#getOptionSpec()
	 */
	public String getOptionSpec() {
        String host;    
        try {
            // A null name resolves the local host; any failure falls back to the loopback address.
            InetAddress ia = InetAddress.getByName(null);
            host = ia.getHostName();
        }
        catch (Exception e) { // fall back to loopback address
        	host = "127.0.0.1";
        }
        // Gives "host:port", for example host plus ":8050"; before any `launch` the port part is
        // -1.
        return host + ':' + Integer.toString(shellPort);
	}
}
