/*
 * Reads the method component: tag, size and exception handler table. It keeps the remaining method
 * bytes as one array so getMethodInfo can parse a single method from it later by offset.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import com.ibm.bluez.jcop.eclipse.internal.util.CountingInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class MethodComponent
{
	public static final int TAG = 7;

	public final int size;
	public final ExceptionHandlerInfo[] exception_handlers;
	// 'Store' the method bytecodes into a byte array, read on demand
	private byte[] methods;
	private int methods_base;

	public MethodComponent(DataInputStream in) throws IOException
	{
		if (TAG != in.readUnsignedByte())
			throw new IllegalArgumentException("Invalid component tag");
		size = in.readUnsignedShort();
		// The counter wraps the stream after the tag and size, so it counts from the handler count
		// byte onward.
		CountingInputStream cin = new CountingInputStream(in);
		in = new DataInputStream(cin);
		exception_handlers = new ExceptionHandlerInfo[in.readUnsignedByte()];
		for (int i = 0; i < exception_handlers.length; i++)
			exception_handlers[i] = new ExceptionHandlerInfo(in);
		// methods_base is the count after the handler table. Offsets passed to getMethodInfo are
		// converted into array indexes by subtracting it.
		methods_base = (int)cin.getCounter();
		methods = new byte[size - methods_base];
		in.readFully(methods);
	}

	public MethodInfo getMethodInfo(int off, int size) throws IOException
	{
		// Each call parses afresh from the stored bytes. A range that runs past the array end is
		// cut short, so MethodInfo's readFully hits end of stream.
		return new MethodInfo(
				new DataInputStream(new ByteArrayInputStream(methods, off-methods_base, size)), size);
	}
}
// vim:ts=4:sw=4:tw=100
