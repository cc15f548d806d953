package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Row in the CustomAttribute table: Records: 0+
 * ({@link MetadataTableGroup#HasCustomAttribute})
 *
 */
class RowCustomAttribute extends Row {

	/** Element that has this custom attribute. */
	private TableLink parent;
	/** The constructor of the custom attribute. */
	private TableLink type;
	/** The value of the custom attribute. */
	private long valueIndex;

	/**
   * {@inheritDoc}
   * 
   * @see Row#readRow(CLIReadHelper)
   */
	@Override
	void readRow(CLIReadHelper helper) throws IOException {
		// Parent uses a 5-bit tag because the group lists 19 tables.
		parent = helper.readTableLink(MetadataTableGroup.HasCustomAttribute);
		// Only MethodDef and MemberRef tags are valid for the type; the other slots in the group
		// are null.
		type = helper.readTableLink(MetadataTableGroup.CustomAttributeType);
		valueIndex = helper.readBlobHeapIndex();
	}

	/**
	 * Get the attribute parent info.
	 * @return parent row info
	 */
	public final TableLink getParent() {
		return parent;
	}

	/**
	 * Get the value of the custom attribute.
	 * @return value of the custom attribute.
	 */
	public final long getValueIndex() {
		return valueIndex;
	}

	/**
	 * Get the type of the custom attribute.
	 * @return type of the custom attribute.
	 */
	public final TableLink getType() {
		return type;
	}

}
