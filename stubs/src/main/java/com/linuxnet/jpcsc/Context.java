// Stand-in for the outside PC/SC wrapper's com.linuxnet.jpcsc.Context (stubs/, not the real
// library): a PC/SC context that lists the readers through the JDK's javax.smartcardio. With
// no PC/SC service or no reader the list is empty.
package com.linuxnet.jpcsc;

import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

public class Context {
	private TerminalFactory factory;

	public Context() {
	}

	/** Opens the context; scope and the two reserved arguments are kept for the PC/SC call form. */
	public void EstablishContext(int scope, String reserved1, String reserved2) {
		if (scope != PCSC.SCOPE_USER && scope != PCSC.SCOPE_TERMINAL && scope != PCSC.SCOPE_SYSTEM)
			throw new IllegalArgumentException("bad PC/SC scope " + scope);
		factory = TerminalFactory.getDefault();
	}

	/** Names of the attached readers; empty when PC/SC is not available. */
	public String[] ListReaders() {
		if (factory == null)
			throw new IllegalStateException("PC/SC context not established");
		try {
			List<CardTerminal> list = factory.terminals().list();
			String[] names = new String[list.size()];
			for (int i = 0; i < names.length; i++)
				names[i] = list.get(i).getName();
			return names;
		} catch (CardException | RuntimeException e) {
			// no PC/SC service (e.g. no pcscd, no libpcsclite): no readers
			return new String[0];
		}
	}

	public void ReleaseContext() {
		factory = null;
	}
}
