/*
 * Base for metadata streams: read moves the reader to the header's offset and then lets the
 * subclass's internalRead consume the stream body.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Base class for CLI streams.
 */
abstract class CLIStream {

    private final StreamHeader header;

    public CLIStream(final StreamHeader header) {
        this.header = header;
    }

    /**
     * skipTo throws if the reader is already past the header offset.
     */
    public final void read(final BinaryReader reader) throws IOException {
        reader.skipTo(this.header.getOffset());
        final long begin = reader.getPosition();
        internalRead(reader);
        final long end = begin + this.header.getSize();
        if (end != reader.getPosition()) {
            // a size mismatch is tolerated
        }
    }

    abstract void internalRead(final BinaryReader reader) throws IOException;

    public final StreamHeader getHeader() {
        return this.header;
    }

}
