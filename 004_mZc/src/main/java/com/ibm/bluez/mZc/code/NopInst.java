/*
 * Represents the no-operation instruction; it takes no operands, so its argument text is empty.
 */
package com.ibm.bluez.mZc.code;

public class NopInst extends Instruction {

    static {
        registerContainer(NopInst.class, Category.nop);
    }

    public NopInst() {
        super(InstructionSet.nop);
    }

    public String getArgsAsString() {
        return "";
    }
}
