// Stand-in for the outside card library's com.ibm.jc.JCInfo (stubs/, not the real library):
// formatting of card data (hex dumps, ATR breakdown) and a table of well-known names.
package com.ibm.jc;

import javax.smartcardio.ATR;

import cardtools.stubs.ApiPackages;
import cardtools.stubs.Bytes;

public class JCInfo {
	/** Well-known names, looked up with keys like "package.aid.A0000000620101". */
	public static final JCInfo INFO = new JCInfo();

	private JCInfo() {
	}

	/** The name stored under key, or null. */
	public String findString(String key) {
		if (key == null)
			return null;
		if (key.startsWith("package.aid.")) {
			Object[] p = ApiPackages.byAid(key.substring("package.aid.".length()));
			return p == null ? null : (String) p[0];
		}
		return null;
	}

	/** Hex bytes separated by blanks, e.g. "A0 00 00 00 03". */
	public static String dataToString(byte[] data) {
		return data == null ? "" : dataToString(data, 0, data.length);
	}

	public static String dataToString(byte[] data, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 3);
		for (int i = off; i < off + len; i++) {
			if (i > off)
				sb.append(' ');
			sb.append(Bytes.hex(data, i, 1));
		}
		return sb.toString();
	}

	/** Hex bytes without separators, e.g. "A000000003". */
	public static String toHex(byte[] data, int off, int len) {
		return Bytes.hex(data, off, len);
	}

	/** The ATR in hex followed by the protocols and historical bytes it announces. */
	public static String detailedATR(ATR atr) {
		byte[] b = atr.getBytes();
		StringBuilder sb = new StringBuilder(dataToString(b));
		if (b.length < 2)
			return sb.append(" (too short)").toString();
		int y = (b[1] >> 4) & 0x0F;
		int k = b[1] & 0x0F;
		int i = 2;
		StringBuilder prot = new StringBuilder();
		while (y != 0 && i <= b.length) {
			int td = -1;
			if ((y & 1) != 0)
				i++;
			if ((y & 2) != 0)
				i++;
			if ((y & 4) != 0)
				i++;
			if ((y & 8) != 0 && i < b.length) {
				td = b[i++] & 0xFF;
				String t = "T=" + (td & 0x0F);
				if (prot.indexOf(t) < 0)
					prot.append(prot.length() == 0 ? "" : ",").append(t);
			}
			y = td < 0 ? 0 : (td >> 4) & 0x0F;
		}
		if (prot.length() == 0)
			prot.append("T=0");
		sb.append("  [").append(prot).append(']');
		if (i + k <= b.length && k > 0) {
			byte[] hist = Bytes.sub(b, i, k);
			sb.append("  historical bytes: ").append(dataToString(hist)).append(" \"");
			for (byte h : hist)
				sb.append(h >= 0x20 && h < 0x7F ? (char) h : '.');
			sb.append('"');
		}
		return sb.toString();
	}
}
