/*
 * Reads one field-layout metadata row: a 32-bit offset, then a link into the Field table, read in
 * that order and exposed unchanged through the getters.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowFieldLayout extends Row {

    private long offset;
    private TableLink field;

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        offset = helper.getReader().readDWord();
        field = helper.readTableLink(MetadataTable.Field);
    }

    public final TableLink getField() {
        return field;
    }

    public final long getOffset() {
        return offset;
    }
}
