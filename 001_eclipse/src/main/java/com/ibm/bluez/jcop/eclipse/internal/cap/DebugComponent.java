/*
 * Reads the debug component after its tag check: a string table, a package name index, then one
 * class debug record per count.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class DebugComponent
{
	public static final int TAG = 12;

	public final int size;
	public final String[] strings_table;
	public final int package_name_index;
	public final ClassDebugInfo[] classes;

	public DebugComponent(DataInputStream in) throws IOException
	{
		if (TAG != in.readUnsignedByte())
			throw new IllegalArgumentException("Invalid component tag");
		size = in.readUnsignedShort();
		strings_table = new String[in.readUnsignedShort()];
		for (int i = 0; i < strings_table.length; i++)
			strings_table[i] = in.readUTF(); 	// TODO: Modified UTF-8
		package_name_index = in.readUnsignedShort();
		// The class count is read only after the whole string table has been consumed, so the
		// order of these reads matches the stream layout.
		classes = new ClassDebugInfo[in.readUnsignedShort()];
		for (int i = 0; i < classes.length; i++)
			classes[i] = new ClassDebugInfo(in);
	}
}
