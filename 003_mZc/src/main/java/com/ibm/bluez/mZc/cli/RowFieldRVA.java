/*
 * Reads one field-RVA metadata row: the 32-bit RVA first, then a Field table link. The getters
 * return zero and null until readRow has run.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowFieldRVA extends Row{

    private long RVA;
    private TableLink field;
    

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        RVA = helper.getReader().readDWord();
        field = helper.readTableLink(MetadataTable.Field);
        
    }


    public final TableLink getField() {
        return field;
    }


    public final long getRVA() {
        return RVA;
    }
    

}
