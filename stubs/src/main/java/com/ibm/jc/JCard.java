// Stand-in for the outside card library's com.ibm.jc.JCard (stubs/, not the real library):
// the card in a terminal; powers it up, keeps its ATR and exchanges APDUs.
package com.ibm.jc;

import java.io.PrintStream;

import javax.smartcardio.ATR;

import cardtools.stubs.Bytes;

public class JCard {
	private final JCTerminal term;
	private ATR atr;
	private PrintStream trace;

	/**
	 * Waits up to timeout milliseconds for a card in the (open) terminal, then powers it up.
	 * protocol is not used by this stand-in: the card's own protocol is taken.
	 */
	public JCard(JCTerminal term, String protocol, int timeout) {
		if (term == null)
			throw new JCException("no terminal");
		this.term = term;
		long end = System.currentTimeMillis() + Math.max(timeout, 0);
		while ((term.getState() & JCTerminal.STATE_CARD_PRESENT) == 0) {
			if (System.currentTimeMillis() >= end)
				throw new JCException("no card in terminal " + term);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new JCException("interrupted while waiting for a card");
			}
		}
		reset();
	}

	public ATR getATR() {
		return atr;
	}

	/** Resets the card and returns the new ATR. */
	public ATR reset() {
		atr = new ATR(term.powerUp());
		if (trace != null)
			trace.println("ATR: " + Bytes.hex(atr.getBytes()));
		return atr;
	}

	public JCTerminal getTerminal() {
		return term;
	}

	/** APDUs sent through this card are printed to the stream (null: off). */
	public void setTrace(PrintStream trace) {
		this.trace = trace;
	}

	/** Sends a command APDU and returns the response including the status word. */
	public byte[] send(byte[] apdu) {
		if (trace != null)
			trace.println("=> " + JCInfo.dataToString(apdu));
		byte[] r = term.send(0, apdu, 0, apdu.length);
		if (trace != null)
			trace.println("<= " + JCInfo.dataToString(r));
		if (r.length < 2)
			throw new JCException("card response shorter than a status word");
		return r;
	}
}
