package com.ibm.bluez.mZc.code;

@SuppressWarnings("serial")
public class LdaLenInst extends Instruction {

    static {
        // Registered in a static initializer, so the mapping exists once this class is loaded.
        registerContainer(LdaLenInst.class, Category.array_len);
    }

    public LdaLenInst() {
        // lda_len pops an array reference and pushes its length as i.
        super(InstructionSet.lda_len);
    }

    /**
     * @return an empty string; this instruction has no arguments.
     */
    public String getArgsAsString() {
        return "";
    }
}
