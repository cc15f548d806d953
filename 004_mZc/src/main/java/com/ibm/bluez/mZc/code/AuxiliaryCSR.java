/*
 * Lists helper allocation routines, each with an owning class type, a call name, a method
 * signature and the AllocaConverter that emits its instructions. The typed entries take one byte
 * and return an array type, and each passes its kind name to its converter. alloca returns an
 * object from two bytes and uses the converter that has no kind name.
 */
package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.ArrayType;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.Type;

public enum AuxiliaryCSR {
    allocaByteArray(new MethodType(ArrayType.BYTE_ARRAY_T, Type.BYTE_T), new AllocaConverter("BYTE_ARRAY")), 
    allocaSByteArray(new MethodType(ArrayType.CHAR_ARRAY_T, Type.BYTE_T), new AllocaConverter("SBYTE_ARRAY")),
    allocaIntArray(new MethodType(ArrayType.SHORT_ARRAY_T, Type.BYTE_T), new AllocaConverter("INT_ARRAY")), 
    allocaUIntArray(new MethodType(ArrayType.USHORT_ARRAY_T, Type.BYTE_T), new AllocaConverter("UINT_ARRAY")), 
    allocaLongArray(new MethodType(ArrayType.INT_ARRAY_T, Type.BYTE_T), new AllocaConverter("LONG_ARRAY")), 
    allocaObjectArray(new MethodType(ArrayType.OBJECT_ARRAY_T, Type.BYTE_T), new AllocaConverter("OBJECT_ARRAY")),
    alloca(ClazzType.MOTE_UTIL_CLASS, "alloca", new MethodType(ClazzType.OBJECT_T, Type.BYTE_T, Type.BYTE_T), new AllocaConverter());
    
    private final ClazzType clazzType;
    
    private final String name;
    
    private final MethodType signature;
    
    private final AllocaConverter converter;

    /**
     * Sets the owner to MOTE_CSR_CLASS and passes a null name, so the call name becomes the
     * constant's own name, such as allocaByteArray.
     */
    AuxiliaryCSR(MethodType type_n, AllocaConverter converter_n) {
        this(ClazzType.MOTE_CSR_CLASS, null, type_n, converter_n);
    }
    
    AuxiliaryCSR(ClazzType clazzType_n, String name_n, MethodType type_n, AllocaConverter converter_n) {
        this.clazzType = clazzType_n;
        this.name = name_n == null ? name() : name_n;
        this.signature = type_n;
        this.converter = converter_n;
    }
    
    public Instruction[] getInstructions(MethodMember method_n) {
        return converter.getInstructions(method_n);
    }

    public ClazzType getClazzType() {
        return clazzType;
    }

    public String getName() {
        return name;
    }

    public MethodType getSignature() {
        return signature;
    }

    /**
     * Creates a new converter on each call, separate from the converters held by the constants.
     */
    public static AllocaConverter getAllocaConverter(String t) {
        return new AllocaConverter(t);
    }

}
