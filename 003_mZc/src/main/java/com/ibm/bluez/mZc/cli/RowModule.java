/*
 * Reads one module row, keeping only the name's string heap index and the mvid GUID heap index.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowModule extends Row {

    private long nameIndex;
    private long mvid;

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        // Generation and both Enc GUID indexes are still read to advance the reader; requireZero
        // receives each with its column label.
        CLIReadHelper.requireZero(helper.getReader().readWord(), "Generation");
        nameIndex = helper.readStringHeapIndex();
        mvid = helper.readGuidHeapIndex();
        CLIReadHelper.requireZero(helper.readGuidHeapIndex(), "EncId");
        CLIReadHelper.requireZero(helper.readGuidHeapIndex(), "EncBaseId");
    }

    public long getMvid() {
        return mvid;
    }

    public long getNameIndex() {
        return nameIndex;
    }
}
