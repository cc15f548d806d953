/*
 * Parses one method from a stream of known total size: a compact or an extended header, then the
 * remaining bytes as bytecode.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class MethodInfo
{
	public final int flags;
	public final int max_stack;
	public final int nargs;
	public final int max_locals;
	public final byte[] bytecodes;

	public MethodInfo(DataInputStream in, int size) throws IOException
	{
		int flags = in.readUnsignedByte();
		this.flags = (flags & 0xf0)>>4;
		// Bit 8 of the high nibble selects the form. When clear, two bytes hold max_stack, nargs
		// and max_locals as nibbles. When set, three full bytes follow the flags byte.
		if ((this.flags & 8) == 0) {
			max_stack = flags & 0xf;
			flags = in.readUnsignedByte();
			nargs = (flags & 0xf0)>>4;
			max_locals = flags & 0xf;
			size -= 2;
		} else {
			max_stack = in.readUnsignedByte();
			nargs = in.readUnsignedByte();
			max_locals = in.readUnsignedByte();
			// With size 10, the compact form leaves 8 bytecode bytes and the extended form leaves
			// 6.
			size -= 4;
		}
		bytecodes = new byte[size];
		in.readFully(bytecodes);
	}
}
// vim:ts=4:sw=4:tw=100
