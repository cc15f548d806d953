package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;

public class ExportComponent
{
	/**
	 * Reads nothing from the stream.
	 */
	public ExportComponent(DataInputStream in)
	{
		// TODO: Implement me 
	}
}
// vim:ts=4:sw=4:tw=100
