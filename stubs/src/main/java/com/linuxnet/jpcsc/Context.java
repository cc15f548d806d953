// Stand-in for the outside PC/SC wrapper's com.linuxnet.jpcsc.Context (stubs/, not the real
// library): a PC/SC context that lists the readers through the JDK's javax.smartcardio. With
// no PC/SC service or no reader the list is empty. A reader stand-in (a device): when the
// setting cardtools.simreader (system property, else the environment variable
// CARDTOOLS_SIMREADER) gives the host:port of a running card simulator, the list holds one more
// reader, "Simulator <host:port>", which the JCTerminal stand-in's PC/SC terminal reaches as its
// Remote terminal does.
package com.linuxnet.jpcsc;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class Context {
	/** Name of the simulator's reader, before its host:port. */
	public static final String SIMULATOR_READER = "Simulator ";

	private TerminalFactory factory;

	public Context() {
	}

	/** Opens the context; scope and the two reserved arguments are kept for the PC/SC call form. */
	public void EstablishContext(int scope, String reserved1, String reserved2) {
		if (scope != PCSC.SCOPE_USER && scope != PCSC.SCOPE_TERMINAL && scope != PCSC.SCOPE_SYSTEM)
			throw new IllegalArgumentException("bad PC/SC scope " + scope);
		factory = TerminalFactory.getDefault();
	}

	/** Names of the attached readers (empty when PC/SC is not available), then the simulator's. */
	public String[] ListReaders() {
		if (factory == null)
			throw new IllegalStateException("PC/SC context not established");
		List<String> names = new ArrayList<String>();
		try {
			for (CardTerminal t : factory.terminals().list())
				names.add(t.getName());
		} catch (CardException | RuntimeException e) {
			// no PC/SC service (e.g. no pcscd, no libpcsclite): no attached readers
		}
		String sim = simulatorAddress();
		if (sim != null)
			names.add(SIMULATOR_READER + sim);
		return names.toArray(new String[0]);
	}

	/** The simulator's host:port from the setting; null when it is not given. */
	public static String simulatorAddress() {
		String a = System.getProperty("cardtools.simreader", System.getenv("CARDTOOLS_SIMREADER"));
		return a == null || a.trim().length() == 0 ? null : a.trim();
	}

	public void ReleaseContext() {
		factory = null;
	}
}
