/*
 * Reads the class component of a CAP file, tag 6, as a raw byte block of the declared size. It
 * parses type descriptors and class or interface entries only on request, at a given offset into
 * that block.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ClassComponent {
    public static final int TAG = 6;

    public final int size;
    private byte[] info;

    public ClassComponent(DataInputStream in) throws IOException {
	if (TAG != in.readUnsignedByte())
	    throw new IllegalArgumentException("Invalid component tag");
	size = in.readUnsignedShort();
	info = new byte[size];
	// Only the tag, the size and these bytes are read from the stream, which leaves it at the next
	// component.
	in.readFully(info);
    }

    public TypeDescriptor getTypeDescriptor(int off) throws IOException {
	// ByteArrayInputStream limits the stream to the end of info, so the reader sees the bytes from
	// off to the end. A read past the end throws IOException to the caller.
	return new TypeDescriptor(new DataInputStream(new ByteArrayInputStream(info, off, info.length)));
    }

    public ClassInterfaceInfo getClassInterface(int off) {
	try {
	    // Unlike getTypeDescriptor, a read failure here returns null instead of throwing.
	    return ClassInterfaceInfo.create(new DataInputStream(new ByteArrayInputStream(info, off, info.length)));
	} catch (IOException e) {
	    return null;
	}
    }
}
