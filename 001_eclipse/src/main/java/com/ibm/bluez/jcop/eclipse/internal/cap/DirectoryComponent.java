/*
 * Reads the directory component after its tag check: twelve component sizes, static field size
 * info, import and applet counts, then custom component entries counted by one byte.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class DirectoryComponent
{
	public static final int TAG = 2;

	public final int size;
	public final int[] component_sizes;
	public final StaticFieldSizeInfo static_field_size;
	public final int import_count;
	public final int applet_count;
	public final CustomComponentInfo[] custom_components;

	public DirectoryComponent(DataInputStream in) throws IOException
	{
		if (TAG != in.readUnsignedByte())
			throw new IllegalArgumentException("Invalid component tag");
		size = in.readUnsignedShort();
		// The length is fixed at 12, not read from the stream, so exactly 24 bytes of sizes are
		// consumed here whatever the component holds.
		component_sizes = new int[12];
		for (int i = 0; i < component_sizes.length; i++)
			component_sizes[i] = in.readUnsignedShort();
		static_field_size = new StaticFieldSizeInfo(in);
		import_count = in.readUnsignedByte();
		applet_count = in.readUnsignedByte();
		// Up to 255 custom entries. Each one is read in full before the next begins.
		custom_components = new CustomComponentInfo[in.readUnsignedByte()];
		for (int i = 0; i < custom_components.length; i++)
			custom_components[i] = new CustomComponentInfo(in);
	}
}
// vim:ts=4:sw=4:tw=100
