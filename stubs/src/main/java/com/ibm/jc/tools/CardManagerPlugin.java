// Stand-in for the outside card library's com.ibm.jc.tools.CardManagerPlugin (stubs/, not
// the real library): the JCShell applet plug-in that is active after "/card"; its commands
// drive the card manager: set-key, init-update, ext-auth, upload, install, delete, card-info.
package com.ibm.jc.tools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.ibm.jc.CapFile;
import com.ibm.jc.CardManager;
import com.ibm.jc.JCException;
import com.ibm.jc.JCInfo;
import com.ibm.jc.OPKey;

import cardtools.stubs.Bytes;

public class CardManagerPlugin extends JCShellPlugin {
	private static final String[] CMDS = { "set-key", "init-update", "ext-auth", "upload", "install",
			"delete", "card-info" };
	private static final String[] USAGE = {
		"set-key <keyset>/<id>/<type>/<hexkey> ...", "Set card manager keys, e.g. 255/1/DES-ECB/4041...4F",
		"init-update [<keyset>]", "Initialize update with the key set (0: card default)",
		"ext-auth [plain|mac|<level>]", "External authenticate, opens the secure channel",
		"upload [-d] [-b <blocksize>] <capfile>", "Install for load and load a CAP file (-d: with Debug component)",
		"install [-i <instAID>] [-t -l -d -m -p -s -b -e] [-q <params>] <pkgAID> <appletAID>",
		"Install for install and make selectable; -q C9#(<hex>) gives install parameters",
		"delete [-r] <AID>", "Delete an applet instance or package (-r: with related objects)",
		"card-info", "List card manager, applets and packages (get status)",
	};
	private static final String[] FLAGS = { "-t", "-l", "-d", "-m", "-p", "-s", "-b", "-e" };
	private static final int[] PRIVS = { 0x08, 0x10, 0x04, 0x01, 0x02, 0x80, 0x40, 0x20 };

	private final CardManager cm;

	public CardManagerPlugin(CardManager cm) {
		this.cm = cm;
	}

	public CardManager getCardManager() {
		return cm;
	}

	public String[] getCommands() {
		return CMDS.clone();
	}

	public void execute(int mode, String cmd, int cmdNo, String[] argv) {
		if (mode == MODE_USAGE || mode == MODE_HELP) {
			JCShell.println("usage: " + USAGE[cmdNo * 2]);
			if (mode == MODE_HELP)
				JCShell.println("       " + USAGE[cmdNo * 2 + 1]);
			return;
		}
		if (mode != MODE_EXECUTE)
			throwModeNotSupported(mode);
		switch (cmdNo) {
			case 0:
				setKeys(argv);
				break;
			case 1:
				cm.initializeUpdate(argv.length > 0 ? number(argv[0]) : 0, 0, 0);
				JCShell.println("initialize update done, card cryptogram verified");
				break;
			case 2:
				cm.externalAuthenticate(level(argv.length > 0 ? argv[0] : "plain"));
				JCShell.println("secure channel open");
				break;
			case 3:
				upload(argv);
				break;
			case 4:
				install(argv);
				break;
			case 5:
				delete(argv);
				break;
			case 6:
				cardInfo();
				break;
		}
	}

	private static int number(String s) {
		try {
			return Integer.decode(s).intValue();
		} catch (NumberFormatException e) {
			throw new JCException("not a number: " + s);
		}
	}

	private static byte[] aid(String s) {
		try {
			byte[] a = Bytes.parseHex(s);
			if (a.length < 5 || a.length > 16)
				throw new JCException("AID " + s + " must have 5 to 16 bytes");
			return a;
		} catch (IllegalArgumentException e) {
			throw new JCException("bad AID: " + e.getMessage());
		}
	}

	private static int level(String s) {
		String[] names = { "plain", "mac", "enc", "rmac", "crmac", "crmacenc" };
		int[] vals = { 0, 1, 3, 16, 17, 19 };
		for (int i = 0; i < names.length; i++)
			if (names[i].equalsIgnoreCase(s))
				return vals[i];
		return number(s);
	}

	private void setKeys(String[] argv) {
		if (argv.length == 0)
			throw new JCException("usage: " + USAGE[0]);
		int[] ki = new int[3];
		for (String k : argv) {
			byte[] mat = OPKeyData.parseKey(k, ki, 3);
			cm.setKey(new OPKey(ki[0], ki[1], ki[2], mat));
		}
		JCShell.println(argv.length + " key(s) set");
	}

	private void upload(String[] argv) {
		boolean debug = false;
		int bs = 0;
		String path = null;
		for (int i = 0; i < argv.length; i++) {
			if ("-d".equals(argv[i]))
				debug = true;
			else if ("-b".equals(argv[i]) && i + 1 < argv.length)
				bs = number(argv[++i]);
			else if (path == null)
				path = argv[i];
			else
				throw new JCException("usage: " + USAGE[6]);
		}
		if (path == null)
			throw new JCException("usage: " + USAGE[6]);
		CapFile cap;
		try {
			cap = new CapFile(path, null);
		} catch (IOException e) {
			throw new JCException("cannot read CAP file " + path + ": " + e.getMessage(), e);
		}
		byte[] sd = cm.getAID();
		cm.installForLoad(cap.pkgId, 0, cap.pkgId.length, sd, 0, sd.length, null, 0, null, 0, 0, null, 0);
		int n = cm.load(cap, null, debug ? 0 : CardManager.LOAD_NO_DEBUG, null, bs);
		JCShell.println("package " + cap.pkg + " (" + Bytes.hex(cap.pkgId) + ") loaded, " + n + " bytes");
	}

	private void install(String[] argv) {
		byte[] inst = null, params = null;
		int privs = 0;
		List<String> rest = new ArrayList<String>();
		for (int i = 0; i < argv.length; i++) {
			String a = argv[i];
			int f = -1;
			for (int k = 0; k < FLAGS.length; k++)
				if (FLAGS[k].equals(a))
					f = k;
			if (f >= 0)
				privs |= PRIVS[f];
			else if ("-i".equals(a) && i + 1 < argv.length)
				inst = aid(argv[++i]);
			else if ("-q".equals(a) && i + 1 < argv.length)
				params = tlv(argv[++i]);
			else if (a.startsWith("-"))
				throw new JCException("unknown install option " + a);
			else
				rest.add(a);
		}
		if (rest.size() != 2)
			throw new JCException("usage: " + USAGE[8]);
		byte[] pkg = aid(rest.get(0));
		byte[] app = aid(rest.get(1));
		if (inst == null)
			inst = app;
		if (params == null)
			params = new byte[] { (byte) 0xC9, 0 };
		cm.installForInstallAndMakeSelectable(pkg, 0, pkg.length, app, 0, app.length, inst, 0, inst.length,
				privs, params, 0, params.length, null, 0);
		JCShell.println("applet " + Bytes.hex(app) + " installed as " + Bytes.hex(inst));
	}

	/** "C9#(0102)" gives C9 02 01 02; plain hex is taken as it is. */
	static byte[] tlv(String s) {
		try {
			int h = s.indexOf("#(");
			if (h > 0 && s.endsWith(")")) {
				byte[] tag = Bytes.parseHex(s.substring(0, h));
				byte[] val = Bytes.parseHex(s.substring(h + 2, s.length() - 1));
				if (val.length > 255)
					throw new JCException("value of " + s + " too long");
				return Bytes.concat(tag, Bytes.lv(val));
			}
			return Bytes.parseHex(s);
		} catch (IllegalArgumentException e) {
			throw new JCException("bad parameter " + s + ": " + e.getMessage());
		}
	}

	private void delete(String[] argv) {
		boolean related = false;
		String a = null;
		for (String s : argv) {
			if ("-r".equals(s))
				related = true;
			else if (a == null)
				a = s;
			else
				throw new JCException("usage: " + USAGE[10]);
		}
		if (a == null)
			throw new JCException("usage: " + USAGE[10]);
		byte[] obj = aid(a);
		cm.deleteObject(obj, 0, obj.length, related);
		JCShell.println(Bytes.hex(obj) + " deleted");
	}

	private static String lifeCycle(int kind, int lc) {
		if (kind == 0x80) {
			switch (lc) {
				case 0x01: return "OP_READY";
				case 0x07: return "INITIALIZED";
				case 0x0F: return "SECURED";
				case 0x7F: return "CARD_LOCKED";
				case 0xFF: return "TERMINATED";
			}
		} else if (kind == 0x40) {
			if (lc == 0x03) return "INSTALLED";
			if (lc == 0x07) return "SELECTABLE";
			if ((lc & 0x83) == 0x83) return "LOCKED";
			if (lc > 0x07) return "PERSONALIZED";
		} else if (lc == 0x01)
			return "LOADED";
		return "0x" + Integer.toHexString(lc);
	}

	private void cardInfo() {
		for (byte[] e : cm.getStatus(0x80))
			JCShell.println("Card Manager AID   :  " + JCInfo.dataToString(e, 1, e[0] & 0xFF)
					+ "\nCard Manager state :  " + lifeCycle(0x80, e[1 + (e[0] & 0xFF)] & 0xFF));
		for (byte[] e : cm.getStatus(0x40)) {
			int n = e[0] & 0xFF;
			JCShell.println("    Application:  " + lifeCycle(0x40, e[1 + n] & 0xFF) + " (privileges "
					+ Bytes.hex(e, 2 + n, 1) + ")  \"" + Bytes.hex(e, 1, n) + "\"");
		}
		for (byte[] e : cm.getStatus(0x10)) {
			int n = e[0] & 0xFF;
			JCShell.println("    Load File  :  " + lifeCycle(0x10, e[1 + n] & 0xFF) + "  \"" + Bytes.hex(e, 1, n) + "\"");
			int i = 3 + n;
			int m = i < e.length ? e[i++] & 0xFF : 0;
			for (int k = 0; k < m; k++) {
				int l = e[i] & 0xFF;
				JCShell.println("     Module    :  \"" + Bytes.hex(e, i + 1, l) + "\"");
				i += 1 + l;
			}
		}
	}
}
