/*
 * Reads one nested-class row: two TypeDef links, the nested type first and its enclosing type
 * second, so the read order alone decides which is which.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowNestedClass extends Row {

    private TableLink nestedClass;
    private TableLink enclosingClass;

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        nestedClass = helper.readTableLink(MetadataTable.TypeDef);
        enclosingClass = helper.readTableLink(MetadataTable.TypeDef);
    }

    public final TableLink getEnclosingClass() {
        return enclosingClass;
    }

    public final TableLink getNestedClass() {
        return nestedClass;
    }

}
