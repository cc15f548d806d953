package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;
import com.ibm.bluez.jcop.eclipse.internal.util.Pointer;

import java.util.Arrays;

/**
 * An application identifier of 5 to 16 bytes, the first 5 being the RID. The text form is hex
 * (see Hex), optionally followed by '|' and ASCII characters that stand for their bytes, so
 * "|perflet" and "706572666C6574" give the same AID. The text is kept as given; an AID
 * whose text does not parse is kept too but is not valid.
 */
public class AID implements IAID {

	public static final int PARSE_ERROR_UNEXPECTED_CHAR = Hex.ERROR_UNEXPECTED_CHAR;
	public static final int PARSE_ERROR_UNEXPECTED_EOS = Hex.ERROR_UNEXPECTED_EOS;
	public static final int PARSE_ERROR_SHORT_RID = -11;
	public static final int PARSE_ERROR_LONG_AID = -12;

	private static final int RID_LENGTH = 5;
	private static final int MAX_LENGTH = 16;

	private final String rep;
	private final byte[] aid;

	public AID(String rep) {
		this.rep = rep;
		byte[] ba;
		try {
			// A parse error is not passed on: the AID keeps its text and isValid reports false.
			ba = parse(rep, null);
		} catch (AIDParseException e) {
			ba = null;
		}
		this.aid = ba;
	}

	public static AID create(byte[] aid) {
		// Written as plain hex (format 0), which parse reads back, so for 5 to 16 bytes getAid
		// returns equal bytes.
		return new AID(Hex.toString(aid, 0, aid.length, 0));
	}

	/**
	 * Parses an AID text. When offsets is not null it is bent to an int[] with the text offset of
	 * each byte read (see Hex.toByteArray), on errors too.
	 */
	public static byte[] parse(String text, Pointer offsets) throws AIDParseException {
		// Only the first '|' splits the text; any later '|' is taken as an ASCII character.
		int bar = text.indexOf('|');
		Pointer hexOffsets = new Pointer();
		byte[] ba;
		try {
			ba = Hex.toByteArray(bar < 0 ? text : text.substring(0, bar), hexOffsets);
		} catch (Hex.HexParseException e) {
			if (offsets != null)
				offsets.bend(hexOffsets.pointsTo());
			throw new AIDParseException(e.getErrorCode(), e.getOffset(), e.getPartial(), e.getMessage());
		}
		int[] offs = (int[]) hexOffsets.pointsTo();
		if (bar >= 0) {
			// Each of the m characters after the bar adds one byte, the low 8 bits of the char;
			// e.g. "A0000000|AB" gives 4 hex bytes plus 2, 6 in all.
			int n = ba.length, m = text.length() - bar - 1;
			ba = Arrays.copyOf(ba, n + m);
			offs = Arrays.copyOf(offs, n + m);
			for (int i = 0; i < m; i++) {
				ba[n + i] = (byte) text.charAt(bar + 1 + i);
				// Each ASCII byte's offset is that of its own character.
				offs[n + i] = bar + 1 + i;
			}
		}
		// Set before the length checks, so the offsets are there on those errors too.
		if (offsets != null)
			offsets.bend(offs);
		// Checked after the ASCII part is appended, so "|perflet" (7 bytes) is long enough.
		if (ba.length < RID_LENGTH)
			throw new AIDParseException(PARSE_ERROR_SHORT_RID, 0, ba,
				"An AID needs at least " + RID_LENGTH + " bytes");
		if (ba.length > MAX_LENGTH)
			throw new AIDParseException(PARSE_ERROR_LONG_AID, offs[MAX_LENGTH], Arrays.copyOf(ba, MAX_LENGTH),
				"An AID has at most " + MAX_LENGTH + " bytes");
		return ba;
	}

	public boolean isValid() {
		return aid != null;
	}

	public byte[] getAid() {
		if (aid == null) throw new IllegalStateException();
		// A copy, so a caller cannot change this AID's bytes.
		return (byte[]) aid.clone();
	}

	/**
	 * The PIX starts right after the 5-byte RID.
	 */
	public int getPixOffset() {
		return RID_LENGTH;
	}

	public byte[] getRid() {
		if (aid == null) throw new IllegalStateException();
		return Arrays.copyOf(aid, RID_LENGTH);
	}

	public boolean aidEquals(IAID other) {
		// An invalid AID is never aidEquals to anything, not even itself.
		return aid != null && other != null && other.isValid() && Arrays.equals(aid, other.getAid());
	}

	public boolean ridEquals(IAID other) {
		return aid != null && other != null && other.isValid() && Arrays.equals(getRid(), other.getRid());
	}

	/**
	 * Valid AIDs are equal when their bytes are; invalid ones when their texts are.
	 */
	public boolean equals(Object obj) {
		if (!(obj instanceof AID))
			return false;
		AID other = (AID) obj;
		// Once either side is valid only the bytes count, so a valid and an invalid AID never
		// compare equal.
		if (aid != null || other.aid != null)
			return aidEquals(other);
		return rep.equals(other.rep);
	}

	public int hashCode() {
		// Follows equals: bytes for a valid AID, text for an invalid one.
		return (aid != null) ? Arrays.hashCode(aid) : rep.hashCode();
	}

	public String getString() {
		return rep;
	}

	/**
	 * The bytes in the given Hex format (0 gives plain hex the parser reads back); the text as
	 * given when not valid.
	 */
	public String toString(int baseCode) {
		return (aid != null) ? Hex.toString(aid, 0, aid.length, baseCode) : rep;
	}

	public String toString() {
		return rep;
	}

	/**
	 * Hex errors keep their codes; PARSE_ERROR_SHORT_RID and PARSE_ERROR_LONG_AID are added.
	 */
	public static class AIDParseException extends Hex.HexParseException {
		AIDParseException(int errorCode, int offset, byte[] partial, String message) {
			super(errorCode, offset, partial, message);
		}
	}
}
