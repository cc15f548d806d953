package com.ibm.bluez.mZc;

public class FieldMember extends Member {

	public FieldMember(Clazz clazz, String name, Type signature, int access) {
		super(clazz, name, signature, access);
	}

	/**
	 * Returns the value of this field's InitValue attribute.
	 * Returns null if this field has no such attribute.
	 */
	public Object getValue() {
		// The first InitValue attribute wins if there are several.
		for (Attribute attr : attributes) {
			if (attr instanceof Attribute.InitValue) {
				return attr.value();
			}
		}
		return null;
	}

	/** direct compare Type objects */
	public boolean isSignatureEquals(Type otherSignature) {
		return getSignature().equals(otherSignature);
	}

	/** signatures match treating signed and unsigned types the same */
	public boolean isSignatureEqualsUandSSame(Type otherSignature) {
		// Argument order is passed reversed relative to isSignatureEquals.
		return Type.equalsUCandSBsame(otherSignature, getSignature());
	}
}
