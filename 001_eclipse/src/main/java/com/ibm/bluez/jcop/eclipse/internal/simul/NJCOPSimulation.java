/*
 * Starts a simulator executable as an Eclipse debug process and supplies the card type, terminal
 * and connection settings used to talk to it. launch builds the executable path from the plugin
 * base path, OS and architecture, then picks a shell port: 8050 when the launch configuration's
 * simulconfig node sets the default-port flag, otherwise a free socket. When debugging it also
 * picks a debug port, then starts the process. The chosen shellPort is kept in the instance and
 * read later by getOptionSpec, so the option spec reflects the most recent launch. init must run
 * first, because name labels both the process and the card type.
 */
package com.ibm.bluez.jcop.eclipse.internal.simul;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.core.Key;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CardType;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CustomCardType;
import com.ibm.bluez.jcop.eclipse.internal.launcher.JavaCardLaunchConfigurationDelegate;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.launcher.ISimulation;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IProcess;

/**
 * Implementation of a <tt>ISimulation</tt> bridging to 
 * the IBM JCOP simulator implementation.
 *
 */
public class NJCOPSimulation implements ISimulation
{
	/**
	 * {@inheritDoc}
	 */
	public void init( String id, String name )
	{
		this.name	= name;
	}

	private String		name;


	/**
	 * {@inheritDoc}
	 */
	public IProcess launch( ILaunch launch, boolean debug, IProgressMonitor monitor )
		throws CoreException
	{
		// Locate JCOP
		String os	= Platform.getOS();
		String arch	= Platform.getOSArch();
		// On Linux x86, for example, the path ends in simuls/nJCOP/linux/x86/jcop, where the OS
		// and architecture values come from Platform.
		IPath path	= JCPlugin.getBasePath().append( "simuls" ).append( "nJCOP" )
			.append( os ).append( arch ).append( "jcop" );
		// Only Windows gets an .exe extension; every other OS uses the bare file name.
		if( "win32".equals( os ) )
		{
			path	= path.addFileExtension( "exe" );
		}

		// Build the command line
		List args	= new ArrayList();
		args.add( path.toOSString() );

		// Use the default port if the launch configuration asks for it
		shellPort = -1;		
		ILaunchConfiguration config	= launch.getLaunchConfiguration();
		if( config != null )
		{
			ConfigurationNode root = ConfigurationNode.create( config, "com.ibm.bluez.jcop.eclipse.lcc.target" );
			if( root != null )
			{
				ConfigurationNode lcc_tmp = root.getChild("simulconfig");
				if (lcc_tmp != null)
				{
					// The flag defaults to false, so a missing entry leads to a free port rather
					// than the default one.
					if(lcc_tmp.getValue(NJCOPSimulationConfigPage.KEY_DEFAULTPORT, false))
						shellPort = 8050;
				}
			}
		}
		// This branch is reached when there is no configuration, the node is missing or the flag
		// is false.
		if (shellPort < 0)
		{
			shellPort	= JavaCardLaunchConfigurationDelegate.findFreeSocket();
		}
		args.add( "-port=" + shellPort );

		if( debug )
		{
			jdwpPort	= JavaCardLaunchConfigurationDelegate.findFreeSocket();
			// The debug port is published as a launch attribute so the debugging side can find it;
			// the key string must match whatever reads it.
			launch.setAttribute( "com.ibm.bluez.jcop.eclipse.jdwpport", Integer.toString( jdwpPort ) );
			args.add( "-jcdwp:port=" + jdwpPort );
		}

		// Start the simulator process
		String[] cmdline  = (String[])Helpers.toArray( args, String.class );

		try
		{
			// An IOException from exec is wrapped in a CoreException carrying a localized message.
			Process p	= Runtime.getRuntime().exec( cmdline );
			IProcess ip	= DebugPlugin.newProcess( launch, p, name );
			ip.setAttribute( IProcess.ATTR_CMDLINE, Helpers.join( cmdline, " " ) );
			return ip;
		}
		catch( IOException e )
		{
			throw JCPlugin.newCoreException( JCPlugin.getString( "launcher.errors.vmLaunchFailed" ), e );
		}
	}

	/**
	 * jdwpPort is assigned only on debug launches, so after a non-debug launch it still holds any
	 * earlier debug port.
	 */
	int					jdwpPort	= -1;
	int					shellPort	= -1;
	
	/**
	 * {@inheritDoc}
	 */
	public CardType getCardType()
	{
		// The same CMAID constant fills both AID arguments; the arguments are positional, so their
		// order must match the CustomCardType constructor.
		return new CustomCardType( name,
				CMAID, CMAID, CMPLUGIN,
				0, 0, KEYSET, IUSET, MAXBLOCKSIZE );
	}


	/**
	 * {@inheritDoc}
	 */
	public String getTerminalSpec()
	{
		return "Remote";
	}


	/**
	 * {@inheritDoc}
	 */
	public String getOptionSpec()
	{
		String host;
		try 
		{
			host = InetAddress.getByName(null).getHostName(); 
		} 
		catch (Exception e)	
		{ 
			host = "127.0.0.1"; 
		}
		return new StringBuffer(host).append(':').append(Integer.toString(shellPort)).toString();
	}


	private static final IAID	CMAID	= new AID( "A000000003000000" );
	private static final String	CMPLUGIN= com.ibm.jc.CardManager.class.getName();
	/**
	 * The three key specifications differ only in their second slash-separated field; Key does the
	 * parsing.
	 */
	private static final IKey[]	KEYSET	= new IKey[] 
	{
		new Key( "255/1/DES-ECB/404142434445464748494A4B4C4D4E4F" ),
		new Key( "255/2/DES-ECB/404142434445464748494A4B4C4D4E4F" ),
		new Key( "255/3/DES-ECB/404142434445464748494A4B4C4D4E4F" )
	};
	private static final int	IUSET	= 0xFF;
	private static final int	MAXBLOCKSIZE	= 250;
}
