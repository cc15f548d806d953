package com.ibm.bluez.mZc.java;

import com.ibm.bluez.mZc.Clazz;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.FieldMember;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.NotSupportedException;
import com.ibm.bluez.mZc.Repository;
import com.ibm.bluez.mZc.Type;
import com.ibm.bluez.mZc.UnresolvedInst;
import com.ibm.bluez.mZc.code.AuxiliaryCSR;
import com.ibm.bluez.mZc.code.CallInst;
import com.ibm.bluez.mZc.code.FieldInst;
import com.ibm.bluez.mZc.code.Instruction;
import com.ibm.bluez.mZc.code.InstructionSet;
import com.ibm.bluez.mZc.code.LdcInst;

import org.objectweb.asm.Opcodes;

import java.util.Arrays;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;

/**
 * This class represents all field and method instructions. Some of these
 * instructions use symbolic references that need to be resolved in order to be
 * used to generate .s code samples. Other instructions also use symbolic
 * references to classes that have not yet been seen, which generally occurs
 * when dealing with non-local fields and methods.
 * 
 */
public final class UnresolvedMemberInst extends Instruction implements UnresolvedInst {
    /**
     * owner of the field or method referenced by this instruction
     */
    private ClazzType clazzType;
    /**
     * name of the field or method referenced by this instruction
     */
    private String name;
    /**
     * return type or type signature of the field or method referenced by this
     * instruction
     */
    private Type type;
    /**
     * Java bytecode opcode of the field or method instruction
     */
    private int cookie;

    /**
     * Instruction Constructor. This instruction holds information about an as of
     * yet to be located field or method because their locations weren't know at
     * the time they were originally encountered in the byte code
     * 
     * @param ins
     *            the saguaro instruction
     * @param clazzType
     *            the owning class of the field or method
     * @param name
     *            the name of the field or method
     * @param type
     *            the type signature of the field or method
     * @param cookie
     *            Java bytecode opcode of the field or method instruction
     */
    public UnresolvedMemberInst(InstructionSet ins, ClazzType clazzType, String name, Type type, int cookie) {
        super(ins);
        this.clazzType = clazzType;
        this.name = name;
        this.type = type;
        this.cookie = cookie;
    }

    /**
     * saguaro instructions this unresolved member instruction may be contained in
     */
    private static final Set<InstructionSet> ALLOWED = new HashSet<InstructionSet>(Arrays.asList(new InstructionSet[] {
            InstructionSet.call_inst, InstructionSet.call_ifc, InstructionSet.call_asm,
            InstructionSet.call_virt, InstructionSet.call_loc, InstructionSet.call_inst,
            InstructionSet.call_ifc, InstructionSet.ldf_r_asm, InstructionSet.stf_r_asm, InstructionSet.ldf_r,
            InstructionSet.stf_r
    }));

    /** {@inheritDoc} */
    @Override
    protected void checkContainer() {
        // This instruction may only sit inside a call or field-access saguaro instruction. Any
        // other container fails at once.
        if (!ALLOWED.contains(this.getSaguaroInstruction())) {
            throw new IllegalStateException(this.getClass().getName() + " doesn't support instruction "
                    + this.getSaguaroInstruction());
        }
    }

    @Override
    public Instruction resolve(Clazz owner) {
        return resolve(owner, null);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.bluez.mZc.code.Instruction#resolve()
     */
    @Override
    public Instruction resolve(Clazz owner, ListIterator<Instruction> li) {
        return resolve(owner, null, li);
    }

    @Override
    public Instruction resolve(Clazz owner, MethodMember caller, ListIterator<Instruction> li) {
        // The opcode picks the path: the four field opcodes become loads or stores, and the four
        // invoke opcodes become calls. Any other value is rejected.
        switch (this.cookie) {
        case Opcodes.GETSTATIC:
        case Opcodes.PUTSTATIC:
        case Opcodes.GETFIELD:
        case Opcodes.PUTFIELD:
            return resolveFieldInst();
        case Opcodes.INVOKESPECIAL:
        case Opcodes.INVOKESTATIC:
        case Opcodes.INVOKEVIRTUAL:
        case Opcodes.INVOKEINTERFACE:
            // The csr and Util.alloca branches rewrite nearby code through li, so they need a
            // non-null iterator whose last next() returned this instruction. The short resolve
            // overloads pass null for li, which only suits the other paths.
            if (clazzType.toString().equals("r:com.ibm.saguaro.system.csr")) {
                /* one-off handling of library-specific csr methods */
                if (name.equals("s2b")) {
                    // When the one-argument form is used, the charset stays "UTF8".
                    String charset = "UTF8";
                    if (type.toString().equals("(r:java.lang.String,r:java.lang.String)c[]")) {
                        // The first previous() returns this instruction again. The second returns
                        // the charset literal just before it, which is then removed.
                        li.previous();
                        charset = ((LdcInst) li.previous()).getString();
                        li.remove();
                        // This moves the cursor back past this instruction, so the next pair of
                        // previous() calls lands on the string literal.
                        li.next();
                    }  
                    
                    // As above, this steps over this instruction to reach the string literal that
                    // is the first argument, which is also removed.
                    li.previous();
                    LdcInst inst = (LdcInst) li.previous();
                    li.remove();
                    li.next();

                    // Both literal arguments are removed from the list, and the call becomes a
                    // load of the field that owner keeps for that string and charset.
                    return new FieldInst.Load(owner.getFieldForString(inst.getString(), charset));
                } else if (name.equals("allocaByteArray")) {
                    // This steps back before this instruction, so the converter code is inserted
                    // ahead of it. next() then moves the cursor past it again.
                    li.previous();
                    Instruction[] b = AuxiliaryCSR.getAllocaConverter("BYTE_ARRAY").getInstructions(caller);
                    for (Instruction inst : b) {
                        li.add(inst);
                    }
                    li.next();
                    // Every alloca variant ends in the same MOTE_UTIL_CLASS alloca(byte, byte)
                    // call, after the inserted converter code. The byte-array, int-array and
                    // long-array cases differ only in the converter key.
                    MethodMember newMethod = Repository.instance.lookupClazz(ClazzType.MOTE_UTIL_CLASS).getMethod("alloca", new MethodType(ClazzType.OBJECT_T, Type.BYTE_T, Type.BYTE_T));
                    return new CallInst(newMethod, false);
                } else if (name.equals("allocaIntArray")) {
                    li.previous();
                    Instruction[] b = AuxiliaryCSR.getAllocaConverter("INT_ARRAY").getInstructions(caller);
                    for (Instruction inst : b) {
                        li.add(inst);
                    }
                    li.next();
                    MethodMember newMethod = Repository.instance.lookupClazz(ClazzType.MOTE_UTIL_CLASS).getMethod("alloca", new MethodType(ClazzType.OBJECT_T, Type.BYTE_T, Type.BYTE_T));
                    return new CallInst(newMethod, false);
                } else if (name.equals("allocaLongArray")) {
                    li.previous();
                    Instruction[] b = AuxiliaryCSR.getAllocaConverter("LONG_ARRAY").getInstructions(caller);
                    for (Instruction inst : b) {
                        li.add(inst);
                    }
                    li.next();
                    MethodMember newMethod = Repository.instance.lookupClazz(ClazzType.MOTE_UTIL_CLASS).getMethod("alloca", new MethodType(ClazzType.OBJECT_T, Type.BYTE_T, Type.BYTE_T));
                    return new CallInst(newMethod, false);
                }
            } else if (clazzType.toString().equals("r:com.ibm.saguaro.system.Util") && name.equals("alloca")) {
                li.previous();
                // A null key selects the converter for Util.alloca itself.
                Instruction[] b = AuxiliaryCSR.getAllocaConverter(null).getInstructions(caller);
                for (Instruction inst : b) {
                    li.add(inst);
                }
                li.next();
                MethodMember newMethod = Repository.instance.lookupClazz(ClazzType.MOTE_UTIL_CLASS).getMethod("alloca", new MethodType(ClazzType.OBJECT_T, Type.BYTE_T, Type.BYTE_T));
                return new CallInst(newMethod, false);
            }

            MethodMember target = resolveMethod(owner);
            // Only virtual and interface calls are dispatched dynamically, while special and
            // static calls bind directly.
            return new CallInst(target, cookie == Opcodes.INVOKEINTERFACE || cookie == Opcodes.INVOKEVIRTUAL);
        default:
            throw new IllegalArgumentException("invalid opcode in " + UnresolvedMemberInst.class);
        }
    }

    /**
     * Looks up the target method for an invoke opcode in the class named by clazzType. It throws
     * when nothing matches, so it never returns null.
     */
    private MethodMember resolveMethod(Clazz owner) {
        // String members are not supported
        if (clazzType.toString().equals("r:java.lang.String"))
            throw new NotSupportedException("String is not supported for member " + name + " in class " + clazzType.toString().substring(2));

        Clazz clazz = Repository.instance.get(clazzType).getClazz(clazzType);

        MethodMember m;
        switch (cookie) {
        case Opcodes.INVOKEVIRTUAL:
            // The match found is then mapped through findTopVirtual, so the call refers to the
            // method at the top of its virtual chain as seen from owner.
            m = clazz.findVirtual(name, (MethodType) type, owner);
            if (m == null)
                throw new RuntimeException("cannot find virtual "
                        + clazzType.getClazzName() + ", " + name + ", " + type);
            return Clazz.findTopVirtual(m, owner);
        case Opcodes.INVOKESPECIAL:
        case Opcodes.INVOKESTATIC:
            m = null;
            Clazz search = clazz;
            // Special and static calls may name a method declared in a superclass, so the search
            // walks up the super chain until a match is found or lookupClazz gives null.
            while (m == null && search != null) {
                m = search.findMethod(name, (MethodType) type);
                // recurse to super classes
                search = Repository.instance.lookupClazz(search.getSuper());
            }
            if (m == null)
                throw new RuntimeException("cannot find method "
                        + clazzType.getClazzName() + ", " + name + ", " + type);
            return m;
        case Opcodes.INVOKEINTERFACE:
            m = clazz.findInterface(name, (MethodType) type, owner, true);
            if (m == null)
                throw new RuntimeException("cannot find ifmethod "
                        + clazzType.getClazzName() + ", " + name + ", " + type);
            return m;
        default:
            throw new IllegalArgumentException("invalid opcode in " + UnresolvedMemberInst.class);
        }
    }

    /**
     * Fields are looked up in the owner class, with findField told true. A missing field throws
     * instead of yielding null.
     */
    private Instruction resolveFieldInst() {
        FieldMember f = Repository.instance.get(clazzType).getClazz(clazzType)
                .findField(name, type, true);

        if (f == null) {
            throw new RuntimeException("cannot find field " + clazzType.getClazzName() + ", " + name + ", " + type);
        }

        // Primitive fields use plain Load and Store, and reference fields use the Flex variants.
        // GET opcodes load, and PUT opcodes store.
        if (cookie == Opcodes.GETSTATIC || cookie == Opcodes.GETFIELD)
            return f.getSignature().isPrimitive() ? new FieldInst.Load(f) : new FieldInst.LoadFlex(f);
        else
            return f.getSignature().isPrimitive() ? new FieldInst.Store(f) : new FieldInst.StoreFlex(f);
    }

    /**
     * Gets the class type.
     * 
     * @return the class type
     */
    public ClazzType getClazzType() {
        return clazzType;
    }

    /* (non-Javadoc)
     * @see com.ibm.bluez.mZc.code.Instruction#getArgsAsString()
     */
    @Override
    public String getArgsAsString() {
        // The four values are joined with ':', for example "r:a.B:f:...:180".
        return clazzType.toString() + ":" + name + ":" + type+ ":" + cookie;
    }
}
