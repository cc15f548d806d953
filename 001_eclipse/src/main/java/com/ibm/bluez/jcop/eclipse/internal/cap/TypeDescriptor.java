/*
 * Reads a count byte n, then (n+1)/2 bytes into type; for example, n=3 reads 2 bytes.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class TypeDescriptor {

	public final byte[] type;
	
	public TypeDescriptor( DataInputStream in ) throws IOException {
		int n = in.readUnsignedByte();
		type = new byte[ (n+1)/2 ];
		in.readFully(type);
	}
}
