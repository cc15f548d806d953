/*
 * Base class for constant pool entries made of a class reference followed by a one-byte token.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class CPClassTokenRef extends CPInfo {
    public final ClassRef clazz;
    public final int token;

    /**
     * The tag byte has already been read by CPInfo.create, so the stream starts at the class
     * reference.
     */
    public CPClassTokenRef(int tag, DataInputStream in) throws IOException {
	super(tag);
	clazz = new ClassRef(in);
	token = in.readUnsignedByte();
    }
}
