/*
 * Reads the applet component of a CAP file: the tag byte, which must be 3, then a two-byte size, a
 * one-byte count, and that many applet entries.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class AppletComponent {
    public static final int TAG = 3;

    public final int size;
    public final AppletInfo[] applets;

    public AppletComponent(DataInputStream in) throws IOException {
	if (TAG != in.readUnsignedByte())
	    throw new IllegalArgumentException("Invalid component tag");
	size = in.readUnsignedShort();
	// The count is one unsigned byte, so there are at most 255 entries. The size field is stored
	// but does not limit the reading.
	applets = new AppletInfo[in.readUnsignedByte()];
	for (int i = 0; i < applets.length; i++)
	    applets[i] = new AppletInfo(in);
    }
}
