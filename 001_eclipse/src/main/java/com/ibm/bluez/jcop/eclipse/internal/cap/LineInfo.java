/*
 * Reads one line table entry of three unsigned shorts: a start pc, an end pc and a source line.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class LineInfo
{
	public final int start_pc;
	public final int end_pc;
	public final int source_line;

	public LineInfo(DataInputStream in) throws IOException
	{
		this.start_pc = in.readUnsignedShort();
		this.end_pc = in.readUnsignedShort();
		this.source_line = in.readUnsignedShort();
	}
}
// vim:ts=4:sw=4:tw=100
