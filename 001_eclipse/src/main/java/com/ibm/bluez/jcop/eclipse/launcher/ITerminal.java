package com.ibm.bluez.jcop.eclipse.launcher;

/**
 * Interface for types that provide informatin as strings (enables 
 * serialization for marshalling) on its inner state. 
 *  
 */
public interface ITerminal {
	/** Retrieves terminal definition string. */
	String getTerminalSpec();
	
	/** Retrieves options in force for terminal access. */
	String getOptionSpec();
}
