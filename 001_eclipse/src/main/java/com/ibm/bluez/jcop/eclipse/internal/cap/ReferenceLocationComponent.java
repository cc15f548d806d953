/*
 * Takes the reference location component's stream, reads none of its bytes and holds no fields.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;

public class ReferenceLocationComponent
{
	public ReferenceLocationComponent(DataInputStream in)
	{
		// TODO: Implement me 
	}
}
// vim:ts=4:sw=4:tw=100
