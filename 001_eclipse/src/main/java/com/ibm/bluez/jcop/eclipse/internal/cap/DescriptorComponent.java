/*
 * Takes the descriptor component's stream and reads none of its bytes.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;

public class DescriptorComponent
{
	public DescriptorComponent(DataInputStream in)
	{
		// TODO: Implement me 
	}
}
// vim:ts=4:sw=4:tw=100
