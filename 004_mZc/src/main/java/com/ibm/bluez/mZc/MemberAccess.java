package com.ibm.bluez.mZc;

/**
 * This class represents the access flags of members of assemblies: fields and methods,
 * together with their text representation for pretty-printing.
 */
public enum MemberAccess {

	/**
	 * Several flags share bits (SYNCHRONIZED with INTERNAL, BRIDGE with VOLATILE, VARARGS with
	 * TRANSIENT), so a set bit cannot tell them apart.
	 */
	ACC_PUBLIC(0x0001, "public"),
	ACC_PRIVATE(0x0002, "private"),
	ACC_PROTECTED(0x0004, "protected"),
	ACC_STATIC(0x0008, "static"),
	ACC_FINAL(0x0010, "final"),
	ACC_INTERNAL(0x0020, "internal"),
	ACC_VOLATILE(0x0040),
	ACC_TRANSIENT(0x0080), // TRANSIENT==VARARGS
	ACC_SYNCHRONIZED(0x0020), // synchronized
	ACC_BRIDGE(0x0040), // ACC_VOLATILE==BRIDGE
	ACC_VARARGS(0x0080), // var args
	ACC_NATIVE(0x0100, "native"),
	ACC_ABSTRACT(0x0400, "abstract"),
	ACC_VIRTUAL(0x4000, "virtual"), // A method that may be overridden
	ACC_OVERRIDE(0x8000, "override");

	/** mask for immutable fields */
	public static int ACC_IMMUTABLE = ACC_PRIVATE.getValue() |
			ACC_STATIC.getValue() | ACC_FINAL.getValue();

private final int value;
	private final String textRepresentation;

	/**
	 * Constructor for flags without a text representation
	 */
	MemberAccess(int value) {
		this.value = value;
		this.textRepresentation = "";
	}
	
	MemberAccess(int value, String textRepresentation) {
		this.value = value;
		this.textRepresentation = textRepresentation;
	}

	/**
	 * @return the bit of this flag in the access flags
	 */
	public final int getValue() {
		return value;
	}

	public static String flagsToString(int access) {
		return flagsToString(access, values());
	}

	public static String flagsToString(int access, MemberAccess... set) {
		StringBuilder sb = new StringBuilder();
		for (MemberAccess ma : set) {
			// Flags without text are skipped; shared bits print only the named flag, e.g. 0x0020
			// prints "internal ".
			if ((ma.getValue() & access) != 0 && ma.getTextRepresentation().length() > 0) {
				sb.append(ma.getTextRepresentation()).append(' ');
			}
		}
		return sb.toString();
	}

	public String getTextRepresentation() {
		return textRepresentation;
	}

}
