package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.Type;

public class DelInst extends Instruction {

	public DelInst(MethodMember method) {
		super(chooseInstruction(method));
		this.method = method;
	}

	private final MethodMember method;
	
	/**
	 * If method is static or non-virtual, we generate 'literal delegate'
	 * using del_asm instruction.
	 * Virtual methods of interfaces get a del_ifc instruction.
	 * Otherwise we generate delegate to virtual method (del_virt instruction).
	 */
	private static InstructionSet chooseInstruction (MethodMember method) {
		// Static and non-virtual methods are checked first, so a static method on an interface
		// still gets del_asm.
		if (method.isStatic() || !method.isVirtual())
			return InstructionSet.del_asm;
		else if (method.getClazz().isInterface())
			return InstructionSet.del_ifc;
		else
			return InstructionSet.del_virt;
	}

	public String getArgsAsString () {
		return method.getClazz().getType().getClazzName()+"."+method.toString(false);
	}

	static {
		registerContainer(DelInst.class, Category.delifcvirt);
		registerContainer(DelInst.class, InstructionSet.del_asm);
	}

	/**
	 * Call instruction to the delegates. Instruction supports varying signatures
	 * and carries a slot number for the signature.
	 */

	public static class Call extends Instruction {
		static {registerContainer(Call.class, InstructionSet.call_del);}
		
		public Call (int slot, MethodType signature, ClazzType del) {
			super (InstructionSet.call_del);
			this.slot = slot;
			this.signature = signature;
			this.type = del;
		}

		public void modify(Stack stack) {
			Arg[] args = signature.getArgs();
			// Arguments are popped last to first, since the final argument is on top of the stack.
			for (int i = args.length - 1; i >= 0; i--) {
				stack.pop(args[i].getType().toStackType());

			}
			// The delegate reference lies beneath the arguments and is popped after them.
			stack.pop(StackType.r); // pop delegate reference
			// Void-returning signatures push nothing.
			if (!signature.getReturnType().equals(Type.VOID_T)) {
				stack.push(signature.getReturnType().toStackType());
			}
		}

		public String getArgsAsString () {
			return ""+slot+","+type.getClazzName();
		}

		private final int slot;
		private final MethodType signature;
		private final ClazzType type;
	}

	public static class This extends Instruction {
		static {registerContainer(This.class, InstructionSet.del_this);}

		public This () {
			super(InstructionSet.del_this);
		}

		public String getArgsAsString () {return "";}

		public void modify(Stack stack) {
			// Turns a dd value on top of the stack into an r reference.
			stack.pop(StackType.dd);
			stack.push(StackType.r);
		}
	}

}
