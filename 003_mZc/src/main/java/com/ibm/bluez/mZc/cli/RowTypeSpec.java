/*
 * Holds one type-specification row, whose single column is an index into the blob heap.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowTypeSpec extends Row {
  private long signatureIndex;

  @Override
  void readRow(CLIReadHelper tildeStreamHelper) throws IOException {
    this.signatureIndex = tildeStreamHelper.readBlobHeapIndex();
  }
  
  public final long getSignatureIndex() {
    return signatureIndex;
  }
}
