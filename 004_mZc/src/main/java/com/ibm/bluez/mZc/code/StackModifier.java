package com.ibm.bluez.mZc.code;

/**
 * Simple interface for an object whose purpose is to modify the stack.
 */
interface StackModifier {
	/**
	 * Modifies passed stack, changing it to resemble stack after
	 * implementing object is executed.
	 * 
	 * @param stack
	 *            Stack to modify.
	 */
	public void modify(Stack stack);
}
