package com.ibm.bluez.jcop.eclipse.launcher;

import com.ibm.bluez.jcop.eclipse.internal.launcher.CardType;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;

/**
 * Interface describing services expected from running simulation.
 * 
 */
public interface ISimulation extends ITerminal {
    
    /** Property name for storing JDWP port in IProcess. */
	final String ATTR_JDWP_PORT = "com.ibm.bluez.jcop.eclipse.jdwpport"; 		//$NON-NLS-1$
	
	/** Initializes simulation. 
	 * @param initString String that provides initialisation data for the 
	 *   simulation in the form "dataname1=value1::dataname2=value2".
	 */
	void init(String initString, String projects);
	
	/** Launch simulation. Takes configuration previously passed with init and
	 *  creats and returns linked process as the result of launch.
	 * @param parent parent lauch instance.
	 * @param debug Whether the launch is a debug launch.
	 * @param monitor Progress monitor.
	 * @return Launched process instance.
	 * @throws CoreException If the simulation cannot be launched.
	 */
	IProcess launch(ILaunch parent, boolean debug, IProgressMonitor monitor) throws CoreException;

	/** Access to type of card to be emulated. 
	 * @return Emulated card type. */
	CardType getCardType();
}
