/*
 * Reads one manifest-resource metadata row in four sequential steps: a 32-bit offset, 32-bit
 * flags, a string heap index for the name and an implementation link decoded through the
 * Implementation table group.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowManifestResource extends Row {

    private long offset;
    private long flags;
    private long nameIndex;
    private TableLink implementation;

    /**
     * As the mask's own comment says, visibility is found by masking the flags with
     * mrVisibilityMask; for example, flags 0x0001 masked with 0x0007 give 0x0001, which is
     * mrPublic.
     */
    public static enum CorManifestResourceFlags {
        /** Use this mask to retrieve visibility information. */
        mrVisibilityMask(0x0007),
        /** The resource is exported from the Assembly. */
        mrPublic(0x0001),
        /** The resource is private to the Assembly. */
        mrPrivate(0x0002);

        private final int value;

        private CorManifestResourceFlags(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        offset = helper.getReader().readDWord();
        flags = helper.getReader().readDWord();
        nameIndex = helper.readStringHeapIndex();
        implementation = helper.readTableLink(MetadataTableGroup.Implementation);
    }

    public final long getFlags() {
        return flags;
    }

    public final TableLink getImplementation() {
        return implementation;
    }

    public final long getNameIndex() {
        return nameIndex;
    }

    public final long getOffset() {
        return offset;
    }
}
