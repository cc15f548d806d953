/*
 * Constant pool entry of tag 1, which holds a class reference followed by one unused byte.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class CPClassrefInfo extends CPInfo {
    public static final int TAG = 1;

    public final ClassRef class_ref;

    public CPClassrefInfo(DataInputStream in) throws IOException {
	super(TAG);
	class_ref = new ClassRef(in);
	// The byte is read only to move the stream past it to the next entry.
	in.readUnsignedByte(); // padding
    }
}
