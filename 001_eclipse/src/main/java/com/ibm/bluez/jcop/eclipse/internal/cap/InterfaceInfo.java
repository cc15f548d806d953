/*
 * Parses an interface entry once its flags byte has been read. It reads one superinterface
 * reference per count in the flags' low nibble, so at most 15.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class InterfaceInfo
extends ClassInterfaceInfo
{
	public final ClassRef[] superinterfaces;

	public InterfaceInfo(int flags, DataInputStream in) throws IOException
	{
		super(flags);
		superinterfaces = new ClassRef[interface_count];
		for (int i = 0; i < superinterfaces.length; i++)
			superinterfaces[i] = new ClassRef(in);
	}
}
