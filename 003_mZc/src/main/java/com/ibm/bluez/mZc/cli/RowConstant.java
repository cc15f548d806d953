package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Row in the Constant table: Records: 0+
 * (include: This table is related to the Param, Field,
 * and Property tables).
 */
class RowConstant extends Row {

    /** Type of constant. */
  private int type;
  /** Parent element (Param, Field, Property).  */
  private TableLink parent;
  /** Constant value stored in blob heap at given index. */
  private long valueIndex;

  /**
   * {@inheritDoc}
   * 
   * @see Row#readRow(CLIReadHelper)
   */
	@Override
	void readRow(CLIReadHelper helper) throws IOException {
		// The type is one byte followed by one padding byte that must be zero.
		type = helper.getReader().read();
		// A nonzero pad fails here, so a misaligned row is caught before the rest are read.
		CLIReadHelper.requireZero(helper.getReader().read(),
				"zero padding byte");
		// The parent link carries a 2-bit tag for Field, Param or Property.
		parent = helper.readTableLink(MetadataTableGroup.HasConstant);
		valueIndex = helper.readBlobHeapIndex();
	}

  /**
   * Get parent element (Param, Field, Property).
   * @return parent row.
   */
	public final TableLink getParent() {
		return parent;
	}

  /**
   * Get type: Boolean, Char, String, Single, Int32, etc., or ELEMENT_TYPE_CLASS for a null reference.
   * @return type: Boolean, Char, String, Single, Int32, etc.
   */
	public final int getType() {
		return type;
	}

  /**
   * Get Constant value stored in blob heap at given index.
   * @return  constant heap index.
   */
	public final long getValueIndex() {
		return valueIndex;
	}
	
}
