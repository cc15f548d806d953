package com.ibm.bluez.mZc.code;

/**
 * This interface specifies what should be done when you need different
 * instructions sequences for the same flex instruction in different
 * stack situations.
 */
public interface FlexStackInstr {
	/**
	 * Returns the replacement sequence for the given stack states, or null to emit the instruction
	 * unchanged.
	 */
	public Instruction[] getInstructions (StackState beforeStackState,
					      StackState afterStackState);
}
