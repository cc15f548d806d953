package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.MethodMember;

/**
 * Every possible complement to the code converter with the ability to generate code may implement this interface.
 * The outside world will call into getInstructions and interpret the return array as instructions to be 
 * directly emitted into the current context.
 */
public interface InstructionGenerator {
	/**
	 * The returned instructions are emitted directly into the current context of the referring
	 * method.
	 */
	public Instruction[] getInstructions (MethodMember referrer);
}
