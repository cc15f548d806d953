package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.Instruction;

import java.util.ListIterator;

/** This interface tracks instructions that need to be resolved
 *  when the method has all of its data.
 */
public interface UnresolvedInst {
    /** The resolve contract. */
    Instruction resolve(Clazz clazz_n);

    /**
     * Variants also take the instruction iterator and, in the last form, the owning method.
     */
    Instruction resolve(Clazz clazz_n, ListIterator<Instruction> it_n);

    Instruction resolve(Clazz clazz_n, MethodMember method_n, ListIterator<Instruction> it_n);
}
