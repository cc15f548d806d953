/*
 * Reads and validates the header component: tag byte, size, a four-byte magic number, minor and
 * major version bytes, flags, the package's versions and AID, then a length-prefixed package name.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class HeaderComponent
{
	public static final int TAG = 1;
	/**
	 * As an int literal this value is negative. The check still works because readInt returns the
	 * same signed 32-bit pattern.
	 */
	public static final int MAGIC = 0xdecaffed;

	public final int size;
	public final int minor_version;
	public final int major_version;
	public final int flags;
	public final PackageInfo pakkage;
	public final String package_name;

	public HeaderComponent(DataInputStream in) throws IOException
	{
		if (TAG != in.readUnsignedByte())
			throw new IllegalArgumentException("Invalid component tag");
		size = in.readUnsignedShort();
		if (MAGIC != in.readInt())
			throw new IllegalArgumentException("Invalid magic");
		minor_version = in.readUnsignedByte();
		major_version = in.readUnsignedByte();
		flags = in.readUnsignedByte();
		pakkage = new PackageInfo(in);
		byte[] name = new byte[in.readUnsignedByte()];
		in.readFully(name);
		// The name length is one byte and the bytes are decoded as standard UTF-8, unlike readUTF
		// with its two-byte length and modified form.
		package_name = new String(name, "UTF-8");
	}
}
// vim:ts=4:sw=4:tw=100
