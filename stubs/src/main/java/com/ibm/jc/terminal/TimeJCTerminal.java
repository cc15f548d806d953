// Stand-in for the outside card library's com.ibm.jc.terminal.TimeJCTerminal (stubs/, not the
// real library): a terminal that passes everything to another terminal and records how long
// each command took.
package com.ibm.jc.terminal;

import java.util.ArrayList;
import java.util.List;

import com.ibm.jc.JCException;
import com.ibm.jc.JCTerminal;

public class TimeJCTerminal extends JCTerminal {
	private JCTerminal base;
	/** Command times in microseconds since the last reset, in send order. */
	private final List<Long> times = new ArrayList<Long>();

	public TimeJCTerminal() {
	}

	/** Wraps the given terminal and returns this timing terminal in its place. */
	public JCTerminal init(JCTerminal term) {
		base = term;
		times.clear();
		return this;
	}

	private JCTerminal base() {
		if (base == null)
			throw new JCException("TimeJCTerminal used before init");
		return base;
	}

	public void open() {
		base().open();
	}

	public void close() {
		base().close();
	}

	public int getState() {
		return base().getState();
	}

	public byte[] powerUp() {
		return base().powerUp();
	}

	public byte[] send(int node, byte[] apdu, int off, int len) {
		long t0 = System.nanoTime();
		byte[] r = base().send(node, apdu, off, len);
		times.add((System.nanoTime() - t0) / 1000);
		return r;
	}

	/**
	 * Time in microseconds of the n-th command since the last reset; 0 when no such command was
	 * timed (PerfTest asks for the time of a command it has already reset).
	 */
	public long getCmdTime(int n) {
		if (n < 0 || n >= times.size())
			return 0;
		return times.get(n);
	}

	/** Forgets the recorded times. */
	public void reset() {
		times.clear();
	}

	public String toString() {
		return "Time(" + base + ')';
	}
}
