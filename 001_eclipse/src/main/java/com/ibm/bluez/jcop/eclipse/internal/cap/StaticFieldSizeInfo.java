/*
 * Reads three big-endian unsigned 16-bit sizes from the stream in a fixed order: image, array-init
 * count, then array-init size.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class StaticFieldSizeInfo {

	public final int image_size;
	public final int array_init_count;
	public final int array_init_size;
	
	public StaticFieldSizeInfo( DataInputStream in ) throws IOException {
		image_size       = in.readUnsignedShort();
		array_init_count = in.readUnsignedShort();
		array_init_size  = in.readUnsignedShort();
	}
}
