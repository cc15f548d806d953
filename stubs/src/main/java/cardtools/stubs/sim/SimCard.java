// Part of the card simulator stand-in (stubs/, a plain stand-in for the simulator program
// the plug-in starts; not from the outside card library): an in-memory card with a
// GlobalPlatform card manager (select, initialize update / external authenticate with secure
// channel protocol 01 at levels plain and MAC, install for load, load, install for install and
// make selectable, delete, get status, get data 9F7F), a memory access application (AID 16 x
// AA) that reads (INS B0) and writes (INS D6) a sparse 24-bit byte memory (address: CLA, P1,
// P2), and installed applet instances that can be selected. It runs no applet code: commands
// to an instance of the perf demo's applet go to PerfApplet, other commands to an applet answer
// 6D00.
package cardtools.stubs.sim;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cardtools.stubs.Bytes;
import cardtools.stubs.Scp01;

public class SimCard {
	public static final byte[] CM_AID = Bytes.parseHex("A000000003000000");
	public static final byte[] MEM_AID = Bytes.parseHex("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
	/** T=1 ATR, historical bytes "OFFCARD-SIM". */
	private static final byte[] ATR;
	static {
		byte[] hist = "OFFCARD-SIM".getBytes();
		byte[] a = new byte[4 + hist.length + 1];
		a[0] = 0x3B;
		a[1] = (byte) (0x80 | hist.length);
		a[2] = (byte) 0x80;
		a[3] = 0x01;
		System.arraycopy(hist, 0, a, 4, hist.length);
		byte tck = 0;
		for (int i = 1; i < a.length - 1; i++)
			tck ^= a[i];
		a[a.length - 1] = tck;
		ATR = a;
	}
	/** Key set version and the (ENC, MAC, KEK) key of the card manager. */
	private static final int KEYSET = 0xFF;
	private static final byte[] KEY = Bytes.parseHex("404142434445464748494A4B4C4D4E4F");
	/** Size of the simulated persistent memory the profiling figures count against. */
	public static final int PERSISTENT_SIZE = 0x10000;

	private static final int SEL_NONE = 0, SEL_CM = 1, SEL_MEM = 2, SEL_APP = 3;

	private static class Pkg {
		byte[] aid;
		int major, minor, size;
		final List<byte[]> applets = new ArrayList<byte[]>();
	}

	private static class Inst {
		byte[] aid, pkg, applet;
		int life, privs;
		PerfApplet perf;
	}

	/** What one connection (one card session) has selected and authenticated. */
	public static class Session {
		int selected = SEL_CM;
		byte[] hostCh, cardCh, sEnc, sMac, icv;
		boolean iuDone;
		int level = -1;
		byte[] loadAid;
		ByteArrayOutputStream loadBuf;
		int nextBlock;
		PerfApplet app;
	}

	private final Map<String, Pkg> packages = new LinkedHashMap<String, Pkg>();
	private final Map<String, Inst> instances = new LinkedHashMap<String, Inst>();
	private final Map<Integer, byte[]> pages = new HashMap<Integer, byte[]>();
	private final SecureRandom rnd = new SecureRandom();

	/** Powers the card up for a session and returns the ATR. */
	public synchronized byte[] reset(Session s) {
		s.selected = SEL_CM;
		s.level = -1;
		s.iuDone = false;
		s.loadBuf = null;
		return ATR.clone();
	}

	static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	static byte[] ok(byte[] data) {
		return Bytes.concat(data, sw(0x9000));
	}

	/** Answers one command APDU. */
	public synchronized byte[] process(Session s, byte[] apdu) {
		if (apdu.length < 4)
			return sw(0x6700);
		int cla = apdu[0] & 0xFF, ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		byte[] data = new byte[0];
		int le = -1;
		if (apdu.length == 5)
			le = apdu[4] & 0xFF;
		else if (apdu.length > 5) {
			int lc = apdu[4] & 0xFF;
			if (apdu.length != 5 + lc && apdu.length != 6 + lc)
				return sw(0x6700);
			data = Bytes.sub(apdu, 5, lc);
		}
		if (ins == 0xA4 && (cla & 0xFC) == 0)
			return select(s, p1, data);
		switch (s.selected) {
			case SEL_MEM:
				return memory(cla, ins, p1, p2, data, le);
			case SEL_CM:
				return cardManager(s, cla, ins, p1, p2, data);
			case SEL_APP:
				if (s.app != null)
					return s.app.process(apdu, p1, p2, data);
			default:
				return sw(0x6D00);
		}
	}

	private byte[] select(Session s, int p1, byte[] aid) {
		if (p1 != 0x04)
			return sw(0x6A86);
		if (Arrays.equals(aid, CM_AID)) {
			s.selected = SEL_CM;
			s.level = -1;
			s.iuDone = false;
			byte[] fci = Bytes.concat(new byte[] { (byte) 0x84, (byte) aid.length }, aid, Bytes.parseHex("A5049F6501FF"));
			return ok(Bytes.concat(new byte[] { 0x6F, (byte) fci.length }, fci));
		}
		if (Arrays.equals(aid, MEM_AID)) {
			s.selected = SEL_MEM;
			return sw(0x9000);
		}
		Inst in = instances.get(Bytes.hex(aid));
		if (in != null && (in.life & 0x07) == 0x07) {
			s.selected = SEL_APP;
			s.app = in.perf;
			return sw(0x9000);
		}
		return sw(0x6A82);
	}

	private byte[] memory(int cla, int ins, int p1, int p2, byte[] data, int le) {
		int addr = (cla << 16) | (p1 << 8) | p2;
		if (ins == 0xB0) {
			if (data.length > 0)
				return sw(0x6700);
			int n = le <= 0 ? 256 : le;
			byte[] r = new byte[n];
			for (int i = 0; i < n; i++)
				r[i] = readByte(addr + i);
			return ok(r);
		}
		if (ins == 0xD6) {
			if (data.length == 0)
				return sw(0x6700);
			for (int i = 0; i < data.length; i++)
				writeByte(addr + i, data[i]);
			return sw(0x9000);
		}
		return sw(0x6D00);
	}

	private byte readByte(int addr) {
		byte[] pg = pages.get((addr >> 8) & 0xFFFF);
		return pg == null ? 0 : pg[addr & 0xFF];
	}

	private void writeByte(int addr, byte b) {
		byte[] pg = pages.get((addr >> 8) & 0xFFFF);
		if (pg == null)
			pages.put((addr >> 8) & 0xFFFF, pg = new byte[256]);
		pg[addr & 0xFF] = b;
	}

	/** Stores an image into the memory (used for a fabkey image given at start). */
	public synchronized void writeMemory(int addr, byte[] data) {
		for (int i = 0; i < data.length; i++)
			writeByte(addr + i, data[i]);
	}

	private static void closeChannel(Session s) {
		s.level = -1;
		s.iuDone = false;
		s.sEnc = s.sMac = null;
	}

	private byte[] cardManager(Session s, int cla, int ins, int p1, int p2, byte[] data) {
		if (s.level == 1 && ins != 0x50 && ins != 0x82) {
			if ((cla & 0x04) == 0 || data.length < 8) {
				closeChannel(s);
				return sw(0x6982);
			}
			byte[] m = Bytes.concat(new byte[] { (byte) cla, (byte) ins, (byte) p1, (byte) p2, (byte) data.length },
					Bytes.sub(data, 0, data.length - 8));
			byte[] mac = Scp01.commandMac(s.sMac, s.icv, m);
			if (!Arrays.equals(mac, Bytes.sub(data, data.length - 8, 8))) {
				closeChannel(s);
				return sw(0x6982);
			}
			s.icv = mac;
			data = Bytes.sub(data, 0, data.length - 8);
		}
		boolean auth = s.level >= 0;
		switch (ins) {
			case 0x50:
				return initializeUpdate(s, p1, data);
			case 0x82:
				return externalAuthenticate(s, cla, p1, p2, data);
			case 0xCA:
				if (p1 == 0x9F && p2 == 0x7F)
					return ok(Bytes.concat(Bytes.parseHex("9F7F2A"), cplc()));
				return sw(0x6A88);
			case 0xF2:
				return auth ? getStatus(p1) : sw(0x6982);
			case 0xE6:
				return auth ? install(s, p1, data) : sw(0x6982);
			case 0xE8:
				return auth ? load(s, p1, p2, data) : sw(0x6982);
			case 0xE4:
				return auth ? delete(p2, data) : sw(0x6982);
		}
		return sw(0x6D00);
	}

	/** CPLC: IC fabricator, IC type, OS id, OS release date, OS release level, then serial data. */
	private static byte[] cplc() {
		byte[] c = new byte[42];
		c[4] = 'S';
		c[5] = 'T';
		c[8] = 0x01;
		return c;
	}

	private byte[] initializeUpdate(Session s, int keyset, byte[] hostCh) {
		closeChannel(s);
		if (hostCh.length != 8)
			return sw(0x6700);
		if (keyset != 0 && keyset != KEYSET)
			return sw(0x6A88);
		s.hostCh = hostCh;
		s.cardCh = new byte[8];
		rnd.nextBytes(s.cardCh);
		s.sEnc = Scp01.sessionKey(KEY, s.hostCh, s.cardCh);
		s.sMac = Scp01.sessionKey(KEY, s.hostCh, s.cardCh);
		s.iuDone = true;
		byte[] cc = Scp01.cardCryptogram(s.sEnc, s.hostCh, s.cardCh);
		return ok(Bytes.concat(new byte[10], new byte[] { (byte) KEYSET, 0x01 }, s.cardCh, cc));
	}

	private byte[] externalAuthenticate(Session s, int cla, int p1, int p2, byte[] data) {
		if (!s.iuDone)
			return sw(0x6985);
		s.iuDone = false;
		if (cla != 0x84 || data.length != 16)
			return sw(0x6700);
		byte[] mac = Scp01.commandMac(s.sMac, null,
				Bytes.concat(new byte[] { (byte) cla, (byte) 0x82, (byte) p1, (byte) p2, 16 }, Bytes.sub(data, 0, 8)));
		if (!Arrays.equals(mac, Bytes.sub(data, 8, 8))
				|| !Arrays.equals(Scp01.hostCryptogram(s.sEnc, s.hostCh, s.cardCh), Bytes.sub(data, 0, 8))) {
			closeChannel(s);
			return sw(0x6300);
		}
		if (p1 != 0 && p1 != 1)
			return sw(0x6A86);
		s.level = p1;
		s.icv = mac;
		return sw(0x9000);
	}

	private byte[] getStatus(int p1) {
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		if (p1 == 0x80)
			put(r, Bytes.lv(CM_AID), new byte[] { 0x0F, (byte) 0x9E });
		else if (p1 == 0x40) {
			for (Inst in : instances.values())
				put(r, Bytes.lv(in.aid), new byte[] { (byte) in.life, (byte) in.privs });
		} else if (p1 == 0x20 || p1 == 0x10) {
			for (Pkg p : packages.values()) {
				put(r, Bytes.lv(p.aid), new byte[] { 0x01, 0x00 });
				if (p1 == 0x10) {
					r.write(p.applets.size());
					for (byte[] a : p.applets)
						put(r, Bytes.lv(a));
				}
			}
		} else
			return sw(0x6A86);
		return r.size() == 0 ? sw(0x6A88) : ok(r.toByteArray());
	}

	private static void put(ByteArrayOutputStream r, byte[]... parts) {
		for (byte[] b : parts)
			r.write(b, 0, b.length);
	}

	/** Splits length-value fields; null when they do not fill data exactly. */
	private static List<byte[]> lvs(byte[] data) {
		List<byte[]> l = new ArrayList<byte[]>();
		int i = 0;
		while (i < data.length) {
			int n = data[i] & 0xFF;
			if (i + 1 + n > data.length)
				return null;
			l.add(Bytes.sub(data, i + 1, n));
			i += 1 + n;
		}
		return l;
	}

	private boolean known(byte[] aid) {
		String h = Bytes.hex(aid);
		return Arrays.equals(aid, CM_AID) || packages.containsKey(h) || instances.containsKey(h);
	}

	private byte[] install(Session s, int p1, byte[] data) {
		List<byte[]> f = lvs(data);
		if (p1 == 0x02) {
			if (f == null || f.size() < 2)
				return sw(0x6A80);
			if (known(f.get(0)))
				return sw(0x6985);
			if (f.get(1).length != 0 && !Arrays.equals(f.get(1), CM_AID))
				return sw(0x6A88);
			s.loadAid = f.get(0);
			s.loadBuf = new ByteArrayOutputStream();
			s.nextBlock = 0;
			return ok(new byte[] { 0 });
		}
		if ((p1 & 0x04) != 0) {
			if (f == null || f.size() < 5 || f.get(3).length != 1)
				return sw(0x6A80);
			Pkg p = packages.get(Bytes.hex(f.get(0)));
			if (p == null)
				return sw(0x6A88);
			boolean has = false;
			for (byte[] a : p.applets)
				has |= Arrays.equals(a, f.get(1));
			if (!has)
				return sw(0x6A88);
			if (known(f.get(2)))
				return sw(0x6985);
			byte[] par = f.get(4);
			if (par.length < 2 || (par[0] & 0xFF) != 0xC9 || (par[1] & 0xFF) != par.length - 2)
				return sw(0x6A80);
			Inst in = new Inst();
			in.pkg = p.aid;
			in.applet = f.get(1);
			in.aid = f.get(2);
			in.privs = f.get(3)[0] & 0xFF;
			in.life = (p1 & 0x08) != 0 ? 0x07 : 0x03;
			if (Arrays.equals(in.applet, PerfApplet.AID))
				in.perf = new PerfApplet();
			instances.put(Bytes.hex(in.aid), in);
			return ok(new byte[] { 0 });
		}
		return sw(0x6A86);
	}

	private byte[] load(Session s, int p1, int p2, byte[] data) {
		if (s.loadBuf == null)
			return sw(0x6985);
		if (p2 != (s.nextBlock & 0xFF)) {
			s.loadBuf = null;
			return sw(0x6A86);
		}
		s.loadBuf.write(data, 0, data.length);
		s.nextBlock++;
		if ((p1 & 0x80) == 0)
			return ok(new byte[0]);
		byte[] lf = s.loadBuf.toByteArray();
		s.loadBuf = null;
		Pkg p = parseLoadFile(lf);
		if (p == null || !Arrays.equals(p.aid, s.loadAid))
			return sw(0x6A80);
		p.size = lf.length;
		packages.put(Bytes.hex(p.aid), p);
		return ok(new byte[] { 0 });
	}

	/** Reads package AID, version and applet AIDs from a load file; null when malformed. */
	private static Pkg parseLoadFile(byte[] lf) {
		try {
			int i = 0;
			if ((lf[i] & 0xFF) == 0xE2) {
				i++;
				int[] len = berLength(lf, i);
				i = len[1] + len[0];
			}
			if ((lf[i++] & 0xFF) != 0xC4)
				return null;
			int[] len = berLength(lf, i);
			i = len[1];
			int end = i + len[0];
			if (end != lf.length)
				return null;
			Pkg p = null;
			List<byte[]> applets = new ArrayList<byte[]>();
			while (i < end) {
				int tag = lf[i] & 0xFF;
				int size = ((lf[i + 1] & 0xFF) << 8) | (lf[i + 2] & 0xFF);
				int b = i + 3;
				if (tag == 1) {
					if (((lf[b] & 0xFF) << 24 | (lf[b + 1] & 0xFF) << 16 | (lf[b + 2] & 0xFF) << 8 | (lf[b + 3] & 0xFF)) != 0xDECAFFED)
						return null;
					p = new Pkg();
					p.minor = lf[b + 7] & 0xFF;
					p.major = lf[b + 8] & 0xFF;
					p.aid = Bytes.sub(lf, b + 10, lf[b + 9] & 0xFF);
				} else if (tag == 3) {
					int k = b + 1;
					for (int n = lf[b] & 0xFF; n > 0; n--) {
						applets.add(Bytes.sub(lf, k + 1, lf[k] & 0xFF));
						k += 1 + (lf[k] & 0xFF) + 2;
					}
				}
				i = b + size;
			}
			if (p == null || i != end)
				return null;
			p.applets.addAll(applets);
			return p;
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	/** {length, offset after the length bytes}. */
	private static int[] berLength(byte[] b, int i) {
		int l = b[i] & 0xFF;
		if (l < 0x80)
			return new int[] { l, i + 1 };
		if (l == 0x81)
			return new int[] { b[i + 1] & 0xFF, i + 2 };
		if (l == 0x82)
			return new int[] { ((b[i + 1] & 0xFF) << 8) | (b[i + 2] & 0xFF), i + 3 };
		throw new ArrayIndexOutOfBoundsException("bad length");
	}

	private byte[] delete(int p2, byte[] data) {
		if (data.length < 2 || (data[0] & 0xFF) != 0x4F || (data[1] & 0xFF) != data.length - 2)
			return sw(0x6A80);
		byte[] aid = Bytes.sub(data, 2, data.length - 2);
		String h = Bytes.hex(aid);
		if (Arrays.equals(aid, CM_AID))
			return sw(0x6985);
		if (instances.remove(h) != null)
			return ok(new byte[] { 0 });
		if (!packages.containsKey(h))
			return sw(0x6A88);
		boolean used = false;
		for (Inst in : instances.values())
			used |= Arrays.equals(in.pkg, aid);
		if (used && (p2 & 0x80) == 0)
			return sw(0x6985);
		for (Iterator<Inst> it = instances.values().iterator(); it.hasNext();)
			if (Arrays.equals(it.next().pkg, aid))
				it.remove();
		packages.remove(h);
		return ok(new byte[] { 0 });
	}

	/** Persistent bytes in use: loaded packages, installed instances (their AIDs) and written memory pages. */
	public synchronized int persistentUsed() {
		int n = pages.size() * 256;
		for (Pkg p : packages.values())
			n += p.size;
		for (Inst in : instances.values())
			n += in.aid.length + 2;
		return n;
	}

	public synchronized int packageCount() {
		return packages.size();
	}

	public synchronized int appletCount() {
		return instances.size();
	}
}
