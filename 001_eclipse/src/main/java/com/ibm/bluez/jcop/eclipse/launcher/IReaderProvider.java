package com.ibm.bluez.jcop.eclipse.launcher;

/**
 * Interface describing calls for retrieval of reader information.
 * From this information, reader identification and configuration data
 * can be read and used independent of actual card infrastructure whether
 * this is an ArrayList of strings (fixed readers list to choose card from),
 * or the pcsd-SCD-framework (acess to most recently available card
 * reader/card information).
 *
 */
public interface IReaderProvider {
	
	/** Retrieve available readers.
	 * @return Array of available readers. Should not be <code>null</code>,
	 *   but possibly empty.
	 */
	IReader[] getAvailableReaders(); 
		  
	/** Initialization.
	 * @param initString String containing initialization info, at the moment
	 *   its the path to the workspace folder. 
	 */
	void init(String initString);
		  
	/** Disposal. */
	void dispose();
		  
}
