/*
 * Builds the instruction sequence for an allocation helper: a constant load of an array-kind
 * number, followed by an or instruction when no kind name was given.
 */
package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.ConverterException;
import com.ibm.bluez.mZc.FieldMember;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.Repository;
import com.ibm.bluez.mZc.Type;

public class AllocaConverter implements InstructionGenerator {
    private final String type;

    public AllocaConverter() {
        this.type = null;
    }

    public AllocaConverter(String t) {
        this.type = t;
    }

    @Override
    public Instruction[] getInstructions(MethodMember method_n) {
        Instruction in1 = new LdcInst.MaxStack(method_n, getArrayTypeConst());
        if (type == null) {
            Instruction in2 = new ArithInstr.Short(InstructionSet.or);
            return new Instruction[] { in1, in2 };
        } else
            return new Instruction[] { in1 };
    }

    /**
     * With no kind name the constant is 0. Otherwise the byte field with that name in the Util
     * class supplies the value. A missing field or value raises ConverterException, and a value
     * whose text is not an integer makes parseInt throw.
     */
    private int getArrayTypeConst() {
        if (type == null)
            return 0;

        FieldMember field = Repository.instance.getClazz(ClazzType.MOTE_UTIL_CLASS).findField(type, Type.BYTE_T);
        Object value = (field == null ? null : field.getValue());

        if (value == null) {
            throw new ConverterException("Unable to find value of Util." + type);
        }

        return Integer.parseInt(value.toString());
    }
}
