/*
 * Reads one type-reference row: a resolution-scope link decoded through the ResolutionScope group,
 * then string heap indexes for the type name and namespace. Implementing TypeNamePath lets code
 * typed against it read both indexes here just as from RowTypeDef.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowTypeRef extends Row implements TypeNamePath {

    private TableLink resolutionScope;
    private long typeNameIndex;
    private long typeNamespaceIndex;

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        resolutionScope = helper.readTableLink(MetadataTableGroup.ResolutionScope);
        typeNameIndex = helper.readStringHeapIndex();
        typeNamespaceIndex = helper.readStringHeapIndex();
    }

    public TableLink getResolutionScope() {
        return resolutionScope;
    }

    @Override
    public long getTypeNameIndex() {
        return typeNameIndex;
    }

    @Override
    public long getTypeNamespaceIndex() {
        return typeNamespaceIndex;
    }
}
