/*
 * Converts ASM type descriptors, internal class names and JVM access flags into the compiler's own
 * Type, MethodType and access bitmasks, plus a stream-copy helper. Descriptor strings are parsed
 * by ASM's Type and then passed to type2saguaro, which maps each sort and recurses for array
 * elements. mt2saguaro builds a MethodType from the converted argument and return types. The
 * access converters test each JVM flag bit and OR in the matching enum value. No state is shared,
 * so every method is independent.
 */
package com.ibm.bluez.mZc.java;

import com.ibm.bluez.mZc.ArrayType;
import com.ibm.bluez.mZc.ClazzAccess;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.MemberAccess;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.Type;

import org.objectweb.asm.Opcodes;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Utility class for converting from Java-type to Saguaro-type
 * 
 * 
 */
final class Util {
    
    /**
     * Java uses '/' as the package separator instead of '.'
     */
    public static final char JAVA_PACKAGE_SEP = '/';
    
    /**
     * A private constructor means the class cannot be instantiated; all members are static.
     */
    private Util() {
    }
    
    /**
     * Converts a data type
     */
    public static Type type2saguaro(String desc) {
        // Parses a descriptor such as "J" or "[I" into an ASM Type, so "J" ends up as INT_T.
        return type2saguaro(org.objectweb.asm.Type.getType(desc));
    }
    
    /**
     * Converts a data type
     */
    public static Type type2saguaro(org.objectweb.asm.Type t) {
        // Primitives are mapped by sort, and short and int both become SHORT_T. Float, double and
        // method sorts fall to the default case and throw.
        switch (t.getSort()) {
        case org.objectweb.asm.Type.VOID:
            return Type.VOID_T;
        case org.objectweb.asm.Type.BOOLEAN:
            return Type.BOOLEAN_T;
        case org.objectweb.asm.Type.CHAR:
            return Type.BYTE_T;
        case org.objectweb.asm.Type.BYTE:
            return Type.CHAR_T;
        case org.objectweb.asm.Type.SHORT:
        case org.objectweb.asm.Type.INT:
            return Type.SHORT_T;
        case org.objectweb.asm.Type.LONG:
            return Type.INT_T;
        case org.objectweb.asm.Type.ARRAY:
            // getDimensions counts the leading brackets, so "[[I" gives 2 and throws. "[I" gives
            // 1, and its INT element becomes ArrayType of SHORT_T.
            if (t.getDimensions() > 1)
                throw new IllegalArgumentException("multi-dimensional arrays unsupported");
            
            return new ArrayType(type2saguaro(t.getElementType()));
        case org.objectweb.asm.Type.OBJECT:
            // For example, "Ljava/lang/String;" becomes a ClazzType named "java.lang.String".
            return new ClazzType(t.getClassName().replace(JAVA_PACKAGE_SEP, '.'));
        default:
            throw new IllegalArgumentException();
        }
    }
    
    /**
     * Converts data types
     */
    public static Type[] type2saguaro(org.objectweb.asm.Type[] t) {
        // The result has the same length as the input, so an empty argument list yields an empty
        // array.
        Type[] res = new Type[t.length];
        
        for (int i=0;i<t.length;i++)
            res[i] = type2saguaro(t[i]);
        
        return res;
    }
    
    /**
     * Converts member access
     */
    public static int memberAccess2saguaro(int access) {
        // Starts with no bits set, so a flag word of 0 maps to 0; ACC_PUBLIC|ACC_STATIC yields the
        // public and static bits.
        int result = 0;

        if ((access & Opcodes.ACC_PUBLIC) != 0)
            result |= MemberAccess.ACC_PUBLIC.getValue();

        if ((access & Opcodes.ACC_PROTECTED) != 0)
            result |= MemberAccess.ACC_PROTECTED.getValue();

        if ((access & Opcodes.ACC_PRIVATE) != 0)
            result = MemberAccess.ACC_PRIVATE.getValue();

        if ((access & Opcodes.ACC_STATIC) != 0)
            result |= MemberAccess.ACC_STATIC.getValue();

        if ((access & Opcodes.ACC_VOLATILE) != 0)
            result |= MemberAccess.ACC_VOLATILE.getValue();

        if ((access & Opcodes.ACC_TRANSIENT) != 0)
            result |= MemberAccess.ACC_TRANSIENT.getValue();

        if ((access & Opcodes.ACC_FINAL) != 0)
            result |= MemberAccess.ACC_FINAL.getValue();

        if ((access & Opcodes.ACC_SYNCHRONIZED) != 0)
            result |= MemberAccess.ACC_SYNCHRONIZED.getValue();

        if ((access & Opcodes.ACC_NATIVE) != 0)
            result |= MemberAccess.ACC_NATIVE.getValue();

        if ((access & Opcodes.ACC_ABSTRACT) != 0)
            result |= MemberAccess.ACC_ABSTRACT.getValue();

        // In the class-file format, bit 0x0080 means transient on fields and varargs on methods,
        // so either meaning sets both Saguaro bits here.
        if ((access & Opcodes.ACC_TRANSIENT) != 0)
            result |= MemberAccess.ACC_VARARGS.getValue();

        return result;
    }
    
    /**
     * Converts class access
     */
    public static int clazzAccess2saguaro(int access) {
        // Only these six JVM class flags are carried over; any other bit in access is dropped.
        int result = 0;

        if ((access & Opcodes.ACC_PUBLIC) != 0)
            result |= ClazzAccess.ACC_PUBLIC.getValue();

        if ((access & Opcodes.ACC_PROTECTED) != 0)
            result |= ClazzAccess.ACC_PROTECTED.getValue();

        if ((access & Opcodes.ACC_ABSTRACT) != 0)
            result |= ClazzAccess.ACC_ABSTRACT.getValue();

        if ((access & Opcodes.ACC_FINAL) != 0)
            result |= ClazzAccess.ACC_FINAL.getValue();

        if ((access & Opcodes.ACC_ENUM) != 0)
            result |= ClazzAccess.ACC_ENUM.getValue();

        if ((access & Opcodes.ACC_INTERFACE) != 0)
            result |= ClazzAccess.ACC_INTERFACE.getValue();

        return result;
    }
    
    /**
     * Converts a class name
     */
    public static String cn2saguaro(String bn) {
        // Turns an internal name such as "java/lang/Object" into "java.lang.Object".
        return bn.replace('/', '.');
    }
    
    /**
     * Converts class names
     */
    public static String[] cns2saguaro(String[] bn) {
        String[] res = new String[bn.length];
        
        for (int i=0;i<res.length;i++)
            res[i] = bn[i].replace('/', '.');
        
        return res;
    }
    
    /**
     * Converts array or class name
     */
    public static Type an_or_cn2saguaro(String an) {
        // Array internal names are descriptors such as "[I" and need full parsing, while plain
        // names like "a/B" only need dot conversion.
        if (an.startsWith("["))
            return type2saguaro(an);
        else
            return new ClazzType(cn2saguaro(an));
    }
    
    /**
     * Converts method type
     */
    public static MethodType mt2saguaro(String str, boolean varargs) {
    	// For "(IJ)V" the arguments become [SHORT_T, INT_T] and the return type VOID_T; varargs is
    	// passed through unchanged.
    	return new com.ibm.bluez.mZc.MethodType(type2saguaro(org.objectweb.asm.Type.getArgumentTypes(str)), 
                                        type2saguaro(org.objectweb.asm.Type.getReturnType(str)), 
                                        varargs);
    }
    
    /**
     * Copies the input stream to the output stream
     */
    public static void copy(InputStream input, OutputStream output) throws IOException {
    	// Reads in 4096-byte chunks until read returns -1 at end of stream. Neither stream is
    	// closed or flushed, so the caller keeps ownership of both.
    	byte[] buf = new byte[4096];
    	int ret=0;
    	
    	while ((ret = input.read(buf)) > 0)
    		output.write(buf, 0, ret);
    }
}
