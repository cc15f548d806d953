/*
 * Reads one nine-byte record: an unsigned byte index, then four unsigned big-endian shorts, in the
 * order the fields are declared.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class VariableInfo {

	public final int index;
	public final int name_index;
	public final int descriptor_index;
	public final int start_pc;
	public final int length;
	
	/**
	 * The stream has no delimiters, so the reads must stay in exactly this order.
	 */
	public VariableInfo( DataInputStream in ) throws IOException {
		index            = in.readUnsignedByte();
		name_index       = in.readUnsignedShort();
		descriptor_index = in.readUnsignedShort();
		start_pc         = in.readUnsignedShort();
		length           = in.readUnsignedShort();
	}
}
