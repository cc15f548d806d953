/*
 * Reads one custom component entry: a tag byte, a size short, then an AID whose length is given by
 * one leading byte.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class CustomComponentInfo
{
	public final int component_tag;
	public final int size;
	public final byte[] AID;

	public CustomComponentInfo(DataInputStream in) throws IOException
	{
		component_tag = in.readUnsignedByte();
		size = in.readUnsignedShort();
		AID = new byte[in.readUnsignedByte()];
		// readFully throws EOFException if fewer bytes remain than the length byte asked for.
		in.readFully(AID);
	}
}
