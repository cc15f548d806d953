package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.ConverterException;

/**
 * Types that exist on the Java bytecode stack.
 */
public enum StackType {
	/**
	 * ll and dd take two slots and the other types take one; popSlots and DupFlex depend on these
	 * widths.
	 */
	r(1), i(1), ll(2), dd(2), R(1);
	
	private final int slots;

	/**
	 * Creates new type with defined number of slots.
	 * 
	 * @param slotCount Number of slots that the type uses up on the stack
	 */
	StackType(int slotCount) {
		slots = slotCount;
	}

	/**
	 * Number of slots that it types takes up on the stack.
	 * 
	 * @return How many slots are reserved for storage of this type on the stack.
	 */
	public int getSlots() {
		return slots;
	}

	/**
	 * Checks wheather this two types are compatible. 
	 * Types are always compatible with themselves.
	 * Other types are compatible if either of them is convertible to the other.
	 * 
	 * @param type Type to check compatibility with.
	 * @return True if types are compatible, false otherwise.
	 */
	public boolean compatible(StackType type) {
		// Compatibility holds in either direction, so r is compatible with dd and R even though
		// only r converts.
		return (this == type)
				|| (this.isConvertibleTo(type) || type.isConvertibleTo(this));
	}

	/**
	 * Determines if types are convertible on storage.
	 * Type r can be converted to dd or R.
	 * @param type Type to check convertibility for.
	 * @return True if types are convertible, False otherwise.
	 */
	protected boolean isConvertibleTo(StackType type) {
		// Conversion is one-way; dd and R never convert to r.
		if (this == r && (type == dd || type == R))
			return true;
		return false;
	}

	/**
	 * Merges current type with passed one.
	 * 
	 * @param type Type to merge with.
	 * @return Always false; an exception is thrown if the types are not compatible.
	 */
	public boolean merge(StackType type) {
		if (!compatible(type))
			throw new ConverterException(String.format(
					"(2) Type %s expected on the stack, but %s found.", type,
					this));
		// This returns false even when the merge succeeds, so callers can learn failure only from
		// the exception.
		return false;
	}
}
