/*
 * Base class for constant pool entries that keeps each entry's tag. Its factory reads the tag byte
 * and then builds the matching entry type from the rest of the stream.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class CPInfo {
    public final int tag;

    public CPInfo(int tag) {
	this.tag = tag;
    }

    public static CPInfo create(DataInputStream in) throws IOException {
	// The tag is read here, and the subclass constructors take it as a parameter instead of
	// reading it again.
	int tag = in.readUnsignedByte();
	switch (tag) {
	case CPClassrefInfo.TAG:		return new CPClassrefInfo(in);
	case CPInstanceFieldref.TAG:		return new CPInstanceFieldref(in);
	case CPVirtualMethodref.TAG:		return new CPVirtualMethodref(in);
	case CPSuperMethodref.TAG:		return new CPSuperMethodref(in);
	case CPStaticFieldref.TAG:		return new CPStaticFieldref(in);
	case CPStaticMethodref.TAG:		return new CPStaticMethodref(in);
	}
	// Any tag other than 1 to 6 raises IllegalArgumentException, not IOException, after the tag
	// byte has been consumed.
	throw new IllegalArgumentException("Invalid constant pool tag");
    }
}
