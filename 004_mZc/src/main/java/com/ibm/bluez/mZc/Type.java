/*
 * Models value types as a one-character code plus a bit set of properties, with shared constants
 * for the primitive kinds and a static map from signature strings to Type objects.
 * getClazzTypeForName reads and fills that shared map, so each class name maps to one ClazzType
 * object. toStackType maps a type to the stack slot kind that the instruction classes work with.
 * The two static helpers widen plain equality to pairs of types that are treated as
 * interchangeable.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.StackType;

import java.util.HashMap;

public class Type {
    public  static final char PACKAGE_SEPARATOR = '.';

    // @formatter:off
    public  static final char VOID      = 'v';
    public  static final char BOOLEAN   = 'z';
    public  static final char BYTE      = 'b';
    public  static final char CHAR      = 'c';
    public  static final char SHORT     = 'i';
    public  static final char USHORT    = 'u';
    public  static final char INT       = 'l';
    public  static final char DELEGATE  = 'd';
    public  static final char LONG      = 'j';
    public  static final char ENUM      = 'e';
    public  static final char ARRAY     = '[';
    public  static final char CLAZZ     = 'L';
    public  static final char CLAZZ_END = ';';
    public  static final char METHOD    = '(';
    public  static final char METHOD_END = ')';
    public  static final char STRING    = 'S';
    
    public  static final Type VOID_T    = new Type(VOID);
    public  static final Type BOOLEAN_T = new Type(BOOLEAN);
    public  static final Type BYTE_T    = new Type(BYTE);
    public  static final Type CHAR_T    = new Type(CHAR);

    public  static final Type SHORT_T   = new Type(SHORT);
    public  static final Type USHORT_T  = new Type(USHORT);
    public  static final Type INT_T     = new Type(INT);
    public  static final Type LONG_T    = new Type(LONG);

    public static final String DEFAULT_ENC = "UTF8";

    /**
     * Each is... method below tests one bit with a mask, so a type built with the two-argument
     * constructor can carry several properties at once.
     */
    protected static final int IS_PRIMITIVE = 0x01;
    protected static final int IS_CLAZZ     = 0x10;
    protected static final int IS_ADDRESS   = 0x20;
    protected static final int IS_ARRAY     = 0x40;
    protected static final int IS_REFERENCE = 0x80;

    // @formatter:on
    protected static HashMap<String, Type> _types = new HashMap<String, Type>();

    protected char _type;
    /**
     * Together with _type this decides equals and hashCode, so two types with the same code but
     * different flags are not equal.
     */
    protected int _properties;

    protected Type(final char type_n) {
        _type = type_n;
        _properties = IS_PRIMITIVE;
    }

    protected Type(final char type_n, final int properties_n) {
        _type = type_n;
        _properties = properties_n;
    }

    boolean isVoid() {
        return _type == VOID;
    }

    public boolean isPrimitive() {
        return (_properties & IS_PRIMITIVE) != 0;
    }

    public boolean isClazz() {
        return (_properties & IS_CLAZZ) != 0;
    }

    boolean isAddress() {
        return (_properties & IS_ADDRESS) != 0;
    }

    public boolean isArray() {
        return (_properties & IS_ARRAY) != 0;
    }

    boolean isReference() {
        return (_properties & IS_REFERENCE) != 0;
    }

    /** Returns a default value of the type. */
    public String getSomeValue() {
        // Primitiveness is checked first, so any non-primitive type gives "null". Among
        // primitives, only a type equal to BOOLEAN_T gives "false"; every other primitive, VOID_T
        // included, gives "0".
        return !isPrimitive() ? "null" : equals(BOOLEAN_T) ? "false" : "0";
    }

    /** Returns Type object for signature str or null if not found */
    static Type getTypeForSignature(final String str_n) {
        // Returns null for a signature that was never added, and getClazzTypeForName uses that
        // null to decide whether to create a new ClazzType.
        return _types.get(str_n);
    }

    /** Add Type object for signature str_n */
    static void addTypeForSignature(final Type type_n, final String str_n) {
        // Adding under a signature that is already present replaces the earlier entry, as
        // HashMap.put does.
        _types.put(str_n, type_n);
    }

    // @formatter:off
    @Override
    public String toString() { return _type+""; }

    // @formatter:on
    @Override
    public int hashCode() {
        // Combines both fields that equals compares, so equal types always get equal hash codes.
        return _properties * 31 + _type;
    }

    @Override
    public boolean equals(final Object obj_n) {
        if (this == obj_n) {
            return true;
        }
        if (obj_n == null) {
            return false;
        }
        if (getClass() != obj_n.getClass()) {
            return false;
        }
        final Type other = (Type) obj_n;
        return (_properties == other._properties) && (_type == other._type);
    }

    public final char getType() {
        return _type;
    }

    public int getSlotCount() {
        // Any exception from toStackType passes through, so asking for the slot count of LONG_T or
        // VOID_T throws instead of returning a number.
        return toStackType().getSlots();
    }

    public static ClazzType getClazzTypeForName(final String name) {
        // The result is cast before the null check, so any entry stored under a class name must be
        // a ClazzType.
        final ClazzType typeForSig_l = (ClazzType) Type.getTypeForSignature(name);
        if (typeForSig_l != null) {
            return typeForSig_l;
        }
        // On a miss, the new ClazzType is registered under the same name, so a second call with
        // that name returns the same object.
        final ClazzType type_l = new ClazzType(name);
        Type.addTypeForSignature(type_l, name);
        return type_l;
    }

    /**
     * convert this type to corresponding stack type.
     */
    public StackType toStackType() {
        // Only primitive types reach the switch; every non-primitive type maps to StackType.r.
        if (isPrimitive()) {
            switch (_type) {
                // INT_T takes the ll kind, while the narrower integer codes and BOOLEAN_T share i;
                // for example, CHAR_T gives i.
                case INT:
                    return StackType.ll;

                case BYTE:
                case CHAR:
                case SHORT:
                case USHORT:
                case BOOLEAN:
                    return StackType.i;
                case STRING:
                    return StackType.r;

                // VOID, LONG and any other unlisted primitive code end here.
                default:
                    throw new IllegalArgumentException("Unsupported type for working with stack: " + this);
            }
        }
        return StackType.r;
    }

    /** Checks if passed types are the same or can be directly cast for the INT->LONG and vice-verse cases. */
    public static boolean equalsLandIsame(Type t1_n, Type t2_n) {
        // When either operand is a class type, equalsDelegate compares the class types named by
        // t1_n and t2_n.
        return t1_n.equals(t2_n) || 
              (t1_n.isClazz() || t2_n.isClazz()) && equalsDelegate(t1_n, t2_n) ||
                (t1_n.equals(Type.INT_T) && t2_n.equals(Type.LONG_T)) || 
                (t1_n.equals(Type.LONG_T) && t2_n.equals(Type.INT_T)) ||
                (t1_n.equals(ArrayType.SHORT_ARRAY_T) && t2_n.equals(ArrayType.INT_ARRAY_T)) ||
                (t1_n.equals(ArrayType.INT_ARRAY_T) && t2_n.equals(ArrayType.SHORT_ARRAY_T));
    }

    /** Checks if passed types are the same or can be directly cast for the USHORT<->SHORT and (S)BYTE<->CHAR types cases. */
    public static boolean equalsUCandSBsame(Type t1_n, Type t2_n) {
        // Because && binds tighter than ||, each pair is tested as a unit. SHORT_T with USHORT_T,
        // or BYTE_T with CHAR_T, matches in either order, and so do the matching array constants.
        // SHORT_T with INT_T gives false.
        return t1_n.equals(t2_n) || (t1_n.isClazz() || t2_n.isClazz()) && equalsDelegate(t1_n, t2_n) ||
              (t1_n.equals(Type.SHORT_T) && t2_n.equals(Type.USHORT_T)) || (t2_n.equals(Type.SHORT_T) && t1_n.equals(Type.USHORT_T)) ||
              (t1_n.equals(Type.BYTE_T) && t2_n.equals(Type.CHAR_T)) || (t2_n.equals(Type.BYTE_T) && t1_n.equals(Type.CHAR_T)) ||
              (t1_n.equals(ArrayType.SHORT_ARRAY_T) && t2_n.equals(ArrayType.USHORT_ARRAY_T)) || (t2_n.equals(ArrayType.SHORT_ARRAY_T) && t1_n.equals(ArrayType.USHORT_ARRAY_T)) ||
              (t1_n.equals(ArrayType.BYTE_ARRAY_T) && t2_n.equals(ArrayType.CHAR_ARRAY_T)) || (t2_n.equals(ArrayType.BYTE_ARRAY_T) && t1_n.equals(ArrayType.CHAR_ARRAY_T));
    }

    /** Compares the class types named by both types, if at least one of them is a class. */
    private static boolean equalsDelegate(final Type t1_i, final Type t2_i) {
        if(!t1_i.isClazz() && !t2_i.isClazz())
            return false;
        // Each lookup may register a new ClazzType in the shared map under the operand's toString
        // text, so this comparison can add entries to the map.
        return getClazzTypeForName(t1_i.toString()).equals(getClazzTypeForName(t2_i.toString()));
        
    }

}
