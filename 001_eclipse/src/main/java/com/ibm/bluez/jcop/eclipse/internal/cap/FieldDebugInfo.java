/*
 * Reads one ten-byte field debug record: three unsigned shorts, then a four-byte contents value.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class FieldDebugInfo
{
	public final int name_index;
	public final int descriptor_index;
	public final int access_flags;
	public final int contents;

	public FieldDebugInfo(DataInputStream in) throws IOException
	{
		this.name_index = in.readUnsignedShort();
		this.descriptor_index = in.readUnsignedShort();
		this.access_flags = in.readUnsignedShort();
		// readInt is signed, unlike the other reads here, so contents can be negative.
		this.contents = in.readInt();
	}
}
// vim:ts=4:sw=4:tw=100
