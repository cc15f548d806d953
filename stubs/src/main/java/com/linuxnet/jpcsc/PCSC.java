// Stand-in for the outside PC/SC wrapper's com.linuxnet.jpcsc.PCSC (stubs/, not the real
// library): the PC/SC constants the callers use.
package com.linuxnet.jpcsc;

public class PCSC {
	public static final int SCOPE_USER = 0;
	public static final int SCOPE_TERMINAL = 1;
	public static final int SCOPE_SYSTEM = 2;

	private PCSC() {
	}
}
