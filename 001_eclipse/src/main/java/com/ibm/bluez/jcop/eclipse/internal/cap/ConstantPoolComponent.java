/*
 * Reads the constant pool component: it checks the tag byte, keeps the size, then reads a count
 * and that many entries through CPInfo.create.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class ConstantPoolComponent
{
	public static final int TAG = 5;

	public final int size;
	public final CPInfo[] constant_pool;

	public ConstantPoolComponent(DataInputStream in) throws IOException
	{
		if (TAG != in.readUnsignedByte())
			throw new IllegalArgumentException("Invalid component tag");
		size = in.readUnsignedShort();
		// The count is an unsigned short, so there can be 0 to 65535 entries. A count of 0 gives
		// an empty array.
		constant_pool = new CPInfo[in.readUnsignedShort()];
		for (int i = 0; i < constant_pool.length; i++)
			constant_pool[i] = CPInfo.create(in);
	}
}
// vim:ts=4:sw=4:tw=100
