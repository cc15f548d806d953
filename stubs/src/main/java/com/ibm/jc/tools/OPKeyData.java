// Stand-in for the outside card library's com.ibm.jc.tools.OPKeyData (stubs/, not the real
// library): parses a key written as "keyset/id/type/hexkey", e.g.
// "255/1/DES-ECB/404142434445464748494A4B4C4D4E4F".
package com.ibm.jc.tools;

import com.ibm.jc.JCException;

import cardtools.stubs.Bytes;

public class OPKeyData {
	private static final String[] TYPE_NAMES = { "DES", "DES-ECB", "DES-CBC" };
	private static final int[] TYPE_CODES = { 0x80, 0x81, 0x84 };

	/**
	 * Writes key set, key id and key type (the first n of them) into ki and returns the key
	 * bytes. The type is a name (DES, DES-ECB, DES-CBC) or a number (decimal or 0x..).
	 */
	public static byte[] parseKey(String spec, int[] ki, int n) {
		String[] p = spec.trim().split("/");
		if (p.length != 4)
			throw new JCException("key \"" + spec + "\" is not keyset/id/type/hexkey");
		int[] v = new int[3];
		try {
			v[0] = Integer.decode(p[0].trim()).intValue();
			v[1] = Integer.decode(p[1].trim()).intValue();
			v[2] = -1;
			for (int i = 0; i < TYPE_NAMES.length; i++)
				if (TYPE_NAMES[i].equalsIgnoreCase(p[2].trim()))
					v[2] = TYPE_CODES[i];
			if (v[2] < 0)
				v[2] = Integer.decode(p[2].trim()).intValue();
		} catch (NumberFormatException e) {
			throw new JCException("key \"" + spec + "\": bad number " + e.getMessage());
		}
		byte[] key;
		try {
			key = Bytes.parseHex(p[3]);
		} catch (IllegalArgumentException e) {
			throw new JCException("key \"" + spec + "\": " + e.getMessage());
		}
		if (key.length != 8 && key.length != 16 && key.length != 24)
			throw new JCException("key \"" + spec + "\" must have 8, 16 or 24 bytes");
		for (int i = 0; i < n && i < ki.length && i < 3; i++)
			ki[i] = v[i];
		return key;
	}
}
