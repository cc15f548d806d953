/*
 * Identifies one row by its metadata table and row index, and serves as a value key through
 * equality and hashing. The index is not checked against any table.
 */
package com.ibm.bluez.mZc.cli;

class TableLink {
    private final MetadataTable metadataTable;
    private final int rowIndex;
    
    public TableLink(MetadataTable md, int rowIndex) {
      this.metadataTable = md;
      this.rowIndex = rowIndex;
    }
    
    public MetadataTable getMetadataTable() {
      return metadataTable;
    }
        
    public int getRowIndex() {
      return rowIndex;
    }
    
    @Override
    public int hashCode() {
      // Built from both fields that equals compares, so equal links always hash alike.
      return metadataTable.hashCode()*31 + rowIndex;
    }
    
    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
        if (obj == null) return false;
        // Requires the exact same class, so a subclass instance never equals a TableLink.
        if (getClass() != obj.getClass()) return false;
        TableLink other = (TableLink) obj;
        return metadataTable.equals(other.metadataTable) && rowIndex == other.rowIndex;
    }
    
    @Override
    public String toString() {
      return "Table: " + metadataTable + ", row: " + rowIndex;
    }
  }
