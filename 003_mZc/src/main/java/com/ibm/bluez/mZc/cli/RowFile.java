/*
 * Reads one file metadata row: a 32-bit flags word, a string heap index for the name and a blob
 * heap index for the hash value, consumed in that order.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowFile extends Row{

    private long flags;
    private long nameIndex;
    private long hashValueIndex;


    /**
     * Flag constants for file rows; readRow stores the raw flags as read and does not check them
     * against these values.
     */
    public static enum CorFileFlags {
        ffContainsMetaData(0x00000000),
        ffContainsNoMetaData(0x00000001);

        private final int value;

        private CorFileFlags(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        flags = helper.getReader().readDWord();
        nameIndex = helper.readStringHeapIndex();
        hashValueIndex = helper.readBlobHeapIndex();        
    }

    public final long getFlags() {
        return flags;
    }


    public final long getHashValueIndex() {
        return hashValueIndex;
    }


    public final long getNameIndex() {
        return nameIndex;
    }
    
    
}
