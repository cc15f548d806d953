package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.MethodMember;

@SuppressWarnings("serial")
public abstract class LdcInst extends Instruction
{
	static {
		// One class serves both the fixed-value const_n forms and the load_const forms that take
		// operand bytes.
		registerContainer(LdcInst.class, Category.const_n, Category.load_const);
	}

	protected final int value;
	protected final String string;
	/**
	 * This is 1 for single-slot constants and 2 for ldc_l, whose result type is ll.
	 */
	private final int slotCount;

	/**
	 * Constructor for numeric and null constants.
	 */
	private LdcInst(InstructionSet inst, int value, int slotCount)
	{
		super(inst);
		this.value = value;
		string = null;
		this.slotCount = slotCount;
	}

	/**
	 * Constructor for StringConst.
	 */
	private LdcInst(InstructionSet inst, String string, int slotCount)
	{
		super(inst);
		value = 0;
		this.string = string;
		this.slotCount = slotCount;
	}

	/**
	 * @return the value of this load constant instruction.
	 */
	public String getArgsAsString()
	{
		// The ternary binds as "zero operand bytes ? empty : value as text". Forms like ldc_3
		// carry their value in the opcode, so they print no argument.
		return getSaguaroInstruction().getAdditionalByteCount() == 0 ? "" : ""
				+ getValue();
	}

	/**
	 * @return the short or int value.
	 */
	public int getValue()
	{
		return value;
	}

	/**
	 * @return the String constant.
	 */
	public String getString()
	{
		return string;
	}

	/**
	 * @return the number of slots this instruction stores onto the Operand
	 *         Stack.
	 */
	public int getSlotCount()
	{
		return slotCount;
	}

	public static class Short extends LdcInst
	{
		public Short(int value)
		{
			super(getInst(value), value, 1);
		}
	
		private static InstructionSet getInst(int value)
		{
			final InstructionSet inst;
			// 65535 and -1 have the same 16-bit pattern, so both use ldc_m1 with no operand bytes.
			if (value == -1 || value == (1 << 16) - 1) {
				inst = InstructionSet.ldc_m1;
			} else if (0 <= value && value <= 6) {
				// Builds the constant name from the value: 4 gives ldc_4.
				inst = InstructionSet.valueOf("ldc_" + value);
			} else if (0 <= value && value <= 255) {
				// Values from 7 to 255 fit the single operand byte of ldc_b. All others, including
				// negatives other than -1, use the two-byte ldc.
				inst = InstructionSet.ldc_b;
			} else {
				inst = InstructionSet.ldc;
			}
			return inst;
		}
	
		public String getArgsAsString() {
			// Values above 32767 print as four hex digits, so 40000 prints "0x9c40". Smaller
			// values print in decimal.
			return getSaguaroInstruction().getAdditionalByteCount() == 0
					? ""
					: value > java.lang.Short.MAX_VALUE
							? String.format("0x%04x", value)
							: "" + value;
		}
	}

	public static class Int extends LdcInst
	{
		public Int(int value)
		{
			// Always ldc_l, with four operand bytes and two stack slots, even when the value would
			// fit a shorter form.
			super(InstructionSet.ldc_l, value, 2);
		}
	}

	public static class StringConst extends LdcInst
	{
		public StringConst(String string)
		{
			// value stays 0. The constant is held in string, so getValue does not describe it.
			super(InstructionSet.ldc, string, 1);
		}
	}

	/**
	 * null constant
	 *
	 */
	public static class Null extends LdcInst
	{
		public Null()
		{
			super(InstructionSet.ldc_null, 0, 1);
		}
	}

	/**
	 * null constant whose behaviour depends on the stack type: if a delegate is
	 * expected, it is followed by a conversion to delegate, otherwise it is
	 * treated as a null constant
	 *
	 */
	public static class NullFlex extends LdcInst implements FlexStackInstr
	{
		public NullFlex()
		{
			super(InstructionSet.ldc_null, 0, 1);
		}
		
		@Override
		public Instruction[] getInstructions(StackState stackBelow,
				StackState stackAbove) {
			Instruction[] result = null;
			// Only when the expected type on top is a delegate (dd) is the null followed by a
			// conversion. Otherwise this returns null.
			if (stackAbove.last().equals(StackType.dd)) {
				result = new Instruction[]{this, new ConvInst.ToDelegate()};
			}
			return result;
		}
	}

	/**
	 * Load the maximum stack for the specified method.
	 */
	public static class MaxStack extends LdcInst 
	{
// Attributes
		private final MethodMember method;
		private final int lowByte;
		
// Constructors
		public MaxStack(MethodMember method, int lowByte)
		{
			// The 0 passed here is never used, because getValue is overridden to compute the
			// value.
			super(InstructionSet.ldc, 0, 1);
			this.method = method;
			this.lowByte = lowByte;
		}

// Instance methods
		@Override
		public int getValue() {
			// The max stack goes in the high byte and lowByte in the low byte. Max stack 3 with
			// lowByte 5 gives 0x0305 = 773. The value is read from the method at each call.
			return (method.getMaxStack() << 8) | lowByte;
		}

		@Override
		public InstructionSet getSaguaroInstruction()
		{
			// The opcode follows the computed value rather than the one fixed at construction. Max
			// stack 0 with lowByte 4 gives 4, which selects ldc_4 with no operand bytes. 773
			// selects the two-byte ldc.
			return LdcInst.Short.getInst(getValue());
		}

		/**
		 * @return the method
		 */
		public MethodMember getMethod() {
			return method;
		}

		/**
		 * @return the lowByte
		 */
		public int getLowByte() {
			return lowByte;
		}
	}
}
