package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Defines the class layout information for the class.
 * - Records: 0+ (include: This table is related to the TypeDef table).
 *
 */
class RowClassLayout extends Row {
	/** Total size of the class. */
	private long classSize;
	/** Parent class. */
	private TableLink parent;
	/** Packing size for the parent class fields. */
	private int packingSize;

	/**
   * {@inheritDoc}
   * 
   * @see Row#readRow(CLIReadHelper)
   */
	@Override
	void readRow(CLIReadHelper helper) throws IOException {
		// Packing size comes first, before the class size, though the fields are declared the
		// other way round.
		packingSize = helper.getReader().readWord();
		classSize = helper.getReader().readDWord();
		// A plain TypeDef link, not a group, so no tag bits are read.
		parent = helper.readTableLink(MetadataTable.TypeDef);
	}

	/**
	 * Total size of the class.
	 * @return total size of the class.
	 */
	public final long getClassSize() {
		return classSize;
	}

	/**
	 * Packing size for the parent class fields.
	 * @return packing size for the parent class fields.
	 */
	public final int getPackingSize() {
		return packingSize;
	}

	/**
	 * Parent class.
	 * @return parent class.
	 */
	public final TableLink getParent() {
		return parent;
	}
}
