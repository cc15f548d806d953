package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;

/**
 * A card manager key. Text form "keyset/id/type/keymat", e.g.
 * "255/1/DES-ECB/404142434445464748494A4B4C4D4E4F": keyset and id decimal 0..255, the type a
 * name or number, the key material in hex.
 */
public class Key implements IKey {

	private final int keyset;
	private final int id;
	private final String type;
	private final byte[] keymat;

	public Key(int keyset, int id, String type, byte[] keymat) {
		this.keyset = keyset;
		this.id = id;
		this.type = type;
		// A copy, so later changes to the caller's array do not reach the key.
		this.keymat = (byte[]) keymat.clone();
	}

	/**
	 * Parses the text form; throws IllegalArgumentException when it does not fit.
	 */
	public Key(String s) {
		// The -1 keeps trailing empty parts, so "1/2/DES/" has four parts and fails on the missing
		// key material rather than on the count.
		String[] parts = s.trim().split("/", -1);
		if (parts.length != 4 || parts[2].length() == 0)
			throw new IllegalArgumentException("Not a key (keyset/id/type/keymat): " + s);
		this.keyset = number(parts[0], s);
		this.id = number(parts[1], s);
		this.type = parts[2];
		try {
			// Blanks and ':' may stand between the bytes, as Hex reads them.
			this.keymat = Hex.toByteArray(parts[3], null);
		} catch (Hex.HexParseException e) {
			throw new IllegalArgumentException("Bad key material in " + s + ": " + e.getMessage());
		}
		if (keymat.length == 0)
			throw new IllegalArgumentException("No key material in " + s);
	}

	private static int number(String part, String s) {
		try {
			int n = Integer.parseInt(part);
			// Only the whole text is trimmed: "255 / 1" fails here. Integer.parseInt takes a sign,
			// so "-1" is parsed and then fails the range.
			if (n >= 0 && n <= 0xFF)
				return n;
		} catch (NumberFormatException e) {
			// reported below
		}
		throw new IllegalArgumentException("Keyset and id must be 0..255: " + s);
	}

	public int getKeyset() {
		return keyset;
	}

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public byte[] getKeymat() {
		return (byte[]) keymat.clone();
	}

	/**
	 * The text form, which the String constructor reads back.
	 */
	public String getString() {
		return keyset + "/" + id + "/" + type + "/" + Hex.toString(keymat, 0, keymat.length, 0);
	}

	public String toString() {
		return getString();
	}
}
