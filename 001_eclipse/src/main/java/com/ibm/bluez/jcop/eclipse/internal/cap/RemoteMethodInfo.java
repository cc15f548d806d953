/*
 * Reads one five-byte remote method record: two unsigned shorts followed by a one-byte token.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class RemoteMethodInfo
{
	public final int remote_method_hash;
	public final int signature_offset;
	public final int virtual_method_token;

	public RemoteMethodInfo(DataInputStream in) throws IOException
	{
		remote_method_hash = in.readUnsignedShort();
		signature_offset = in.readUnsignedShort();
		virtual_method_token = in.readUnsignedByte();
	}
}
// vim:ts=4:sw=4:tw=100
