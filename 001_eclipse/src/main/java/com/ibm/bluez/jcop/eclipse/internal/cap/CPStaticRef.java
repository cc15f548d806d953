/*
 * Base class for static constant pool entries whose first byte chooses the layout: a two-byte
 * offset, or a package, class and member token.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class CPStaticRef extends CPInfo {
    public final boolean internal;

    // internal references
    public final int offset;

    // external references
    public final int package_token;
    public final int class_token;
    public final int token;

    /**
     * Both layouts use three bytes after the tag. The fields of the layout not chosen are set to
     * 0.
     */
    public CPStaticRef(int tag, DataInputStream in) throws IOException {
	super(tag);
	int ref = in.readUnsignedByte();
	// For example, a first byte of 0x85 has the high bit set, so the entry is external with
	// package token 0x85 & 0x7F = 5.
	internal = ((ref & 0x80) == 0);
	if (internal) {
	    offset = in.readUnsignedShort();
	    package_token = 0;
	    class_token = 0;
	    token = 0;
	}
	else {
	    offset = 0;
	    package_token = ref & 0x7F;
	    class_token = in.readUnsignedByte();
	    token = in.readUnsignedByte();
	}
    }
}
