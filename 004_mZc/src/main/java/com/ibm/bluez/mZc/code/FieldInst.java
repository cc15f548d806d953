package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.DelegateType;
import com.ibm.bluez.mZc.FieldMember;
import com.ibm.bluez.mZc.Type;

/**
 * Field instruction container.
 */
public abstract class FieldInst extends Instruction {
	static {
		registerContainer(FieldInst.class, Category.access_obj);
	}

	public FieldInst (InstructionSet saguaroInstruction, FieldMember field) {
		super(saguaroInstruction);
		this.field = field;
	}

	public FieldInst (FieldMember field, boolean hasObject, String operation) {
		super(chooseInstruction(field, hasObject, operation));
		this.field = field;
	}

	private static InstructionSet chooseInstruction (FieldMember field, boolean hasObject, String operation) {
		// Builds the opcode name as operation + "f" + stack suffix + access form, e.g. loading a
		// long instance field through an object gives "ldf_l", a static int gives "ldf_asm", and a
		// field of this gives "ldf_this".
		return InstructionSet.valueOf(
					operation
					+"f"
					+getInstructionSuffix(field.getSignature())
					+(field.isStatic() ? "_asm" : hasObject ? "" : "_this"));
	}

	private static String getInstructionSuffix (Type type) {
		// Delegates are stored as references, so dd shares the "_r" suffix with r and R; any other
		// stack type throws.
		switch (type.toStackType()) {
		case i:
			return "";
		case ll:
			return "_l";
		case r:
		case R:
		case dd:
			return "_r";
		default:
			throw new IllegalStateException("invalid type for field instruction: "+type);
		}

	}

	public String getArgsAsString () { return field.getClazz().getType().getClazzName()+"."+field.getName();}

	public FieldMember getField() {
		return field;
	}


        private final FieldMember field;

	public static class Load extends FieldInst {
		public Load (FieldMember field, boolean hasObject) {
			super (field, hasObject, "ld");
		}
		public Load (FieldMember field) {
			// Without an explicit flag, instance fields are taken to be reached through an object
			// on the stack.
			super (field, !field.isStatic(), "ld");
		}
	}

	public static class Store extends FieldInst {
		public Store (FieldMember field, boolean hasObject) {
			super (field, hasObject, "st");
		}
		public Store (FieldMember field) {
			super (field, !field.isStatic(), "st");
		}
	}

	/**
	 * ldf*_ref slot, field instruction. Its arguments are the slot number
	 * and the fully qualified field name.
	 */
	public static class LoadRef extends FieldInst {
		static {
			registerContainer(LoadRef.class, InstructionSet.ldf_b_ref);
			registerContainer(LoadRef.class, InstructionSet.ldf_l_ref);
			registerContainer(LoadRef.class, InstructionSet.ldf_i_ref);
			registerContainer(LoadRef.class, InstructionSet.ldf_r_ref);
		}

		public LoadRef (FieldMember field, int slot) {
			super (chooseInstruction(field), field);
			this.slot = slot;
		}

		private static InstructionSet chooseInstruction (FieldMember field) {
			return InstructionSet.valueOf(
						"ldf"
						+getInstructionSuffix(field.getSignature())
						+"_ref");
		}

		private static String getInstructionSuffix (Type type) {
			// Unlike the outer suffix, this one keys on the declared type code and uses "_i"
			// explicitly, giving names such as "ldf_i_ref"; boolean and any unlisted code throw.
			switch (type.getType()) {
			case 'u':
			case 'i':
				return "_i";
			case 'l':
				return "_l";
			case 'c':
			case 'b':
				return "_b";
			case 'L':
				return "_r";
			case 'd':
				return "_d";
			default:
				throw new IllegalStateException("Unsupported type for ldf.*.ref instruction: "+type);
			}
		}

		public String getArgsAsString () {
			return ""+slot+","+getField().fullyQualified();
		}

		private final int slot;
	}

	/**
	 * This instruction is used when the type of the field can't be determined in advance.
	 * It will be translated as normal st.* instruction for non-delegate fields and stack
	 * modification will depend on field type. For delegate
	 * field additional instruction sequence will be added.
	 */
	public static class StoreFlex extends FieldInst implements FlexStackInstr {
		public StoreFlex (FieldMember field) {
			super(field, !field.isStatic(), "st");
		}

		public void modify (Stack stack) {
			// The value is popped before the object reference because it lies above it.
			stack.pop(getField().getSignature().toStackType());
			if (!getField().isStatic())
				stack.pop(StackType.r);
		}

		/**
		 *	DUP_NM 3,2              // only for non-static fields
		 *	POP 2                   // only for non-static fields
		 *	LD field                // load reference to delegate array
		 *	LDC_S 0                 // place array index in the operand stack
		 *	SWAP 2
		 *	store delegate array element
		 */
		public Instruction[] getInstructions (StackState beforeStackState, StackState afterStackState) {
			// Only a dd value on top of the stack needs the rewritten sequence; anything else
			// returns null and keeps the plain store.
			if (beforeStackState.last().equals(StackType.dd))
				if (!getField().isStatic())
					return new Instruction[] {
						new StackInstr.DupNM(3, 2),
						new StackInstr.Pop(2),
						new FieldInst.Load(getField()),
						new LdcInst.Short(0),
						new StackInstr.Swap (2),
						new ArrayInst.Store(DelegateType.DELEGATE_T)					
					};
				else
					return new Instruction[] {
						new FieldInst.Load(getField()),
						new LdcInst.Short(0),
						new StackInstr.Swap (2),
						new ArrayInst.Store(DelegateType.DELEGATE_T)					
					};
			else
				return null;
		}
		
	}

	/**
	 * This instruction is used when the type of the field can't be determined in advance.
	 * It will be translated as normal ld* instruction for non-delegate fields and stack
	 * modification will depend on field type. For delegate
	 * field additional instruction sequence will be added.
	 */
	public static class LoadFlex extends FieldInst implements FlexStackInstr {
		public LoadFlex (FieldMember field) {
			super(field, !field.isStatic(), "ld");
		}

		/**
		 * The object reference, if any, is consumed before the field's value is pushed.
		 */
		public void modify (Stack stack) {
			if (!getField().isStatic())
				stack.pop(StackType.r);
			stack.push(getField().getSignature().toStackType());
		}

		/**
		 * LD field                // load reference to delegate array
		 * LDC_S 0                 // place array index in the operand stack
		 * load delegate array element
		 */
		public Instruction[] getInstructions (StackState beforeStackState, StackState afterStackState) {
			// The check uses the stack after the load, since only then is the field's dd value on
			// top.
			if (afterStackState.last().equals(StackType.dd))
				return new Instruction[] {
					new FieldInst.Load(getField()),
					new LdcInst.Short(0),
					new ArrayInst.Load(DelegateType.DELEGATE_T)
				};
			else
				return null;
		}
	}
}
