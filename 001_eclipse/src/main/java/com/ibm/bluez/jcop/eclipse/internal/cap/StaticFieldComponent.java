/*
 * Takes the static field component's stream and consumes none of its bytes.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;

public class StaticFieldComponent
{
	public StaticFieldComponent(DataInputStream in)
	{
		// TODO: Implement me 
	}
}
// vim:ts=4:sw=4:tw=100
