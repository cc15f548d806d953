package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Rows are allocated here but stay null until read fills them in index order.
 */
class Table<R extends Row> {
  private final MetadataTable kind;
  private final boolean sorted;
  private final R[] rows;

  public Table(MetadataTable kind, boolean sorted, int rowCount) {
    this.kind = kind;
    this.sorted = sorted;
    rows = RowFactory.<R> createRows(kind, rowCount);
  }

  public MetadataTable getKind() {
    return kind;
  }

  public void read(CLIReadHelper tildeStreamHelper) throws IOException {
    for (int i = 0; i < rows.length; ++i) {
      // A fresh row is created per index so each one consumes its own bytes from the helper in
      // sequence.
      rows[i] = RowFactory.<R> createRow(kind);
      rows[i].readRow(tildeStreamHelper);
    }
  }

  public int getRowCount() {
    return rows.length;
  }

  public boolean isSorted() {
    return sorted;
  }

  /**
   * Get all the loaded rows of this table. All rows must have been loaded by a
   * previous {@link #read(CLIReadHelper)} call for using this method.
   * Alternatively use {@link #getRow(int)}.
   */
  public final R[] getRows() {
    return rows;
  }

  /**
   * Retrieve the row with the given index.
   */
  public final Row getRow(int idx) {
    // Returns null for a valid index if read has not yet run.
    return rows[idx];
  }
}
