package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.DelegateType;
import com.ibm.bluez.mZc.NotSupportedException;
import com.ibm.bluez.mZc.Type;

/**
 * Container class for clazz instructions.
 * It supports following instructions: <br>
 * xnew
 * newa
 * isinst
 * cast
 */
public abstract class ClazzInstr extends Instruction {
	protected ClazzInstr (InstructionSet saguaroInstruction,
				   Type type) {
		super(saguaroInstruction);
		this.type = type;
	}

	public final Type getType() {
		return type;
	}
	
	protected Type type;

	static {
		// Registers this class as the container for every xnew-category instruction, so each of
		// those opcodes must be built through a ClazzInstr subclass or the Instruction constructor
		// throws.
		registerContainer(ClazzInstr.class, Category.xnew);
	}
	
	/**
	 * 'newa typ' instructions.
	 */
	public static class NewArray extends NewInstr {
		public NewArray(Type t) {
			// The opcode name is "newa" plus the element suffix, e.g. an int element gives
			// "newa_i" and a class element gives plain "newa".
			super(InstructionSet.valueOf("newa"+getInstructionSuffix(t)), t);
		}

		private static String getInstructionSuffix (Type type) {
			// Unsigned and int share "_i", and char and byte share "_b"; any type code not listed
			// throws.
			switch (type.getType()) {
			case 'u':
			case 'i':
				return "_i";
			case 'l':
				return "_l";
			case 'd':
				return "_d";
			case 'c':
			case 'b':
				return "_b";
			case 'L':
				return "";
			case 'z':
				throw new NotSupportedException("Boolean arrays are not supported. Use byte arrays.");
			default:
				throw new IllegalStateException("Unsupported type (to use as instruction suffix): "+type);
			}
		}

		/**
		 * Only the reference form (empty suffix) carries the type as its argument, because the
		 * other forms already encode the element type in the opcode.
		 */
		public String getArgsAsString () {return getInstructionSuffix(type).equals("") ? type.toString() : "";}

		/**
		 * For delegate element types the array length is popped and an R reference
		 * is pushed; other types use the instruction's own stack modifier.
		 */
		public void modify(Stack stack) {
			// A delegate element type consumes the int length and leaves an R reference instead of
			// applying the opcode's fixed stack modifier.
			if (StackType.dd.equals(type.toStackType())) {
				stack.pop(StackType.i);
				stack.push(StackType.R);
			}
			else
				super.modify(stack);
		}
	}

	/**
	 * This instruction is used when we don't know in advance type of created array.
	 * It will be translated as normal newa instruction for non-delegate types and stack
	 * modification will depend on concrete type of the array. For delegate
	 * type additional instruction sequence will be added.
	 */
	public static class NewArrayFlex extends NewArray implements FlexStackInstr {
		public NewArrayFlex (Type t) {
			super(t);
		}


		/**
		 * @return a newa instruction for the delegate type, or null for non-delegate types
		 */
		public Instruction[] getInstructions (StackState beforeStackState, StackState afterStackState) {
			// Returning null signals that no replacement sequence is needed and the instruction is
			// emitted as it stands.
			if (StackType.dd.equals(type.toStackType()))
				return new Instruction[] {
					new ClazzInstr.NewArray(DelegateType.DELEGATE_T)
				};
			else
				return null;
		}
	}

	/**
	 * 'new <type>' instruction.
	 */
	public static class NewObject extends NewInstr {
		public NewObject(Type t) {
			super(InstructionSet.xnew, t);
		}

		public String getArgsAsString () {return type.toString();}
	}

	/**
	 * This instruction is used when we don't know in advance type of new object.
	 * It will be translated as normal 'new' instruction for non-delegate types and stack
	 * modification will depend on concrete type. For delegate
	 * type additional instruction sequence will be added.
	 */
	public static class NewObjectFlex extends NewObject implements FlexStackInstr {
		public NewObjectFlex (Type t) {
			super(t);
		}

		public void modify (Stack stack) {
			// A delegate target leaves a dd value on the stack, in place of the opcode's own stack
			// effect.
			if (StackType.dd.equals(type.toStackType()))
				stack.push(StackType.dd);
			else
				super.modify(stack);
		}

		/**
		 * @return a 'new' instruction for the delegate type, or null for non-delegate types
		 */
		public Instruction[] getInstructions (StackState beforeStackState, StackState afterStackState) {
			if (StackType.dd.equals(type.toStackType()))
				return new Instruction[] {
					new ClazzInstr.NewObject(DelegateType.DELEGATE_T)
				};
			else
				return null;
		}

	}


	/**
	 * Common class for isinst/cast instructions.
	 */
	public static class QueryInstr extends ClazzInstr {
		static {
			registerContainer(QueryInstr.class, Category.isinst);
		}

		public QueryInstr (InstructionSet saguaroInstruction, Type t) {
			super (saguaroInstruction, t);
			// Root-class queries must go through generateQuery, which rewrites them; building one
			// directly throws.
			if (t instanceof ClazzType && ((ClazzType)t).isRoot())
				throw new NotSupportedException("Cast instructions don't support root class "+((ClazzType)t).getClazzName());
		}

		public final String getArgsAsString () {return type.toString();}

		public static java.util.List<? extends Instruction> generateQuery (InstructionSet saguaroInstruction, Type t) {
			// For a root class, isinst reduces to comparing against null, and cast emits no
			// instruction at all, so callers must accept an empty list.
			if (t instanceof ClazzType &&  ((ClazzType)t).isRoot()) { // short-circuit for isinst: (... isinst <root> ...) => (... isnotnull ...) 
				if (InstructionSet.isinst.equals(saguaroInstruction)) {
				    return java.util.Arrays.asList(
					new Instruction[] {new LdcInst.Null(), 
							   new ArithInstr.Obj(InstructionSet.cne_r)
					});
				}
				else // no instruction for cast to root class  
					return java.util.Collections.emptyList();
			}
			else
				return java.util.Collections.singletonList((Instruction) new QueryInstr(saguaroInstruction, t));
		}
		
		public void modify(Stack stack) {
			// The error message takes the class name from either a ClazzType or the class wrapped
			// by a DelegateType.
			if (StackType.dd.equals(getType().toStackType()))
				throw new NotSupportedException("Casting to delegates is not supported: "+(getType() instanceof ClazzType ? (ClazzType)getType() : ((DelegateType)getType()).getClazzType()).getClazzName());
			else
				super.modify(stack);
		}

	}

	public static abstract class NewInstr extends ClazzInstr {
		protected NewInstr (InstructionSet saguaroInstruction, Type t) {
			super(saguaroInstruction, t);
		}
	}
}
