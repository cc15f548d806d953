/*
 * Reads the debug entry for one class. It reads five two-byte fields, then all three counts
 * (interfaces as one byte, fields and methods as two bytes), then the entries in the order
 * interfaces, fields, methods.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class ClassDebugInfo {
    public final int name_index;
    public final int access_flags;
    public final int location;
    public final int superclass_name_index;
    public final int source_file_index;
    public final int[] interface_names_indexes;
    public final FieldDebugInfo[] fields;
    public final MethodDebugInfo[] methods;

    public ClassDebugInfo(DataInputStream in) throws IOException {
	name_index = in.readUnsignedShort();
	access_flags = in.readUnsignedShort();
	location = in.readUnsignedShort();
	superclass_name_index = in.readUnsignedShort();
	source_file_index = in.readUnsignedShort();
	// All three counts come before any entry, so the arrays are sized first and filled by the
	// loops below. Reordering these reads would misalign the stream.
	interface_names_indexes = new int[in.readUnsignedByte()];
	fields = new FieldDebugInfo[in.readUnsignedShort()];
	methods = new MethodDebugInfo[in.readUnsignedShort()];
	for (int i = 0; i < interface_names_indexes.length; i++)
	    interface_names_indexes[i] = in.readUnsignedShort();
	for (int i = 0; i < fields.length; i++)
	    fields[i] = new FieldDebugInfo(in);
	for (int i = 0; i < methods.length; i++)
	    methods[i] = new MethodDebugInfo(in);
    }
}
