/*
 * Reads the import component: a tag check, the size, then a one-byte count of package entries,
 * each holding versions and an AID.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class ImportComponent
{
	public static final int TAG = 4;

	public final int size;
	public final PackageInfo[] packages;

	public ImportComponent(DataInputStream in) throws IOException
	{
		if (TAG != in.readUnsignedByte())
			throw new IllegalArgumentException("Invalid component tag");
		size = in.readUnsignedShort();
		// The count is one unsigned byte, so at most 255 packages are read.
		packages = new PackageInfo[in.readUnsignedByte()];
		for (int i = 0; i < packages.length; i++)
			packages[i] = new PackageInfo(in);
	}
}
