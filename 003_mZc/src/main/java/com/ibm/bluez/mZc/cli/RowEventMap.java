package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Row in the EventMap table: Records: 0+ (include: Every row of the EventMap
 * table references a single row in the Event table).
 *
 */
class RowEventMap extends Row {

	/** Parent (a TypeDef). */
	private TableLink parent;
	/** Event list. */
	private TableLink eventList;

	/**
   * {@inheritDoc}
   * 
   * @see Row#readRow(CLIReadHelper)
   */
	@Override
	void readRow(CLIReadHelper helper) throws IOException {
		// Both fields are direct single-table links, so there are no tag bits.
		parent = helper.readTableLink(MetadataTable.TypeDef);
		eventList = helper.readTableLink(MetadataTable.Event);
	}

	/**
	 * Get event list.
	 * @return event list.
	 */
	public final TableLink getEventList() {
		return eventList;
	}

	/**
	 * Get parent (a TypeDef).
	 * @return parent (a TypeDef).
	 */
	public final TableLink getParent() {
		return parent;
	}

}
