// Stand-in for the outside card library's com.ibm.jc.JCException (stubs/, not the real
// library): the error every card, terminal and card manager call reports.
package com.ibm.jc;

public class JCException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/** Status word of the card response that failed, -1 when no card answer is involved. */
	private final int sw;

	public JCException(String msg) {
		this(msg, -1);
	}

	public JCException(String msg, int sw) {
		super(msg);
		this.sw = sw;
	}

	public JCException(String msg, Throwable cause) {
		super(msg, cause);
		this.sw = -1;
	}

	public int getSW() {
		return sw;
	}
}
