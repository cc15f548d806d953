/*
 * Reads a package reference: minor version byte, major version byte, then an AID of up to 255
 * bytes whose length is one leading byte.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class PackageInfo
{
	public final int minor_version;
	public final int major_version;
	public final byte[] AID;

	public PackageInfo(DataInputStream in) throws IOException
	{
		minor_version = in.readUnsignedByte();
		major_version = in.readUnsignedByte();
		AID = new byte[in.readUnsignedByte()];
		in.readFully(AID);
	}
}
// vim:ts=4:sw=4:tw=100
