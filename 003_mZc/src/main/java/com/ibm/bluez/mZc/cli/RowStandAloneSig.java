/*
 * Reads one stand-alone signature row, which holds only a blob heap index for the signature.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowStandAloneSig extends Row{
    
    private long signatureIndex;
    
    
    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        signatureIndex = helper.readBlobHeapIndex();

    }

    public final long getSignatureIndex() {
        return signatureIndex;
    }

}
