/*
 * Holds a "major.minor" version text whose two parts parse as decimals from 0 to 255. The
 * constructor keeps the raw text and marks a failed parse with -1, which makes isValid false and
 * the getters throw; equals compares the raw text only.
 */
package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.core.IVersion;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

public class Version implements IVersion {

	public static final int PARSE_ERROR_FORMAT = -1;
	public static final int PARSE_ERROR_NUM_MAJOR = -2;
	public static final int PARSE_ERROR_NUM_MINOR = -3;
	public static final int PARSE_ERROR_RANGE_MAJOR = -4;
	public static final int PARSE_ERROR_RANGE_MINOR = -5;

	public static final IVersion DEFAULT = new Version("1.0");

	private String rep;
	private int maj;
	private int min;

	/**
	 * The text is kept even when it fails to parse, so getString returns it unchanged.
	 */
	public Version(String rep) {
		this.rep = rep;
		try {
			int[] mm = parse(rep);
			this.maj = mm[0];
			this.min = mm[1];
		}
		catch(VersionParseException exc) {
			this.min = -1;
			this.maj = -1;
		}
	}

	public boolean isValid() {
		if (maj != -1) return true;
		return false;
	}

	public int getMajor() {
		if (maj == -1) throw new IllegalStateException();
		return maj;
	}

	public int getMinor() {
		if (maj == -1) throw new IllegalStateException();
		return min;
	}

	public String getString() { return rep; }

	/**
	 * Compares text, not numbers, so "1.0" and "01.0" are not equal.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof Version) { return this.rep.equals(((Version)obj).rep); }
		return false;
	}

	/**
	 * Splits at the first dot: "2.10" gives {2, 10}, "10" fails with FORMAT, ".5" fails with
	 * NUM_MAJOR, and "256.0" fails with RANGE_MAJOR. A digit string too long for an int turns its
	 * NumberFormatException into the matching NUM error.
	 */
	public static int[] parse(String text) throws VersionParseException {
		int idx = text.indexOf('.');
		if (idx == -1) throw new VersionParseException(PARSE_ERROR_FORMAT);
		String smaj = text.substring(0, idx);
		String smin = text.substring(idx+1);
		if (!Helpers.containsOnlyDigits(smaj)) throw new VersionParseException(PARSE_ERROR_NUM_MAJOR);
		if (!Helpers.containsOnlyDigits(smin)) throw new VersionParseException(PARSE_ERROR_NUM_MINOR);
		int maj, min;
		try {
			maj = Integer.parseInt(smaj);
		}
		catch(NumberFormatException e) {
			throw new VersionParseException(PARSE_ERROR_NUM_MAJOR);
		}
		try {
			min = Integer.parseInt(smin);
		}
		catch(NumberFormatException e) {
			throw new VersionParseException(PARSE_ERROR_NUM_MINOR);
		}
		if (maj < 0 || maj > 255) throw new VersionParseException(PARSE_ERROR_RANGE_MAJOR);
		if (min < 0 || min > 255) throw new VersionParseException(PARSE_ERROR_RANGE_MINOR);
		return new int[] { maj, min };
	}

	/**
	 * Carries one of the PARSE_ERROR_* codes; its constructor is private, so only parse creates
	 * it.
	 */
	public static class VersionParseException extends Exception {
		private int errorCode;
		private VersionParseException(int errorCode) { this.errorCode = errorCode; }
		public int getErrorCode() { return this.errorCode; }
	}

}
