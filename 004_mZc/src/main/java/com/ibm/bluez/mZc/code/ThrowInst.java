package com.ibm.bluez.mZc.code;

/**
 * Representation of the throw instruction.
 */
public class ThrowInst extends Instruction {
	
	static {
		// The static block registers this class for the xthrow category when the class loads.
		registerContainer(ThrowInst.class, Category.xthrow);
	}
	
	/**
	 * Creates representation of a throw instruction.
	 */
	public ThrowInst() {
		super(InstructionSet.xthrow);
	}

	/**
	 * Gets argument of this instruction as string. This is part of the
	 * instruction that gets printed after the instruction.
	 * 
	 * @return Arguments of this instruction as string.
	 */
	@Override
	public String getArgsAsString() {
		// Throw takes no printed arguments.
		return "";
	}


}
