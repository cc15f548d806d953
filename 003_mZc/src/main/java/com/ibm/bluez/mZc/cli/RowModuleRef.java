/*
 * Reads one module-reference row, which holds only a string heap index for the module name.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowModuleRef extends Row {

    private long nameIndex;

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        nameIndex = helper.readStringHeapIndex();
    }

    public final long getNameIndex() {
        return nameIndex;
    }

}
