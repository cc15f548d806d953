/*
 * Array element access instructions, each keeping the element Type that chose its opcode. Load and
 * Store build the opcode name from an ld or st prefix, the letter a and a suffix picked by the
 * element type. The Flex variants also update the modelled operand stack, and they can be replaced
 * by the delegate form when a dd value appears. LoadRef prints a local slot after lda_ref.
 */
package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.DelegateType;
import com.ibm.bluez.mZc.Type;

public abstract class ArrayInst extends Instruction {
    static {
        registerContainer(ArrayInst.class, Category.access_ary, Category.sta_r);
    }

    private final Type type;

    public ArrayInst(final Type type_n, final InstructionSet instruction_n) {
        super(instruction_n);
        type = type_n;
    }

    /**
     * SHORT and USHORT share the bare name, and BYTE and CHAR share _b. Any other code, such as
     * LONG or BOOLEAN, throws IllegalStateException.
     */
    private static String getInstructionSuffix(final Type type_n) {
        switch (type_n.getType()) {
            case Type.SHORT:
            case Type.USHORT:
                return "";

            case Type.INT:
                return "_l";

            case Type.BYTE:
            case Type.CHAR:
                return "_b";

            case Type.DELEGATE:
                return "_d";

            case Type.CLAZZ:
                return "_r";

            default:
                throw new IllegalStateException("Unsupported type (to use as instruction suffix): " + type_n);
        }
    }

    private static InstructionSet chooseInstruction(final String name_n, final Type type_n) {
        // For example, ld with INT_T gives lda_l and st with SHORT_T gives sta. valueOf throws
        // IllegalArgumentException when the built name is not an InstructionSet constant.
        return InstructionSet.valueOf(name_n + 'a' + getInstructionSuffix(type_n));
    }

    @Override
    public String getArgsAsString() {
        return "";
    }

    public Type getType() {
        return type;
    }

    public static class StoreFlex extends Store implements FlexStackInstr {
        public StoreFlex(final Type type_n) {
            super(type_n);
        }

        @Override
        public Instruction[] getInstructions(final StackState stack_n, final StackState prevStack_n) {
            // When the current stack ends in dd, this store is replaced by one whose element type
            // is DELEGATE_T; returning null keeps it unchanged.
            if (stack_n.last().equals(StackType.dd)) {
                return new Instruction[] { new ArrayInst.Store(DelegateType.DELEGATE_T) };
            }
            return null;
        }

        @Override
        public void modify(final Stack stack) {
            // An R array two places below the top, or a dd value on top, means a delegate store.
            // In that case the value, the index and the array are popped in that order; any other
            // stack uses the inherited stack effect.
            if (StackType.R.equals(stack.peekThirdLast()) || StackType.dd.equals(stack.peekItem())) {
                stack.pop(StackType.dd); // Pop value
                stack.pop(StackType.i); // Pop index
                stack.pop(StackType.R); // Pop array address
            } else {
                super.modify(stack);
            }
        }
    }

    public static class Load extends ArrayInst {
        public Load(final Type type_n) {
            super(type_n, chooseInstruction("ld", type_n));
        }
    }

    public static class LoadFlex extends Load implements FlexStackInstr {
        public LoadFlex(final Type type_n) {
            super(type_n);
        }

        @Override
        public Instruction[] getInstructions(final StackState stack_n, final StackState prevStack_n) {
            // Unlike StoreFlex, this tests the previous stack state for a trailing dd.
            if (prevStack_n.last().equals(StackType.dd)) {
                return new Instruction[] { new ArrayInst.Load(DelegateType.DELEGATE_T) };
            }
            return null;
        }

        @Override
        public void modify(final Stack stack) {
            stack.pop(StackType.i); // Pop index
            // The array's stack kind decides the result: an R array gives dd, and anything else
            // gives the element type's kind, such as ll for INT_T.
            final StackType prevExpr_l = stack.peekItem(); // get the array
            stack.popItem(); // Pop the array from the stack
            stack.push(StackType.R.equals(prevExpr_l) ? StackType.dd : getType().toStackType()); // Push result onto stack
        }
    }//LoadFlex

    public static class LoadRef extends ArrayInst {
        static {
            registerContainer(ArrayInst.LoadRef.class, InstructionSet.lda_ref);
        }

        private final int slot;

        public LoadRef(final int slot_n, final Type type_n) {
            super(type_n, InstructionSet.lda_ref);
            slot = slot_n;
        }

        @Override
        public String getArgsAsString() {
            return "" + slot;
        }

    }

    public static class Store extends ArrayInst {
        public Store(final Type type_n) {
            super(type_n, chooseInstruction("st", type_n));
        }
    }//Store 

}
