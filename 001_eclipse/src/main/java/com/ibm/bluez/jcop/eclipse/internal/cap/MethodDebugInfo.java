/*
 * Reads one method debug record: fixed header fields, then the variable table and the line table.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class MethodDebugInfo
{
	public final int name_index;
	public final int descriptor_index;
	public final int access_flags;
	public final int location;
	public final int header_size;
	public final int body_size;
	public final VariableInfo[] variable_table;
	public final LineInfo[] line_table;

	public MethodDebugInfo(DataInputStream in) throws IOException
	{
		this.name_index = in.readUnsignedShort();
		this.descriptor_index = in.readUnsignedShort();
		this.access_flags = in.readUnsignedShort();
		this.location = in.readUnsignedShort();
		// header_size is a single byte, while every other header field here is a short.
		this.header_size = in.readUnsignedByte();
		this.body_size = in.readUnsignedShort();
		// Both counts are read before either table, so all variable entries come before all line
		// entries. Reordering these reads would misparse the stream.
		variable_table = new VariableInfo[in.readUnsignedShort()];
		line_table = new LineInfo[in.readUnsignedShort()];
		for (int i = 0; i < variable_table.length; i++)
			variable_table[i] = new VariableInfo(in);
		for (int i = 0; i < line_table.length; i++)
			line_table[i] = new LineInfo(in);
	}
}
// vim:ts=4:sw=4:tw=100
