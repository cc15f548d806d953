// Part of the stand-ins in stubs/ (not from the outside card library): the hex and
// byte helpers the stand-ins share.
package cardtools.stubs;

import java.io.ByteArrayOutputStream;

public final class Bytes {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private Bytes() {
	}

	/** Upper-case hex, no separators. */
	public static String hex(byte[] b, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			sb.append(DIGITS[(b[i] >> 4) & 0x0F]).append(DIGITS[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	public static String hex(byte[] b) {
		return hex(b, 0, b.length);
	}

	/** Parses hex digits; blanks and ':' between bytes are skipped. */
	public static byte[] parseHex(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int hi = -1;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == ' ' || c == ':' || c == '\t')
				continue;
			int d = Character.digit(c, 16);
			if (d < 0)
				throw new IllegalArgumentException("not a hex digit '" + c + "' in \"" + s + "\"");
			if (hi < 0)
				hi = d;
			else {
				out.write((hi << 4) | d);
				hi = -1;
			}
		}
		if (hi >= 0)
			throw new IllegalArgumentException("odd number of hex digits in \"" + s + "\"");
		return out.toByteArray();
	}

	public static byte[] sub(byte[] b, int off, int len) {
		byte[] r = new byte[len];
		System.arraycopy(b, off, r, 0, len);
		return r;
	}

	public static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts)
			out.write(p, 0, p.length);
		return out.toByteArray();
	}

	/** A one-byte length followed by the bytes (an empty field for null). */
	public static byte[] lv(byte[] b) {
		if (b == null)
			return new byte[] { 0 };
		return concat(new byte[] { (byte) b.length }, b);
	}

	public static int sw(byte[] resp) {
		if (resp == null || resp.length < 2)
			return -1;
		return ((resp[resp.length - 2] & 0xFF) << 8) | (resp[resp.length - 1] & 0xFF);
	}
}
