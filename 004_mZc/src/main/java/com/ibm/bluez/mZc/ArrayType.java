/*
 * Describes an array type by its element type, plus a by-reference flag that affects only its
 * printed form and its equality. Every instance passes the tag '[' and the number 192 to the Type
 * constructor, and boolean elements are refused at construction. The constants give ready-made
 * arrays of common element types; STRING_T is also an array of the byte element type.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.StackType;

public class ArrayType extends Type {

    public static final ArrayType BYTE_ARRAY_T = new ArrayType(BYTE_T);
    public static final ArrayType CHAR_ARRAY_T = new ArrayType(CHAR_T);
    public static final ArrayType USHORT_ARRAY_T = new ArrayType(USHORT_T);
    public static final ArrayType SHORT_ARRAY_T = new ArrayType(SHORT_T);
    public static final ArrayType INT_ARRAY_T = new ArrayType(INT_T);
    public static final ArrayType OBJECT_ARRAY_T = new ArrayType(ClazzType.OBJECT_T);
    public static final ArrayType STRING_T = new ArrayType(BYTE_T);

    /**
     * Implicit arrays report their element's stack type instead of an array stack type, and
     * AssemblySerializer marks fields of this kind with [DIBox].
     */
    public static class Implicit extends ArrayType {

        public Implicit(Type elementType) {
            super(elementType);
        }

        @Override
        public StackType toStackType() {
            return elementType.toStackType();
        }
    }

    protected final Type elementType;
    private final boolean isByRef;

    public ArrayType(Type elementType) {
	this(elementType, false);
    }


    public ArrayType(Type elementType, boolean isByRef) {
	super('[', 192);
	this.elementType = elementType;
	if (elementType.equals(BOOLEAN_T)) {
	    throw new NotSupportedException("Boolean arrays are not supported.");
	}
	this.isByRef = isByRef;
    }


    public Type getElementType() {
	return elementType;
    }

    @Override public String toString() {
	// An element that prints as E gives E[] when not by reference and E& when it is.
	return elementType + (isByRef ? "&" : "[]");
    }

    public boolean isByRef() {
    	return isByRef;
    }

    @Override
    public StackType toStackType() {
	// The element's stack type decides the result: a match with StackType.dd yields StackType.R,
	// and any other value falls back to the mapping in Type.
	return StackType.dd.equals(elementType.toStackType()) ? StackType.R : super.toStackType();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // super.equals runs first, so the base Type state must also match; the getClass check
        // keeps Implicit and plain arrays unequal even with the same element.
        if (!super.equals(o)) return false;

        ArrayType arrayType = (ArrayType) o;

        return isByRef == arrayType.isByRef && elementType.equals(arrayType.elementType);

    }
}
