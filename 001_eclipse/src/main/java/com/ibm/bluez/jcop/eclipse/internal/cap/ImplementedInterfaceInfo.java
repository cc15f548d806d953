/*
 * Reads one implemented-interface entry: a class reference, then an index array of up to 255 bytes
 * whose length is one leading byte.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class ImplementedInterfaceInfo
{
	public final ClassRef interfaze;
	public final byte[] index;

	public ImplementedInterfaceInfo(DataInputStream in) throws IOException
	{
		interfaze = new ClassRef(in);
		index = new byte[in.readUnsignedByte()];
		in.readFully(index);
	}
}
// vim:ts=4:sw=4:tw=100
