package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * This class represents #GUID stream. The specification says the following:
 *
 * <p>
 * This is a stream of 16 byte GUIDs. To refer to the first GUID in this heap,
 * use an index of 1; to refer to the second GUID, use an index of 2, and so on.
 * An index of 0 means ''no GUID'', and shall not be used. #GUID heap should be
 * aligned on a 4-byte boundary.
 *
 */
class GUIDStream extends CLIStream {
	/**
	 * Raw heap bytes; GUID index n starts at byte (n-1)*16.
	 */
	private final byte[] data;

	/**
	 * Standard stream constructor.
	 * @param header General stream header.
	 */
	public GUIDStream(StreamHeader header) {
		super(header);
		// A stream size above Integer.MAX_VALUE overflows this cast.
		data = new byte[(int) header.getSize()];
	}

	/**
	 * Read the whole stream content.
	 * @see CLIStream#internalRead(BinaryReader)
	 */
	@Override
	void internalRead(final BinaryReader reader) throws IOException {
		// Reads the whole heap in one call, sized by the header.
		reader.read(data, 0, data.length);
	}
	
}
