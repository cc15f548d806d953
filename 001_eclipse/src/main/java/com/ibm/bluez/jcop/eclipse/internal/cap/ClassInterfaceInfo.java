/*
 * Splits the first byte of a class or interface entry and picks the subclass that parses the rest
 * of it.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public abstract class ClassInterfaceInfo
{
	public final int flags;
	public final boolean is_interface;
	protected final int interface_count;

	public ClassInterfaceInfo(int flags)
	{
		// For 0x92, flags becomes 9, interface_count becomes 2 and is_interface is true, because 9
		// has bit 0x08 set.
		this.flags = (flags & 0xf0)>>4;
		this.interface_count = flags & 0xf;
		this.is_interface = (this.flags & 0x08) != 0;
	}

	public static ClassInterfaceInfo create(DataInputStream in) throws IOException
	{
		int flags = in.readUnsignedByte();
		// Bit 0x80 of the raw byte is bit 0x08 after the shift, so the subclass chosen here always
		// agrees with is_interface.
		if ((flags & 0x80) == 0)
			return new ClassInfo(flags, in);
		else
			return new InterfaceInfo(flags, in);
	}
}
