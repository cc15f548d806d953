package com.ibm.bluez.mZc.cli;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The #~ stream is the main metadata stream.
 */
class TildeStream extends CLIStream {
  /** Metadata tables in this stream. */
  private Map<MetadataTable, Table> tables = new LinkedHashMap<MetadataTable, Table>();
  
  /** Helper instance created while reading the tables. */
  private CLIReadHelper readHelper;
  
  private int majorVersion;
  private int minorVersion;

  /** Size of this stream in bytes, as given by its header. */
  private final long streamSize;

  /**
   * Creates a new Tilde stream instance.
   * 
   * @param streamHeader
   *          offset and size information within the stream
   */
  public TildeStream(StreamHeader streamHeader) {
    super(streamHeader);
    this.streamSize = streamHeader.getSize();
  }

  void internalRead(BinaryReader reader) throws IOException {
    // read reserved defined early on
    CLIReadHelper.requireZero(reader.readDWord(), "#~.Reserved(Offset=0, Size=4)");
    
    majorVersion = reader.read();
    minorVersion = reader.read();
    int heapSizes = reader.read();
    reader.skip(1);
    long validTables = reader.readQWord();
    long sortedTables = reader.readQWord();

    // read in all table sizes; every row takes up at least one byte of the
    // stream, so the rows of all tables together cannot exceed its size
    long totalRows = 0;
    for (MetadataTable mdt : MetadataTable.values()) {
      if ((validTables & (1L << mdt.getIndex())) != 0) {
        long rowCount = reader.readDWord();
        // Each row takes at least one byte, so the running total bounds each count by the
        // remaining stream size; this also guarantees the int cast below cannot overflow.
        if (rowCount < 0 || rowCount > streamSize - totalRows)
          throw new IOException("Invalid row count " + rowCount
              + " for metadata table " + mdt);
        totalRows += rowCount;
        int rc = (int) rowCount;
        Table table = new Table(mdt, (sortedTables & (1L << mdt
            .getIndex())) != 0, rc);
        tables.put(table.getKind(), table);
      }
    }
    
    // not all metadata tables are supported yet... e.g. there's more defined
    // than MetadataTable type has values available. Let's skip those...
    int declaredTables = 0;
    // Counts declared tables by their bits, so size words for tables without a MetadataTable value
    // can be skipped.
    for (int i = 0; i < 63; i++) {
      if (((1L << i) & validTables) != 0)
        declaredTables++;
    }
    // Assumes unknown tables' row counts follow the known ones; their rows are not read, so any
    // such rows would misplace later data.
    for (int i = tables.size(); i < declaredTables; i++)
      reader.skip(4);

    // based on the parsed header, create a helper
    readHelper = createCLIReadHelper(reader, heapSizes);
    
    // read in all tables
    for (Table table : tables.values())
      table.read(readHelper);

    // Keeps the reader on a four-byte boundary after the table rows.
    reader.skipToMultipleOf(4);
  }

  /**
   * Sets up a CLI read helper.
   */
  private CLIReadHelper createCLIReadHelper(BinaryReader reader, int heapSizes) {
    CLIReadHelper helper = new CLIReadHelper(reader);
    // Each heapSizes bit widens the matching heap index from 2 to 4 bytes; for example 0x05 gives
    // 4-byte string and blob indices and 2-byte GUID indices.
    helper.setStringHeapIndexSize((heapSizes & 0x01) == 0 ? 2 : 4);
    helper.setGuidHeapIndexSize((heapSizes & 0x02) == 0 ? 2 : 4);
    helper.setBlobHeapIndexSize((heapSizes & 0x04) == 0 ? 2 : 4);
    for (Table table : tables.values())
      helper.setMetadataTableRowCount(table.getKind(), table.getRowCount());
    return helper;
  }

  //
  // Getters
  //
  
  public int getMajorVersion() {
    return majorVersion;
  }

  public int getMinorVersion() {
    return minorVersion;
  }
  
  public Map<MetadataTable, Table> getTables() {
    return tables;
  }

  public Table getTable(MetadataTable kind) {
    return tables.get(kind);
  }

  /**
   * Returns all the rows of the given table or an empty array if the table
   * does not exist.
   */
  public <R extends Row> R[] getTableRows(MetadataTable kind) {
    Table<R> table = tables.get(kind);
    // Absent tables yield an empty array of the row type rather than null.
    return (table == null) ? RowFactory.<R> createRows(kind, 0) : table
        .getRows();
  }

  /**
   * Returns the row at the given index in the given table.
   */
  public <T extends Row> T getTableRow(MetadataTable kind, int i) {
    return this.<T> getTableRows(kind)[i];
  }

  /**
   * Delivers a {@link CLIConvertHelper} which can be used for reading specific
   * values during resolving.
   */
  public CLIConvertHelper getConvertHelper() {
    return readHelper;
  }
  
  // resolving  //////////////////////////////////////////////////////////////
  
  /**
   * Returns the row the given link points to, or null for a negative row index.
   */
  public Row resolve(TableLink tableIndex) {
    int ref = tableIndex.getRowIndex();
    // A negative row index means the link points nowhere.
    if (ref<0) {
      return null;
    } else {
      return getTableRow(tableIndex.getMetadataTable(), ref);
    }
  }

}
