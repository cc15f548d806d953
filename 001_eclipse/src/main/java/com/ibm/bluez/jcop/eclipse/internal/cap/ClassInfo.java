/*
 * Parses one class entry once its leading flags byte has been read and passed in. It reads, in
 * stream order, a superclass reference, six single-byte bases and counts, two tables of unsigned
 * shorts, one implemented-interface record per interface count, and then the remote-interface
 * data.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class ClassInfo
extends ClassInterfaceInfo
{
	public final ClassRef super_class_ref;
	public final int declared_instance_size;
	public final int first_reference_token;
	public final int reference_count;
	public final int public_method_table_base;
	public final int package_method_table_base;
	public final int[] public_virtual_method_table;
	public final int[] package_virtual_method_table;
	public final ImplementedInterfaceInfo[] interfaces;
	public final RemoteInterfaceInfo remote_interfaces;

	public ClassInfo(int flags, DataInputStream in) throws IOException
	{
		super(flags);
		super_class_ref = new ClassRef(in);
		declared_instance_size = in.readUnsignedByte();
		first_reference_token = in.readUnsignedByte();
		reference_count = in.readUnsignedByte();
		public_method_table_base = in.readUnsignedByte();
		// The public table's length byte sits between the two method-table bases, so this
		// allocation must stay in this order. Both tables' entries are read only after both
		// lengths.
		public_virtual_method_table = new int[in.readUnsignedByte()];
		package_method_table_base = in.readUnsignedByte();
		package_virtual_method_table = new int[in.readUnsignedByte()];
		for (int i = 0; i < public_virtual_method_table.length; i++)
			public_virtual_method_table[i] = in.readUnsignedShort();
		for (int i = 0; i < package_virtual_method_table.length; i++)
			package_virtual_method_table[i] = in.readUnsignedShort();
		// interface_count is the low nibble of the flags byte, so a class lists at most 15
		// implemented interfaces.
		interfaces = new ImplementedInterfaceInfo[interface_count];
		for (int i = 0; i < interfaces.length; i++)
			interfaces[i] = new ImplementedInterfaceInfo(in);
		remote_interfaces = new RemoteInterfaceInfo(in);
	}
}
