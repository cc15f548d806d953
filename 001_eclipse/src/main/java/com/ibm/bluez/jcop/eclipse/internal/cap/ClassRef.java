/*
 * Decodes a two-byte class reference into either an internal value or a package and class token
 * pair.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class ClassRef
{
	public final boolean internal;
	public final int internal_classref;
	public final int package_token;
	public final int class_token;

	public ClassRef(DataInputStream in) throws IOException
	{
		int class_ref = in.readUnsignedShort();
		internal = (class_ref & 0x8000) == 0;
		internal_classref = internal ? class_ref : 0;
		// For 0x8305 the top bit is set, giving package_token 3 and class_token 5. The unused
		// form's field is left 0.
		package_token = internal ? 0 : (class_ref & 0xf00)>>8;
		class_token = internal ? 0 : (class_ref & 0xff);
	}
}
