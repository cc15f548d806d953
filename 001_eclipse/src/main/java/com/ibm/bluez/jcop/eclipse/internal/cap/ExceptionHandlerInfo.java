/*
 * Reads one eight-byte exception handler entry made of four unsigned shorts.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class ExceptionHandlerInfo
{
	public final int start_offset;
	public final boolean stop_bit;
	public final int active_length;
	public final int handler_offset;
	public final int catch_type_index;

	public ExceptionHandlerInfo(DataInputStream in) throws IOException
	{
		this.start_offset = in.readUnsignedShort();
		int head = in.readUnsignedShort();
		// The second short packs a flag into its top bit and a 15-bit length below it. For
		// example, 0x8010 gives stop_bit true and active_length 16.
		this.stop_bit = (head & 0x8000) != 0;
		this.active_length = head & 0x7fff;
		this.handler_offset = in.readUnsignedShort();
		this.catch_type_index = in.readUnsignedShort();
	}
}
