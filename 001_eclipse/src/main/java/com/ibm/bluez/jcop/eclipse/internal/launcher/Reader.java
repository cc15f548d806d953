/*
 * Holds the id, display name, terminal spec and option spec passed to the constructor; none of
 * them change afterward, and options may be null, as PegodaProvider passes.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.launcher.IReader;

public class Reader implements IReader {
	private String id;
	private String terminal;
	private String options;
	private String name;
	
	public Reader(String id, String name, String terminal, String options) {
		this.id = id;
		this.name = name;
		this.terminal = terminal;
		this.options = options;
	}

	public String getTerminalSpec() {
		return terminal;
	}

	public String getOptionSpec() {
		return options;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}
}
