/*
 * Reads the remote data that ends a class entry: remote method records, a hash modifier, a class
 * name and remote interface references. Each part is preceded by a one-byte count or length.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class RemoteInterfaceInfo
{
	public final RemoteMethodInfo[] remote_methods;
	public final byte[] hash_modifier;
	public final String class_name;
	public final ClassRef[] remote_interfaces;

	public RemoteInterfaceInfo(DataInputStream in) throws IOException
	{
		remote_methods = new RemoteMethodInfo[in.readUnsignedByte()];
		for (int i = 0; i < remote_methods.length; i++)
			remote_methods[i] = new RemoteMethodInfo(in);
		hash_modifier = new byte[in.readUnsignedByte()];
		in.readFully(hash_modifier);
		byte[] name = new byte[in.readUnsignedByte()];
		in.readFully(name);
		// The name's length is one byte and its bytes are decoded as standard UTF-8, not as
		// readUTF's modified form.
		class_name = new String(name, "UTF-8");
		remote_interfaces = new ClassRef[in.readUnsignedByte()];
		// At most 255 references, each a two-byte class reference decoded by ClassRef.
		for (int i = 0; i < remote_interfaces.length; i++)
			remote_interfaces[i] = new ClassRef(in);
	}
}
// vim:ts=4:sw=4:tw=100
