/*
 * Reads one applet entry: a one-byte AID length, that many AID bytes, then a two-byte install
 * method offset.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class AppletInfo {
    public final byte[] AID;
    public final int install_method_offset;

    public AppletInfo(DataInputStream in) throws IOException {
	AID = new byte[in.readUnsignedByte()];
	// readFully throws EOFException if the stream ends before the AID is complete.
	in.readFully(AID);
	install_method_offset = in.readUnsignedShort();
    }
}
