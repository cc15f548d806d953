/*
 * Reads one interface-implementation row: a TypeDef link for the implementing class, then an
 * interface link decoded through the TypeDefOrRef group, in the order the row's bytes are
 * consumed.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowInterfaceImpl extends Row {

    private TableLink classIndex;
    private TableLink interfaceIndex;

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        classIndex = helper.readTableLink(MetadataTable.TypeDef);
        interfaceIndex = helper.readTableLink(MetadataTableGroup.TypeDefOrRef);
    }

    public final TableLink getClassIndex() {
        return classIndex;
    }

    public final TableLink getInterfaceIndex() {
        return interfaceIndex;
    }

}
