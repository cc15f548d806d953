// Stand-in for the outside card library's com.ibm.jc.JCTerminal (stubs/, not the real
// library). Terminal specs: "Remote" with options "host:port" talks to the card simulator
// (cardtools.stubs.sim.CardSimulator) over TCP; "PCSC" (or "winscard:N") with the reader name
// as options goes through the JDK's javax.smartcardio, except the simulator's reader that the
// com.linuxnet.jpcsc.Context stand-in lists, which is that simulator's Remote terminal. A spec
// "type|options" is also taken.
//
// Remote framing (defined by these stand-ins): every message is a 2-byte big-endian length
// followed by that many bytes. A request of length 0 asks for a card reset and is answered
// with the ATR; any other request is a command APDU and is answered with the response APDU
// (data and status word).
package com.ibm.jc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import com.linuxnet.jpcsc.Context;

public abstract class JCTerminal {
	/** getState bit: the terminal is open. */
	public static final int STATE_OPEN = 1;
	/** getState bit: a card is present. */
	public static final int STATE_CARD_PRESENT = 4;

	protected JCTerminal() {
	}

	public static JCTerminal getInstance(String term, String opts) {
		if (term == null)
			throw new JCException("no terminal type given");
		int bar = term.indexOf('|');
		if (bar >= 0) {
			if (opts == null)
				opts = term.substring(bar + 1);
			term = term.substring(0, bar);
		}
		term = term.trim();
		if ("Remote".equalsIgnoreCase(term))
			return new Remote(opts);
		if ("PCSC".equalsIgnoreCase(term) || term.toLowerCase().startsWith("winscard")) {
			String sim = Context.simulatorAddress();
			if (sim != null && (Context.SIMULATOR_READER + sim).equals(opts))
				return new Remote(sim);
			return new Pcsc(opts);
		}
		throw new JCException("unknown terminal type \"" + term + "\"");
	}

	public abstract void open();

	public abstract void close();

	/** Bit mask of STATE_OPEN and STATE_CARD_PRESENT. */
	public abstract int getState();

	/** Resets (powers up) the card and returns its ATR. */
	public abstract byte[] powerUp();

	/** Sends the command APDU in apdu[off..off+len) and returns the response with status word. */
	public abstract byte[] send(int node, byte[] apdu, int off, int len);

	/** Remote terminal: the simulator on host:port. */
	static class Remote extends JCTerminal {
		private static final long CONNECT_WAIT = 5000;
		private final String host;
		private final int port;
		private Socket socket;
		private DataInputStream in;
		private DataOutputStream out;

		Remote(String opts) {
			if (opts == null || opts.lastIndexOf(':') < 0)
				throw new JCException("Remote terminal needs \"host:port\", got \"" + opts + "\"");
			int c = opts.lastIndexOf(':');
			host = opts.substring(0, c).trim().length() == 0 ? "localhost" : opts.substring(0, c).trim();
			try {
				port = Integer.parseInt(opts.substring(c + 1).trim());
			} catch (NumberFormatException e) {
				throw new JCException("bad port in \"" + opts + "\"");
			}
			if (port <= 0 || port > 65535)
				throw new JCException("bad port in \"" + opts + "\"");
		}

		public synchronized void open() {
			if (socket != null)
				return;
			// a simulator started just before may not listen yet: connection refusals are
			// retried for CONNECT_WAIT milliseconds
			long end = System.currentTimeMillis() + CONNECT_WAIT;
			while (true) {
				try {
					Socket s = new Socket();
					s.connect(new InetSocketAddress(host, port), 5000);
					s.setSoTimeout(60000);
					s.setTcpNoDelay(true);
					in = new DataInputStream(s.getInputStream());
					out = new DataOutputStream(s.getOutputStream());
					socket = s;
					return;
				} catch (ConnectException e) {
					if (System.currentTimeMillis() >= end)
						throw new JCException("cannot connect to " + host + ':' + port + ": " + e.getMessage(), e);
				} catch (IOException e) {
					throw new JCException("cannot connect to " + host + ':' + port + ": " + e.getMessage(), e);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					throw new JCException("interrupted while connecting to " + host + ':' + port);
				}
			}
		}

		public synchronized void close() {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					// closing anyway
				}
				socket = null;
			}
		}

		public synchronized int getState() {
			return socket != null && !socket.isClosed() ? STATE_OPEN | STATE_CARD_PRESENT : 0;
		}

		private synchronized byte[] exchange(byte[] b, int off, int len) {
			if (socket == null)
				throw new JCException("terminal " + this + " is not open");
			try {
				out.writeShort(len);
				out.write(b, off, len);
				out.flush();
				byte[] r = new byte[in.readUnsignedShort()];
				in.readFully(r);
				return r;
			} catch (IOException e) {
				close();
				throw new JCException("connection to " + host + ':' + port + " lost: " + e.getMessage(), e);
			}
		}

		public byte[] powerUp() {
			return exchange(new byte[0], 0, 0);
		}

		public byte[] send(int node, byte[] apdu, int off, int len) {
			if (len < 4)
				throw new JCException("APDU shorter than 4 bytes");
			return exchange(apdu, off, len);
		}

		public String toString() {
			return "Remote|" + host + ':' + port;
		}
	}

	/** PC/SC reader through javax.smartcardio. */
	static class Pcsc extends JCTerminal {
		private final String reader;
		private CardTerminal terminal;
		private Card card;

		Pcsc(String reader) {
			if (reader == null)
				throw new JCException("PC/SC terminal needs a reader name");
			this.reader = reader;
		}

		public void open() {
			try {
				List<CardTerminal> list = TerminalFactory.getDefault().terminals().list();
				for (CardTerminal t : list)
					if (t.getName().equals(reader))
						terminal = t;
			} catch (CardException | RuntimeException e) {
				throw new JCException("PC/SC not available: " + e.getMessage(), e);
			}
			if (terminal == null)
				throw new JCException("no PC/SC reader named \"" + reader + "\"");
		}

		public void close() {
			if (card != null) {
				try {
					card.disconnect(true);
				} catch (CardException e) {
					// closing anyway
				}
				card = null;
			}
			terminal = null;
		}

		public int getState() {
			if (terminal == null)
				return 0;
			try {
				return STATE_OPEN | (terminal.isCardPresent() ? STATE_CARD_PRESENT : 0);
			} catch (CardException e) {
				return STATE_OPEN;
			}
		}

		public byte[] powerUp() {
			if (terminal == null)
				throw new JCException("terminal " + this + " is not open");
			try {
				if (card != null)
					card.disconnect(true);
				card = terminal.connect("*");
				return card.getATR().getBytes();
			} catch (CardException e) {
				throw new JCException("no card in " + reader + ": " + e.getMessage(), e);
			}
		}

		public byte[] send(int node, byte[] apdu, int off, int len) {
			if (card == null)
				powerUp();
			try {
				byte[] cmd = new byte[len];
				System.arraycopy(apdu, off, cmd, 0, len);
				return card.getBasicChannel().transmit(new CommandAPDU(cmd)).getBytes();
			} catch (CardException | IllegalArgumentException e) {
				throw new JCException("transmit failed: " + e.getMessage(), e);
			}
		}

		public String toString() {
			return "PCSC|" + reader;
		}
	}
}
