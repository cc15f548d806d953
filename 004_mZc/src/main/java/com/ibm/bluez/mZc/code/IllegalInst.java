package com.ibm.bluez.mZc.code;

/**
 * Just adds 'illegal' invalid empty instruction.
 */
public class IllegalInst extends Instruction {
	static {registerContainer(IllegalInst.class, Category.illegal);}

	public IllegalInst () {
		// Constructible only because illegal-category opcodes are registered to this class.
		super(InstructionSet.illegal);
	}

	public String getArgsAsString () {return "";}
}
