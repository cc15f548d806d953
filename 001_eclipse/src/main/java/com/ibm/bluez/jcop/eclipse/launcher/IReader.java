package com.ibm.bluez.jcop.eclipse.launcher;

/**
 * Interface describing a single card reader in use resp. recognized.
 * 
 */
public interface IReader extends ITerminal {
	
	/** Access to name of reader as shown to user. */
	String getName();

	/** Access to id of reader used internally. */
	String getId();		
	
}
