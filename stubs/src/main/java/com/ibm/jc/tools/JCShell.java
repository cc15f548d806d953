// Stand-in for the outside card library's com.ibm.jc.tools.JCShell (stubs/, not the real
// library): a line interpreter for card commands. Shell commands: /term|/terminal ["spec"],
// /close, /card [-a aid] [-c class], /atr, /select <aid>, /send <apdu>, /mode [trace=on|off]
// [echo=on|off], /register <name> <aid> <class>, /exit, help [cmd], "/<script file>". Other
// commands go to the active applet plug-in (the card manager after /card) and then to the
// registered plug-ins. ${name} in a line is replaced from the environment or the plug-ins.
package com.ibm.jc.tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ibm.jc.CardManager;
import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.JCTerminal;
import com.ibm.jc.JCard;

import cardtools.stubs.Bytes;

public class JCShell {
	/** Receives the shell's events. */
	public interface ShellListener {
		/** kind 1: quit asked; 2: trace mode changed (Boolean); 7: script path asked (String[1] to fill); 8: dialog (Object[]). */
		void handleEvent(int kind, Object info);

		/** Called after every command line. */
		void commandCompleted();
	}

	public static final int EVENT_QUIT = 1, EVENT_TRACE = 2, EVENT_SCRIPT_PATH = 7, EVENT_DIALOG = 8;

	private static PrintStream out = System.out;
	private static ShellListener listener;
	private static ClassLoader loader;
	private static JCTerminal term;
	private static JCard card;
	private static JCShellPlugin appletPlugin;
	private static final Map<String, JCShellPlugin> plugins = new LinkedHashMap<String, JCShellPlugin>();
	private static boolean trace, echo;
	private static String lastError, lastResponse;
	private static int depth;

	private JCShell() {
	}

	/** Starts a fresh session printing to ps; each argument is a script file run at once. */
	public static synchronized void initialize(PrintStream ps, String[] args) throws IOException {
		out = ps;
		closeTerminal();
		plugins.clear();
		trace = echo = false;
		lastError = lastResponse = null;
		for (int i = 0; args != null && i < args.length; i++)
			if (!runScript(args[i]))
				throw new IOException("script " + args[i] + " failed: " + lastError);
	}

	public static void setClassLoader(ClassLoader cl) {
		loader = cl;
	}

	public static void setShellListener(ShellListener l) {
		listener = l;
	}

	public static synchronized String getPrompt() {
		if (appletPlugin instanceof CardManagerPlugin)
			return "cm>";
		if (card != null)
			return "card>";
		return "offline>";
	}

	public static synchronized JCShellPlugin getAppletPlugin() {
		return appletPlugin;
	}

	public static void println(String s) {
		out.println(s);
		out.flush();
	}

	public static synchronized boolean isRemoteConnected() {
		return term != null && term.toString().startsWith("Remote|") && (term.getState() & JCTerminal.STATE_OPEN) != 0;
	}

	public static synchronized void resetError() {
		lastError = null;
	}

	public static synchronized boolean hasLastError() {
		return lastError != null;
	}

	public static synchronized String getLastError() {
		return lastError;
	}

	/** Hex of the last card response of /send or /select, status word included. */
	public static synchronized String getLastResponse() {
		return lastResponse;
	}

	/**
	 * Runs one command line; false when it failed (the error is kept for getLastError). The output
	 * stream is flushed after each line, so a buffering stream hands on the line's output at once.
	 */
	public static boolean lineInput(String line) {
		boolean ok;
		synchronized (JCShell.class) {
			ok = exec(line);
			out.flush();
		}
		if (listener != null)
			listener.commandCompleted();
		return ok;
	}

	private static boolean error(String msg) {
		lastError = msg;
		out.println("Error: " + msg);
		return false;
	}

	private static boolean exec(String line) {
		try {
			List<String> tok = tokenize(expand(line));
			if (tok.isEmpty())
				return true;
			String cmd = tok.get(0);
			String[] args = tok.subList(1, tok.size()).toArray(new String[0]);
			return dispatch(cmd, args);
		} catch (JCException | UnsupportedOperationException | IllegalArgumentException e) {
			return error(e.getMessage());
		} catch (RuntimeException e) {
			return error(e.toString());
		}
	}

	/** Splits at blanks; double quotes group (and are dropped). */
	static List<String> tokenize(String line) {
		List<String> tok = new ArrayList<String>();
		StringBuilder cur = null;
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"') {
				quoted = !quoted;
				if (cur == null)
					cur = new StringBuilder();
			} else if (!quoted && Character.isWhitespace(c)) {
				if (cur != null)
					tok.add(cur.toString());
				cur = null;
			} else {
				if (cur == null)
					cur = new StringBuilder();
				cur.append(c);
			}
		}
		if (quoted)
			throw new JCException("unbalanced quotes in: " + line);
		if (cur != null)
			tok.add(cur.toString());
		return tok;
	}

	private static String expand(String line) {
		int i;
		while ((i = line.indexOf("${")) >= 0) {
			int e = line.indexOf('}', i);
			if (e < 0)
				throw new JCException("unterminated ${ in: " + line);
			String name = line.substring(i + 2, e);
			String v = System.getenv(name);
			for (JCShellPlugin p : plugins.values())
				if (v == null)
					v = p.getSpecialVariable(name);
			if (v == null)
				throw new JCException("unknown variable ${" + name + "}");
			line = line.substring(0, i) + v + line.substring(e + 1);
		}
		return line;
	}

	private static boolean dispatch(String cmd, String[] args) {
		if (cmd.equals("/term") || cmd.equals("/terminal"))
			return terminal(args);
		if (cmd.equals("/close")) {
			closeTerminal();
			return true;
		}
		if (cmd.equals("/card"))
			return cardCmd(args);
		if (cmd.equals("/atr"))
			return atr();
		if (cmd.equals("/select"))
			return select(args);
		if (cmd.equals("/send"))
			return send(args);
		if (cmd.equals("/mode"))
			return mode(args);
		if (cmd.equals("/register"))
			return register(args);
		if (cmd.equals("/exit") || cmd.equals("/quit")) {
			if (listener != null)
				listener.handleEvent(EVENT_QUIT, null);
			return true;
		}
		if (cmd.equals("help") || cmd.equals("/help"))
			return help(args);
		if (cmd.startsWith("/") && cmd.length() > 1)
			return runScript(cmd.substring(1));
		JCShellPlugin[] owner = new JCShellPlugin[1];
		int no = find(cmd, owner);
		if (no < 0) {
			if (appletPlugin == null && card != null)
				return error("unknown command: " + cmd + " (card manager commands need /card first)");
			return error("unknown command: " + cmd);
		}
		owner[0].execute(JCShellPlugin.MODE_EXECUTE, cmd, no, args);
		return true;
	}

	private static int find(String cmd, JCShellPlugin[] owner) {
		List<JCShellPlugin> all = new ArrayList<JCShellPlugin>();
		if (appletPlugin != null)
			all.add(appletPlugin);
		all.addAll(plugins.values());
		for (JCShellPlugin p : all) {
			String[] c = p.getCommands();
			for (int i = 0; i < c.length; i++)
				if (c[i].equals(cmd)) {
					owner[0] = p;
					return i;
				}
		}
		return -1;
	}

	private static boolean help(String[] args) {
		if (args.length > 0) {
			JCShellPlugin[] owner = new JCShellPlugin[1];
			int no = find(args[0], owner);
			if (no < 0)
				return error("no help for " + args[0]);
			owner[0].execute(JCShellPlugin.MODE_HELP, args[0], no, new String[0]);
			return true;
		}
		out.println("/term \"<spec>\", /close, /card [-a <aid>] [-c <class>], /atr, /select <aid>, /send <apdu>,");
		out.println("/mode trace=on|off echo=on|off, /register <name> <aid> <class>, /exit, /<script>");
		List<JCShellPlugin> all = new ArrayList<JCShellPlugin>();
		if (appletPlugin != null)
			all.add(appletPlugin);
		all.addAll(plugins.values());
		for (JCShellPlugin p : all)
			for (int i = 0; i < p.getCommands().length; i++)
				p.execute(JCShellPlugin.MODE_USAGE, p.getCommand(i), i, new String[0]);
		return true;
	}

	private static void closeTerminal() {
		if (term != null) {
			try {
				term.close();
			} catch (RuntimeException e) {
				// closing anyway
			}
		}
		term = null;
		card = null;
		appletPlugin = null;
	}

	private static boolean terminal(String[] args) {
		if (args.length == 0) {
			out.println(term == null ? "no terminal" : "terminal " + term);
			return true;
		}
		closeTerminal();
		JCTerminal t = JCTerminal.getInstance(args[0], args.length > 1 ? args[1] : null);
		out.println("--Opening terminal " + t);
		t.open();
		try {
			JCard c = new JCard(t, null, 5000);
			c.setTrace(trace ? out : null);
			term = t;
			card = c;
		} catch (JCException e) {
			t.close();
			throw e;
		}
		out.println("ATR=" + JCInfo.detailedATR(card.getATR()));
		return true;
	}

	private static JCard needCard() {
		if (card == null)
			throw new JCException("no terminal open (use /term first)");
		return card;
	}

	private static boolean cardCmd(String[] args) {
		JCard c = needCard();
		byte[] aid = CardManager.daid;
		String cls = CardManager.class.getName();
		for (int i = 0; i < args.length; i++) {
			if ("-a".equals(args[i]) && i + 1 < args.length)
				aid = Bytes.parseHex(args[++i]);
			else if ("-c".equals(args[i]) && i + 1 < args.length)
				cls = args[++i];
			else
				return error("usage: /card [-a <aid>] [-c <class>]");
		}
		CardManager cm;
		try {
			Class<?> k = loader != null ? Class.forName(cls, true, loader) : Class.forName(cls);
			cm = (CardManager) k.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			return error("cannot create card manager " + cls + ": " + e);
		}
		cm.setCard(c);
		cm.setAID(aid);
		appletPlugin = null;
		byte[] fci = cm.select();
		out.println("card manager " + Bytes.hex(aid) + " selected" + (fci.length > 0 ? ", FCI " + Bytes.hex(fci) : ""));
		appletPlugin = new CardManagerPlugin(cm);
		return true;
	}

	private static boolean atr() {
		JCard c = needCard();
		appletPlugin = null;
		c.reset();
		out.println("ATR=" + JCInfo.detailedATR(c.getATR()));
		return true;
	}

	private static boolean exchange(byte[] apdu) {
		JCard c = needCard();
		byte[] r = c.send(apdu);
		lastResponse = Bytes.hex(r);
		int sw = Bytes.sw(r);
		if (r.length > 2)
			out.println(JCInfo.dataToString(r, 0, r.length - 2));
		out.println("Status: " + Bytes.hex(r, r.length - 2, 2));
		if (sw != 0x9000)
			return error("card returned status " + Bytes.hex(r, r.length - 2, 2));
		return true;
	}

	private static boolean select(String[] args) {
		if (args.length != 1)
			return error("usage: /select <aid>");
		byte[] aid = Bytes.parseHex(args[0]);
		appletPlugin = null;
		return exchange(Bytes.concat(new byte[] { 0, (byte) 0xA4, 4, 0 }, Bytes.lv(aid), new byte[] { 0 }));
	}

	private static boolean send(String[] args) {
		StringBuilder sb = new StringBuilder();
		for (String a : args)
			sb.append(a);
		byte[] apdu = Bytes.parseHex(sb.toString());
		if (apdu.length < 4)
			return error("usage: /send <hex APDU of at least 4 bytes>");
		return exchange(apdu);
	}

	private static boolean mode(String[] args) {
		if (args.length == 0) {
			out.println("trace=" + (trace ? "on" : "off") + " echo=" + (echo ? "on" : "off"));
			return true;
		}
		for (String a : args) {
			int eq = a.indexOf('=');
			String k = eq < 0 ? a : a.substring(0, eq);
			String v = eq < 0 ? "on" : a.substring(eq + 1);
			if (!"on".equals(v) && !"off".equals(v))
				return error("/mode " + k + " takes on or off");
			boolean on = "on".equals(v);
			if ("trace".equals(k)) {
				trace = on;
				if (card != null)
					card.setTrace(on ? out : null);
				if (listener != null)
					listener.handleEvent(EVENT_TRACE, Boolean.valueOf(on));
			} else if ("echo".equals(k))
				echo = on;
			else
				return error("unknown mode " + k);
		}
		return true;
	}

	private static boolean register(String[] args) {
		if (args.length != 3)
			return error("usage: /register <name> <aid> <class>");
		try {
			Class<?> k = loader != null ? Class.forName(args[2], true, loader) : Class.forName(args[2]);
			JCShellPlugin p = (JCShellPlugin) k.getDeclaredConstructor().newInstance();
			plugins.put(args[0], p);
		} catch (ReflectiveOperationException | ClassCastException | LinkageError e) {
			return error("cannot register " + args[2] + ": " + e);
		}
		return true;
	}

	/** Interactive use: reads command lines from standard input. */
	public static void main(String[] args) throws IOException {
		initialize(System.out, args);
		BufferedReader in = new BufferedReader(new java.io.InputStreamReader(System.in));
		String l;
		System.out.print(getPrompt() + " ");
		System.out.flush();
		while ((l = in.readLine()) != null) {
			lineInput(l);
			System.out.print(getPrompt() + " ");
			System.out.flush();
		}
		closeTerminal();
	}

	private static boolean runScript(String name) {
		File f = new File(name);
		if (!f.isAbsolute() && listener != null) {
			String[] base = new String[1];
			listener.handleEvent(EVENT_SCRIPT_PATH, base);
			if (base[0] != null)
				f = new File(base[0], name);
		}
		if (depth > 16)
			return error("scripts nested too deeply");
		List<String> lines = new ArrayList<String>();
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			String l;
			while ((l = r.readLine()) != null)
				lines.add(l);
		} catch (IOException e) {
			return error("cannot read script " + f + ": " + e.getMessage());
		}
		depth++;
		try {
			for (String l : lines) {
				String t = l.trim();
				if (t.length() == 0 || t.startsWith("#") || t.startsWith("//"))
					continue;
				if (echo)
					out.println(getPrompt() + " " + t);
				if (!exec(t))
					return false;
			}
		} finally {
			depth--;
		}
		return true;
	}
}
