package com.ibm.bluez.mZc.code;

/**
 * An instruction that accesses slots of the locals.
 */
public interface LocAccessInst
{

	/**
	 * @return the slots
	 */
	public abstract int[] getSlots();

	/**
	 * Sets the slots.
	 * 
	 * @param slots
	 *            the slots to set
	 * @return the Instruction whose slots are set.
	 */
	public abstract Instruction setSlots(int[] slots);

}
