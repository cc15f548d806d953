/*
 * Reads one property-map row: a TypeDef parent link first, then a link into the Property table
 * kept as the property list.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowPropertyMap extends Row {

    private TableLink parent;
    private TableLink propertyList;

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        parent = helper.readTableLink(MetadataTable.TypeDef);
        propertyList = helper.readTableLink(MetadataTable.Property);
    }

    public final TableLink getParent() {
        return parent;
    }

    public final TableLink getPropertyList() {
        return propertyList;
    }
}
