/*
 * Models method-return instructions. The constructor picks the opcode from the return type's kind
 * character: references and arrays use ret_r, small integer kinds and boolean use ret_i, long uses
 * ret_l, double uses ret_d and void uses plain ret.
 */
package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.DelegateType;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.Type;

public class ReturnInst extends Instruction {
	private final Type returnType;
	static {
		registerContainer(ReturnInst.class, Category.ret);
	}
	public ReturnInst(Type returnType) {
		super(getReturnInstruction(returnType));
		this.returnType = returnType;
	}

	private static InstructionSet getReturnInstruction(Type returnType) {
		switch(returnType.getType()) {
		case 'L' : //clazz
		case '[' : //array
			return InstructionSet.ret_r;
		case 'u' : // unsigned short
			return InstructionSet.ret_i;
		case 'c' : // char
			return InstructionSet.ret_i;
		case 'b' : // byte
			return InstructionSet.ret_i;
		case 'i' : //int
			return InstructionSet.ret_i;
		case 'l' : //long
			return InstructionSet.ret_l;
		case 'd' : //double
			return InstructionSet.ret_d;
		case 'z' : //boolean
			return InstructionSet.ret_i;
		case 'v' : //void
			return InstructionSet.ret;
		default :
			// Any other kind character is rejected when the instruction is constructed.
			throw new IllegalStateException("Invalid return type: " + returnType);
		}
	}
	@Override
	public String getArgsAsString() {
		return "";
	}
	public Type getReturnType() {
		return returnType;
	}
	/**
	 * Subroutine return whose only printed argument is the local slot number.
	 */
	public static class Sub extends Instruction {
		static {
			registerContainer(Sub.class, InstructionSet.ret_sub);
		}
		private final int slot;
		public Sub(int slot) {
			super(InstructionSet.ret_sub);
			this.slot = slot;
		}
		@Override
		public String getArgsAsString() {
			return slot + "";
		}
	}
	/**
	 * Return whose stack effect follows the method's declared return type instead of the type
	 * passed in.
	 */
	public static class Flex extends ReturnInst implements FlexStackInstr {
		private final MethodMember method;

		public Flex(MethodMember method, ClazzType type) {
			super(type);
			this.method = method;
		}

		@Override
		public void modify(Stack s) {
			s.pop(method.getSignature().getReturnType().toStackType());
		}

		@Override
		public Instruction[] getInstructions(StackState curr, StackState on_stack) {
			// Resolves to a delegate return when the tracked top of stack is dd; otherwise null is
			// returned.
			if (curr.last().equals(StackType.dd)) {
				return new Instruction[] {new ReturnInst(DelegateType.DELEGATE_T)};
			} else {
				return null;
			}
		}
	}
}
