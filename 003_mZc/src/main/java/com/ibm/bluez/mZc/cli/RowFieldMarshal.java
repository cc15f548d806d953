/*
 * Reads one field-marshal metadata row: a parent link decoded through the HasFieldMarshall table
 * group, then a blob heap index stored as the native type index.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowFieldMarshal extends Row {
    
    private TableLink parent;
    private long nativeTypeIndex;
    

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        parent = helper.readTableLink(MetadataTableGroup.HasFieldMarshall);
        nativeTypeIndex = helper.readBlobHeapIndex();
    }

    public final long getNativeTypeIndex() {
        return nativeTypeIndex;
    }

    public final TableLink getParent() {
        return parent;
    }

}
