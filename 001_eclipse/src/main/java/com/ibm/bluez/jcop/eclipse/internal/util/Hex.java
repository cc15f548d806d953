package com.ibm.bluez.jcop.eclipse.internal.util;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Converts between byte arrays and their hexadecimal text.
 * <p>
 * Text read: two hex digits per byte, either case; blanks, tabs and ':' may stand between bytes.
 * Text written, by format code: 0 plain ("A0000000"), 3 a blank between bytes ("A0 00 00 00"),
 * 4 a ':' between bytes ("A0:00:00:00"); always upper case.
 */
public class Hex {

	/** A character that is neither a hex digit nor a separator, or a lone digit before a separator. */
	public static final int ERROR_UNEXPECTED_CHAR = -2;
	/** The text ends after the first digit of a byte. */
	public static final int ERROR_UNEXPECTED_EOS = -3;

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static String toString(byte[] data) {
		return toString(data, 0, data.length, 0);
	}

	public static String toString(byte[] data, int format) {
		return toString(data, 0, data.length, format);
	}

	public static String toString(byte[] data, int off, int len) {
		return toString(data, off, len, 0);
	}

	public static String toString(byte[] data, int off, int len, int format) {
		String sep = separator(format);
		// Capacity is only an estimate: e.g. 4 bytes in format 3 reserve 12 chars for the 11
		// written.
		StringBuffer sb = new StringBuffer(len * (2 + sep.length()));
		for (int i = off; i < off + len; i++) {
			if (i > off)
				sb.append(sep);
			// The mask after the shift undoes sign extension: byte 0xA0 is -96, >> 4 gives -6, and
			// & 0x0F gives 10, i.e. 'A'.
			sb.append(DIGITS[(data[i] >> 4) & 0x0F]).append(DIGITS[data[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * For texts known to be well formed (constants); bad text throws IllegalArgumentException.
	 */
	public static byte[] toByteArray(String text) {
		try {
			return toByteArray(text, null);
		} catch (HexParseException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Parses the text. When offsets is not null it is bent to an int[] holding, for each byte
	 * read, the offset in the text of its first digit; this is done on errors too.
	 */
	public static byte[] toByteArray(String text, Pointer offsets) throws HexParseException {
		int len = text.length();
		ByteArrayOutputStream out = new ByteArrayOutputStream(len / 2);
		// A byte takes two characters, so len / 2 + 1 entries always suffice; e.g. "A0:00" (5
		// chars) reads 2 bytes into 3 slots.
		int[] offs = new int[len / 2 + 1];
		int n = 0;
		int i = 0;
		try {
			while (true) {
				// Separators are skipped in runs and at both ends, never between the two digits of
				// a byte.
				while (i < len && isSeparator(text.charAt(i)))
					i++;
				if (i == len)
					break;
				int hi = digit(text.charAt(i));
				if (hi < 0)
					throw new HexParseException(ERROR_UNEXPECTED_CHAR, i, out.toByteArray(),
						"Unexpected character '" + text.charAt(i) + "' at position " + i);
				// An odd number of digits: a lone digit at the end of the text.
				if (i + 1 == len)
					throw new HexParseException(ERROR_UNEXPECTED_EOS, len, out.toByteArray(),
						"Unexpected end of text after '" + text.charAt(i) + "'");
				int lo = digit(text.charAt(i + 1));
				// A separator after one digit fails here as ERROR_UNEXPECTED_CHAR: "A 0" fails at
				// offset 1.
				if (lo < 0)
					throw new HexParseException(ERROR_UNEXPECTED_CHAR, i + 1, out.toByteArray(),
						"Unexpected character '" + text.charAt(i + 1) + "' at position " + (i + 1));
				// Recorded only after both digits are good, so offsets and bytes always match in
				// count.
				offs[n++] = i;
				// hi << 4 | lo lies in 0..255, one byte.
				out.write((hi << 4) | lo);
				i += 2;
			}
		} finally {
			// Trimmed to the n bytes actually read.
			if (offsets != null)
				offsets.bend(Arrays.copyOf(offs, n));
		}
		return out.toByteArray();
	}

	private static boolean isSeparator(char ch) {
		return ch == ' ' || ch == '\t' || ch == ':';
	}

	private static int digit(char ch) {
		if (ch >= '0' && ch <= '9')
			return ch - '0';
		if (ch >= 'A' && ch <= 'F')
			return ch - 'A' + 10;
		if (ch >= 'a' && ch <= 'f')
			return ch - 'a' + 10;
		return -1;
	}

	private static String separator(int format) {
		switch (format) {
			case 0:
				return "";
			case 3:
				return " ";
			case 4:
				return ":";
			default:
				// Any format other than 0, 3 and 4 is rejected.
				throw new IllegalArgumentException("Unknown hex format " + format);
		}
	}

	/**
	 * A parse error: the error code (negative), the offset in the text where it was found and
	 * the bytes read before it.
	 */
	public static class HexParseException extends Exception {
		private final int errorCode;
		private final int offset;
		private final byte[] partial;

		protected HexParseException(int errorCode, int offset, byte[] partial, String message) {
			super(message);
			this.errorCode = errorCode;
			this.offset = offset;
			this.partial = partial;
		}

		public int getErrorCode() {
			return errorCode;
		}

		public int getOffset() {
			return offset;
		}

		public byte[] getPartial() {
			// The array itself, not a copy.
			return partial;
		}
	}
}
