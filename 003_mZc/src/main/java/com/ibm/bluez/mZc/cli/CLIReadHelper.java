/*
 * Reads CLI metadata fields whose width depends on heap and table sizes, choosing 2- or 4-byte
 * reads through IntegerSupplier constants. Callers configure widths first: setting a heap index
 * size or a table row count swaps in the matching supplier, and heap index reads throw until their
 * size is set. Table indexes start at 2 bytes and widen to 4 once a row count reaches 65536. Coded
 * indexes widen when the largest row count among a group's tables no longer fits in the bits left
 * after the tag. Decoded 1-based indexes become zero-based TableLink rows.
 */
package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.NotSupportedException;

import java.io.IOException;
import java.util.Arrays;

class CLIReadHelper implements CLIConvertHelper {

    /**
     * Each constant reads its own width from the reader; Null is the placeholder before a heap
     * size is known.
     */
    private enum IntegerSupplier {
        Word(16) {
            @Override
            protected long readValue(final BinaryReader reader) throws IOException {
                return reader.readWord();
            }
        },
        DoubleWord(32) {
            @Override
            protected long readValue(final BinaryReader reader) throws IOException {
                return reader.readDWord();
            }
        },
        Null(0) {
            @Override
            protected long readValue(final BinaryReader reader) throws IOException {
                throw new IllegalStateException("The integer size is unknown.");
            }
        };

        private final int bitLength;

        protected abstract long readValue(final BinaryReader reader) throws IOException;

        IntegerSupplier(final int bitLength) {
            this.bitLength = bitLength;
        }

        /**
         * Wraps IOException in IllegalStateException so column readers need not declare it.
         */
        public long getValue(final BinaryReader reader) {
            try {
                return readValue(reader);
            } catch (final IOException ex) {
                throw new IllegalStateException("Unable to read word value.", ex);
            }
        }

        public int getBitLength() {
            return this.bitLength;
        }

    }

    private final BinaryReader reader;
    private int stringHeapIndexSize;
    private int guidHeapIndexSize;
    private int blobHeapIndexSize;
    private IntegerSupplier stringIndexSupplier = IntegerSupplier.Null;
    private IntegerSupplier guidIndexSupplier = IntegerSupplier.Null;
    private IntegerSupplier blobIndexSupplier = IntegerSupplier.Null;

    /**
     * Indexed by MetadataTable.getIndex(), so every table index must be below 42.
     */
    private final long[] metadataTablesRowCount = new long[42];
    private final IntegerSupplier[] metadataTableIndexSupplier = new IntegerSupplier[42];
    /**
     * Indexed by MetadataTableGroup ordinal.
     */
    private final IntegerSupplier[] metadataTableGroupIndexSupplier = new IntegerSupplier[MetadataTableGroup.values().length];

    public CLIReadHelper(final BinaryReader reader) {
        this.reader = reader;
        Arrays.fill(this.metadataTableIndexSupplier, IntegerSupplier.Word);
        Arrays.fill(this.metadataTableGroupIndexSupplier, IntegerSupplier.Word);
    }

    /**
     * Throws when a field that must be zero is not.
     */
    public static void requireZero(final long value, final String name) {
        if (value != 0) {
            throw new IllegalStateException("'" + name + "' field must be zero, but is " + value + ".");
        }
    }

    public long readStringHeapIndex() {
        return this.stringIndexSupplier.getValue(this.reader);
    }

    public long readGuidHeapIndex() {
        return this.guidIndexSupplier.getValue(this.reader);
    }

    public long readBlobHeapIndex() {
        return this.blobIndexSupplier.getValue(this.reader);
    }

    public BinaryReader getReader() {
        return this.reader;
    }

    public int getStringHeapIndexSize() {
        return this.stringHeapIndexSize;
    }

    public void setStringHeapIndexSize(final int value) {
        this.stringHeapIndexSize = value;
        this.stringIndexSupplier = getIntegerSupplier(value);
    }

    public int getGuidHeapIndexSize() {
        return this.guidHeapIndexSize;
    }

    public void setGuidHeapIndexSize(final int value) {
        this.guidHeapIndexSize = value;
        this.guidIndexSupplier = getIntegerSupplier(value);
    }

    public int getBlobHeapIndexSize() {
        return this.blobHeapIndexSize;
    }

    public void setBlobHeapIndexSize(final int value) {
        this.blobHeapIndexSize = value;
        this.blobIndexSupplier = getIntegerSupplier(value);
    }

    /**
     * Only 2 or 4 are accepted; any other size throws IllegalArgumentException.
     */
    private IntegerSupplier getIntegerSupplier(final int bytesCount) {
        switch (bytesCount) {
            case 2:
                return IntegerSupplier.Word;
            case 4:
                return IntegerSupplier.DoubleWord;
            default:
                throw new IllegalArgumentException("Only 2 and 4 bytes indices are supported.");
        }
    }

    /**
     * Recomputes every group on each call, so all row counts must be set before rows are read.
     * E.g. a group with 2 tag bits has limit 1 << 14 = 16384: a largest count of 16383 keeps 2
     * bytes, while 16384 switches to 4. Null entries in a group's table list are skipped.
     */
    public void setMetadataTableRowCount(final MetadataTable table, final long rowCount) {
        this.metadataTablesRowCount[table.getIndex()] = rowCount;
        this.metadataTableIndexSupplier[table.getIndex()] = getIntegerSupplier(rowCount < 65536 ? 2 : 4);
        for (final MetadataTableGroup group : MetadataTableGroup.values()) {
            long maxRowCount = 0;
            for (final MetadataTable groupTable : group.getTables()) {
                if (groupTable != null) {
                    maxRowCount = Math.max(maxRowCount, this.metadataTablesRowCount[groupTable.getIndex()]);
                }
            }
            final long limit = (long) 1 << (16 - group.getBitsToEncode());
            this.metadataTableGroupIndexSupplier[group.ordinal()] = getIntegerSupplier(maxRowCount < limit ? 2 : 4);
        }
    }

    public TableLink readTableLink(final MetadataTable table) {
        // Stored indexes are 1-based, so 0 becomes row -1.
        return new TableLink(table, (int) this.metadataTableIndexSupplier[table.getIndex()].getValue(this.reader) - 1);
    }

    public TableLink readTableLink(final MetadataTableGroup group) {
        return decodeTableLink(group, (int) this.metadataTableGroupIndexSupplier[group.ordinal()].getValue(this.reader));
    }

    @Override
    public TableLink decodeTableLink(final MetadataTableGroup group, final int value) {
        // Low bits pick the table and the rest is the 1-based row. E.g. with 2 tag bits, 13
        // (1101b) gives tag 1 and row (13 >> 2) - 1 = 2.
        final int tableIndex = value & ((1 << group.getBitsToEncode()) - 1);
        final int rowIndex = (value >> group.getBitsToEncode()) - 1;
        return new TableLink(group.getTables()[tableIndex], rowIndex);
    }

    @Override
    public TableLink decodeMetadataToken(final long value) {
        // The top byte is the table id and the low 24 bits the 1-based row, e.g. 0x06000003 gives
        // table 6, row 2; id 0x70 throws NotSupportedException.
        final int tableId = (int) (value >> 24);
        if (tableId == 0x70) {
            throw new NotSupportedException("Not implemented yet");
        }
        return new TableLink(MetadataTable.getByIndex(tableId), (int) (value & 0x00FF_FFFF) - 1);
    }
}
