/*
 * Method call instruction whose opcode depends on how the callee is dispatched and whose stack
 * effect follows the callee's signature.
 */
package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.Type;

/** CallInst creates all instruction needed to handle
 *  direct and virtual method invocations.
 */
public class CallInst extends Instruction {
    static {
        registerContainer(CallInst.class, Category.call, Category.callloc);
        registerContainer(CallInst.class, InstructionSet.call_asm);
    }

    private final MethodMember method;

    public CallInst(final MethodMember method, final boolean localAddress_n) {
        super(chooseInstruction(method, localAddress_n));
        this.method = method;
    }

    private static InstructionSet chooseInstruction(final MethodMember method_n, final boolean localAddress_n) {
        // Static or non-virtual methods use call_asm and interface methods use call_ifc. For other
        // methods, localAddress_n chooses call_virt over call_inst.
        if (method_n.isStatic() || !method_n.isVirtual()) {
            return InstructionSet.call_asm;
        } else if (method_n.getClazz().isInterface()) {
            return InstructionSet.call_ifc;
        } else if (localAddress_n) {
            return InstructionSet.call_virt;
        } else {
            return InstructionSet.call_inst;
        }
    }

    @Override
    public String getArgsAsString() {
        return method.getClazz().getType().getClazzName() + "." + method.toString(false);
    }

    @Override
    public void modify(final Stack stack) {
        final MethodType signature_l = method.getSignature();
        final Arg[] args = signature_l.getArgs();
        // Arguments are popped in reverse because the last one is on top, and the receiver comes
        // off after them. For an instance method taking (INT_T, SHORT_T) and returning BOOLEAN_T,
        // this pops i, then ll, then r, and pushes i.
        for (int i = args.length - 1; i >= 0; i--) { // loop in reverse
            stack.pop(args[i].getType().toStackType());
        }
        if (!method.isStatic()) {
            // call this.
            stack.pop(method.getClazz().isDelegate() ? StackType.dd : StackType.r);
        }
        if (!signature_l.getReturnType().equals(Type.VOID_T)) {
            stack.push(signature_l.getReturnType().toStackType());
        }
    }

    public MethodMember getMethod() {
        return method;
    }

}
