package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Row in the Event table: Records: 0+ (include: Every row of the EventMap table
 * references a single row in the Event table).
 *
 */
class RowEvent extends Row {

	/**
	 * evReservedMask and evRTSpecialName share 0x0400, so looking a constant up by value is
	 * ambiguous.
	 */
	public enum CorEventAttr {
		evSpecialName(0x0200), evReservedMask(0x0400), evRTSpecialName(0x0400);

		private final int value;

		public final int getValue() {
			return value;
		}

		CorEventAttr(final int value) {
			this.value = value;
		}

	}

	/** Flags indicating special behaviours. */
	private int eventFlags;
	/** Index into the String heap. */
	private long nameIndex;
	/** Reference (TypeDef or TypeRef) to the "type" (class) of this event. */
	private TableLink eventType;

	/**
   * {@inheritDoc}
   * 
   * @see Row#readRow(CLIReadHelper)
   */
	@Override
	void readRow(CLIReadHelper helper) throws IOException {
		// The flags are a 2-byte word; name and type follow.
		eventFlags = helper.getReader().readWord();
		nameIndex = helper.readStringHeapIndex();
		// A TypeDefOrRef link, tagged with 2 bits.
		eventType = helper.readTableLink(MetadataTableGroup.TypeDefOrRef);
	}

	/**
	 * Get flags indicating special behaviours.
	 * 
	 * @return flags indicating special behaviours
	 */
	public final int getEventFlags() {
		return eventFlags;
	}

	/**
	 * Get reference (TypeDef or TypeRef) to the "type" (class) of this event.
	 * 
	 * @return event's type reference.
	 */
	public final TableLink getEventType() {
		return eventType;
	}

	/**
	 * Get event's name index in string heap.
	 * 
	 * @return event's name index.
	 */
	public final long getNameIndex() {
		return nameIndex;
	}

}
