/*
 * Reads one property row: 16-bit flags, a string heap index for the name and a blob heap index
 * kept as typeIndex, in that order.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowProperty extends Row {

    private int flags;
    private long nameIndex;
    private long typeIndex;

    /**
     * Property flags.
     */
    public enum CorPropertyAttr {
        /**
         * prReservedMask (0xf400) includes prRTSpecialName (0x0400) and prHasDefault (0x1000);
         * prUnused (0xe9ff) is every 16-bit position except the three named bits 0x0200, 0x0400
         * and 0x1000.
         */
        prSpecialName(0x0200), 
        prReservedMask(0xf400), 
        prRTSpecialName(0x0400),
        prHasDefault(0x1000),
        prUnused(0xe9ff);

        private final int value;

        private CorPropertyAttr(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    };


    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        flags = helper.getReader().readWord();
        nameIndex = helper.readStringHeapIndex();
        typeIndex = helper.readBlobHeapIndex();
    }
    
    public final int getFlags() {
        return flags;
    }

    public final long getNameIndex() {
        return nameIndex;
    }

    public final long getTypeIndex() {
        return typeIndex;
    }

}
