/*
 * Reads one method-implementation row: a TypeDef link for the owning class, then two links from
 * the MethodDefOrRef group, stored as body and declaration.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowMethodImpl extends Row {

    private TableLink clazz;
    private TableLink methodBody;
    private TableLink methodDeclaration;

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        clazz = helper.readTableLink(MetadataTable.TypeDef);
        // Both reads use the same group, so only their order tells body from declaration; swapping
        // them swaps the two.
        methodBody = helper.readTableLink(MetadataTableGroup.MethodDefOrRef);
        methodDeclaration = helper.readTableLink(MetadataTableGroup.MethodDefOrRef);
    }

    public final TableLink getClazz() {
        return clazz;
    }

    public final TableLink getMethodBody() {
        return methodBody;
    }

    public final TableLink getMethodDeclaration() {
        return methodDeclaration;
    }

}
