package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.ConverterException;

import java.util.HashMap;
import java.util.Map;

/**
 * Bytecode instructions. <br>
 * Specific instructions should subclass this
 * and register container via protected registerContainer method.
 */
public abstract class Instruction implements StackModifier {
	private final InstructionSet saguaroInstruction;

	/**
	 * Every instruction has to know how to modify stack. <br>
	 * Here we have two possibilities: <br>
	 * 1. Stack modification is specified by the stack modifier of InstructionSet. This approach is very good
	 * for non-changing stack modifiers. <br>
	 * 2. User can override this method.
	 */
	public void modify(Stack stack) {
		// Subclasses whose effect depends on their operands override this; otherwise an opcode
		// without a stack modifier throws.
		if (saguaroInstruction.getStackModifier() != null)
		   saguaroInstruction.getStackModifier().modify(stack);
		else
		   throw new ConverterException("Stack modification is not specified for instruction "+saguaroInstruction+" ("+getClass().getName()+")");
	}

	protected Instruction (InstructionSet saguaroInstruction) {
		this.saguaroInstruction = saguaroInstruction;
		// Runs during construction, so an instance whose class is not the registered container for
		// its opcode, or a subclass of it, is never created.
		checkContainer();
	}

	protected void checkContainer () {
		if (!containers.containsKey(saguaroInstruction))
			throw new ConverterException("No container class registered for "+saguaroInstruction);
		else if (!containers.get(saguaroInstruction).isInstance(this))
			throw new ConverterException("For instruction "+saguaroInstruction+ " container class "+containers.get(saguaroInstruction)+" is registered, but not "+getClass());
	}

	public String toString () {
		final int visualWidth = 8;
		
		String instructionString = getSaguaroInstruction().toString();
		// Pads with tabs to about two tab stops of width 8: a 3-character name gets two tabs and a
		// 10-character one gets one.
		for (int i = 2 - instructionString.length() / visualWidth; i > 0; i--)
			instructionString += "\t";
		instructionString += getArgsAsString();
		// Trimming drops trailing tabs when there are no arguments.
		return instructionString.trim();
	}

	public abstract String getArgsAsString();

	public InstructionSet getSaguaroInstruction () {return saguaroInstruction;}

	protected static void registerContainer (Class containerClass, Category ... categories) {
		for (int i=0; i < categories.length; i++)	
			for (InstructionSet instruction : InstructionSet.getInstructions(categories[i]))
				registerContainer(containerClass, instruction);
	}

	protected static void registerContainer (Class containerClass, InstructionSet instruction) {
		// Registration happens in static initialisers, so a duplicate makes class initialisation
		// fail.
		if (containers.containsKey(instruction))
			throw new IllegalArgumentException("For instruction "+instruction+" container is already registered: "+containers.get(instruction));
		else
			containers.put(instruction, containerClass);
	}

	/**
	 * Registered containers.
	 */
	private static final Map<InstructionSet, Class> containers = new HashMap<InstructionSet, Class>();
}
