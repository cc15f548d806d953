/*
 * Reads one parameter row: 16-bit flags, a 16-bit sequence number and a string heap index for the
 * name, each stored exactly as read.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowParam extends Row {

    private int flags;
    private int sequence;
    private long nameIndex;

    /**
     * Parameter attributes.
     */
    public enum CorParamAttr {
        /**
         * pdReservedMask (0xf000) covers both pdHasDefault (0x1000) and pdHasFieldMarshal
         * (0x2000), so a set bit under the mask does not say which of the two is present; test
         * each constant on its own.
         */
        pdIn(0x0001), 
        pdOut(0x0002), 
        pdOptional(0x0010),
        pdReservedMask(0xf000),
        pdHasDefault(0x1000),
        pdHasFieldMarshal(0x2000),
        pdUnused(0xcfe0);

        private final int value;

        private CorParamAttr(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        flags = helper.getReader().readWord();
        sequence = helper.getReader().readWord();
        nameIndex = helper.readStringHeapIndex();
    }

    public final int getFlags() {
        return flags;
    }

    public final long getNameIndex() {
        return nameIndex;
    }

    public final int getSequence() {
        return sequence;
    }
}
