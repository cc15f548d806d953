/*
 * Base for the arithmetic, logic, shift and compare instructions. These carry no operands, so
 * their argument string is empty. The static block registers the class for its categories when the
 * class is first loaded, and create chooses a subclass from the instruction's enum name.
 */
package com.ibm.bluez.mZc.code;

public abstract class ArithInstr extends Instruction {
    static {
        registerContainer(ArithInstr.class, Category.add_l, Category.add, Category.and_l, Category.and, Category.cmp_b, Category.mul_l, Category.mul, Category.div_rem_l, Category.div_rem, Category.xor_l, Category.xor,
                Category.lnot, Category.or_l, Category.or, Category.not_l, Category.not, Category.sub_l, Category.sub, Category.neg_l, Category.neg, Category.shl_l, Category.shl, Category.shr_l, Category.shr, Category.cmp_l,
                Category.cmp);
    }

    /** Create base arith instruction. 
     */
    protected ArithInstr(final InstructionSet instr_n) {
        super(instr_n);
    }

    @Override
    public String getArgsAsString() {
        return "";
    }

    public static Instruction create(final InstructionSet inst_n) {
        // A name that ends in _i, or has no underscore, gives Short. Any other underscored name
        // gives Obj when it ends in _r and Int otherwise. For example, add gives Short and add_l
        // gives Int. create never returns Del.
        if (!inst_n.name().endsWith("_i") && inst_n.name().contains("_")) {
            if (inst_n.name().endsWith("_r"))
                return new Obj(inst_n);
            else
                return new Int(inst_n);
        } else {
            return new Short(inst_n);
        }
    }

    /** ArithInstr type delegate. 
     */
    public static class Del extends ArithInstr {
        public Del(final InstructionSet instr_n) {
            super(instr_n);
        }

    }

    /** ArithInstr type integer. 
     */
    public static class Int extends ArithInstr {
        public Int(final InstructionSet instr_n) {
            super(instr_n);
        }

    }

    /** ArithInstr type short. 
     */
    public static class Short extends ArithInstr {
        public Short(final InstructionSet instr_n) {
            super(instr_n);
        }

    }

    /** ArithInstr type object. 
     */
    public static class Obj extends ArithInstr {
        public Obj(final InstructionSet instr_n) {
            super(instr_n);
        }

    }

}
