// Stand-in for the outside card library's com.ibm.jc.CardManager (stubs/, not the real
// library): talks GlobalPlatform to the card manager (issuer security domain) of a card:
// select, initialize update / external authenticate (secure channel protocol 01, security
// levels plain and MAC), install for load, load, install for install, delete, get status and
// get data (CPLC).
package com.ibm.jc;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cardtools.stubs.Bytes;
import cardtools.stubs.Scp01;

public class CardManager {
	/** Default card manager AID. */
	public static final byte[] daid = { (byte) 0xA0, 0, 0, 0, 3, 0, 0, 0 };

	/** Security levels for externalAuthenticate. */
	public static final int LEVEL_PLAIN = 0, LEVEL_MAC = 1;
	/** load() option: leave out the Debug component. */
	public static final int LOAD_NO_DEBUG = 1;

	private JCard card;
	private byte[] aid = daid.clone();
	private final Map<Integer, OPKey> keys = new HashMap<Integer, OPKey>();
	private final SecureRandom rnd = new SecureRandom();

	// secure channel state
	private byte[] hostCh, cardCh, sEnc, sMac, icv;
	private int level = -1;

	public CardManager() {
	}

	public CardManager(JCard card, byte[] aid) {
		setCard(card);
		setAID(aid);
	}

	public void setCard(JCard card) {
		this.card = card;
		level = -1;
	}

	public JCard getCard() {
		return card;
	}

	public void setAID(byte[] aid) {
		this.aid = aid == null ? daid.clone() : aid.clone();
	}

	public byte[] getAID() {
		return aid.clone();
	}

	public void setKey(OPKey key) {
		keys.put((key.getKeyset() << 8) | key.getId(), key);
	}

	/** True after a successful external authenticate (until the next select). */
	public boolean isAuthenticated() {
		return level >= 0;
	}

	/** Builds header, Lc and data (no Le); data may be null. */
	private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(cla);
		b.write(ins);
		b.write(p1);
		b.write(p2);
		if (data != null) {
			if (data.length > 255)
				throw new JCException("command data longer than 255 bytes");
			b.write(data.length);
			b.write(data, 0, data.length);
		}
		return b.toByteArray();
	}

	/** Sends a command (wrapped with a C-MAC under security level MAC) and checks for 9000. */
	private byte[] transmit(String what, byte[] cmd, boolean le) {
		if (card == null)
			throw new JCException("no card set for the card manager");
		if (level == LEVEL_MAC) {
			byte[] m = cmd.clone();
			m[0] |= 0x04;
			if (m.length == 4)
				m = Bytes.concat(m, new byte[] { 0 });
			m[4] = (byte) ((m[4] & 0xFF) + 8);
			icv = Scp01.commandMac(sMac, icv, m);
			cmd = Bytes.concat(m, icv);
		}
		if (le)
			cmd = Bytes.concat(cmd, new byte[] { 0 });
		byte[] r = card.send(cmd);
		int sw = Bytes.sw(r);
		if (sw != 0x9000)
			throw new JCException(what + " failed, status " + Integer.toHexString(sw).toUpperCase(), sw);
		return Bytes.sub(r, 0, r.length - 2);
	}

	/** Selects the card manager; returns its FCI. Ends any secure channel. */
	public byte[] select() {
		level = -1;
		return transmit("select " + Bytes.hex(aid), apdu(0x00, 0xA4, 0x04, 0x00, aid), true);
	}

	/**
	 * INITIALIZE UPDATE with the given key set version (0: the card's default) and key index
	 * (0: default), checks the card cryptogram. scp 0 or 1 asks for protocol 01.
	 */
	public byte[] initializeUpdate(int keyset, int keyId, int scp) {
		if (scp != 0 && scp != 1)
			throw new JCException("secure channel protocol " + scp + " is not supported");
		level = -1;
		hostCh = new byte[8];
		rnd.nextBytes(hostCh);
		byte[] r = transmit("initialize update", apdu(0x80, 0x50, keyset, keyId, hostCh), true);
		if (r.length != 28)
			throw new JCException("initialize update: response of " + r.length + " bytes, 28 expected");
		int kv = r[10] & 0xFF;
		if ((r[11] & 0xFF) != 1)
			throw new JCException("card uses secure channel protocol " + (r[11] & 0xFF) + ", only 01 is supported");
		cardCh = Bytes.sub(r, 12, 8);
		int id = keyId == 0 ? 1 : keyId;
		OPKey enc = keys.get((kv << 8) | id);
		OPKey mac = keys.get((kv << 8) | (id + 1));
		if (enc == null || mac == null)
			throw new JCException("no keys set for key set " + kv);
		sEnc = Scp01.sessionKey(enc.getKey(), hostCh, cardCh);
		sMac = Scp01.sessionKey(mac.getKey(), hostCh, cardCh);
		byte[] cc = Scp01.cardCryptogram(sEnc, hostCh, cardCh);
		if (!java.util.Arrays.equals(cc, Bytes.sub(r, 20, 8))) {
			sEnc = sMac = null;
			throw new JCException("card cryptogram does not match: wrong keys for key set " + kv);
		}
		return r;
	}

	/** EXTERNAL AUTHENTICATE with the host cryptogram; opens the channel at the given level. */
	public void externalAuthenticate(int lvl) {
		if (sEnc == null)
			throw new JCException("external authenticate needs a successful initialize update first");
		if (lvl != LEVEL_PLAIN && lvl != LEVEL_MAC)
			throw new JCException("security level " + lvl + " is not supported (plain and mac only)");
		byte[] hc = Scp01.hostCryptogram(sEnc, hostCh, cardCh);
		byte[] cmd = apdu(0x84, 0x82, lvl, 0x00, Bytes.concat(hc, new byte[8]));
		byte[] head = Bytes.sub(cmd, 0, 5 + 8);
		byte[] mac = Scp01.commandMac(sMac, null, head);
		System.arraycopy(mac, 0, cmd, 13, 8);
		byte[] r = card.send(cmd);
		int sw = Bytes.sw(r);
		sEnc = null;
		if (sw != 0x9000)
			throw new JCException("external authenticate failed, status " + Integer.toHexString(sw).toUpperCase(), sw);
		icv = mac;
		level = lvl;
	}

	/**
	 * OS information from the card's CPLC data (GET DATA 9F7F): IC fabricator, IC type,
	 * OS identifier, OS release date, OS release level.
	 */
	public int[] getOSInfo() {
		byte[] r = transmit("get data 9F7F", apdu(0x80, 0xCA, 0x9F, 0x7F, null), true);
		int off = (r.length >= 3 && (r[0] & 0xFF) == 0x9F && (r[1] & 0xFF) == 0x7F) ? 3 : 0;
		if (r.length < off + 10)
			throw new JCException("CPLC data too short");
		int[] info = new int[5];
		for (int i = 0; i < 5; i++)
			info[i] = ((r[off + 2 * i] & 0xFF) << 8) | (r[off + 2 * i + 1] & 0xFF);
		return info;
	}

	private static byte[] part(byte[] b, int off, int len) {
		return b == null ? null : Bytes.sub(b, off, len);
	}

	/** INSTALL [for load] of a package to the security domain sd, with optional hash, parameters and token. */
	public void installForLoad(byte[] pkg, int pOff, int pLen, byte[] sd, int sOff, int sLen,
			byte[] hash, int hOff, byte[] params, int parOff, int parLen, byte[] token, int tOff) {
		byte[] data = Bytes.concat(Bytes.lv(part(pkg, pOff, pLen)), Bytes.lv(part(sd, sOff, sLen)),
				Bytes.lv(hash == null ? null : part(hash, hOff, hash.length - hOff)),
				Bytes.lv(part(params, parOff, parLen)),
				Bytes.lv(token == null ? null : part(token, tOff, token.length - tOff)));
		transmit("install for load", apdu(0x80, 0xE6, 0x02, 0x00, data), true);
	}

	/**
	 * LOAD of the CAP's load file in blocks of at most blockSize bytes. dapAid/dapSig, when both
	 * given, go in front as a DAP block; options LOAD_NO_DEBUG leaves out the Debug component.
	 * Returns the number of load file bytes sent.
	 */
	public int load(CapFile cap, byte[] dapAid, int options, byte[] dapSig, int blockSize) {
		byte[] comps = cap.loadFileData((options & LOAD_NO_DEBUG) == 0);
		ByteArrayOutputStream lf = new ByteArrayOutputStream();
		if (dapAid != null && dapSig != null) {
			byte[] dap = Bytes.concat(new byte[] { 0x4F }, Bytes.lv(dapAid), new byte[] { (byte) 0xC3 }, Bytes.lv(dapSig));
			lf.write(0xE2);
			lf.write(dap.length);
			lf.write(dap, 0, dap.length);
		}
		lf.write(0xC4);
		int n = comps.length;
		if (n < 0x80)
			lf.write(n);
		else if (n < 0x100) {
			lf.write(0x81);
			lf.write(n);
		} else if (n < 0x10000) {
			lf.write(0x82);
			lf.write(n >> 8);
			lf.write(n);
		} else
			throw new JCException("load file too big");
		lf.write(comps, 0, comps.length);
		byte[] all = lf.toByteArray();
		int bs = blockSize <= 0 ? 240 : Math.min(blockSize, 255);
		if (level == LEVEL_MAC)
			bs = Math.min(bs, 255 - 8);
		int blk = 0;
		for (int off = 0; off < all.length; off += bs, blk++) {
			int len = Math.min(bs, all.length - off);
			boolean last = off + len >= all.length;
			transmit("load block " + blk, apdu(0x80, 0xE8, last ? 0x80 : 0x00, blk & 0xFF, Bytes.sub(all, off, len)), true);
		}
		return all.length;
	}

	/** INSTALL [for install and make selectable] of applet app from package pkg as instance inst. */
	public void installForInstallAndMakeSelectable(byte[] pkg, int pOff, int pLen, byte[] app, int aOff, int aLen,
			byte[] inst, int iOff, int iLen, int privileges, byte[] params, int parOff, int parLen,
			byte[] token, int tOff) {
		byte[] data = Bytes.concat(Bytes.lv(part(pkg, pOff, pLen)), Bytes.lv(part(app, aOff, aLen)),
				Bytes.lv(part(inst, iOff, iLen)), Bytes.lv(new byte[] { (byte) privileges }),
				Bytes.lv(params == null ? new byte[] { (byte) 0xC9, 0 } : part(params, parOff, parLen)),
				Bytes.lv(token == null ? null : part(token, tOff, token.length - tOff)));
		transmit("install for install", apdu(0x80, 0xE6, 0x0C, 0x00, data), true);
	}

	/** DELETE of an applet instance or package; related also deletes what depends on it. */
	public void deleteObject(byte[] obj, int off, int len, boolean related) {
		byte[] data = Bytes.concat(new byte[] { 0x4F }, Bytes.lv(Bytes.sub(obj, off, len)));
		transmit("delete " + Bytes.hex(obj, off, len), apdu(0x80, 0xE4, 0x00, related ? 0x80 : 0x00, data), true);
	}

	/**
	 * GET STATUS for p1 (0x80 card manager, 0x40 applications, 0x20 load files, 0x10 load files
	 * with modules); one raw entry per object, empty when the card has none.
	 */
	public List<byte[]> getStatus(int p1) {
		List<byte[]> list = new ArrayList<byte[]>();
		byte[] r;
		try {
			r = transmit("get status", apdu(0x80, 0xF2, p1, 0x00, new byte[] { 0x4F, 0 }), true);
		} catch (JCException e) {
			if (e.getSW() == 0x6A88)
				return list;
			throw e;
		}
		int i = 0;
		while (i < r.length) {
			int start = i;
			i += 1 + (r[i] & 0xFF) + 2;
			if (p1 == 0x10 && i < r.length) {
				int m = r[i++] & 0xFF;
				for (int k = 0; k < m && i < r.length; k++)
					i += 1 + (r[i] & 0xFF);
			}
			if (i > r.length)
				throw new JCException("get status: truncated response");
			list.add(Bytes.sub(r, start, i - start));
		}
		return list;
	}
}
