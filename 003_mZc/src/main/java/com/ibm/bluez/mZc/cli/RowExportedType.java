package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Exported type row; its name and namespace indexes are exposed through TypeNamePath.
 */
class RowExportedType extends Row implements TypeNamePath {
	/** 4-byte bitmask of type CorTypeAttr. */
	private long flags;
	/** TypeDef id within same file. */
	private TableLink typeDefId;
	/** Index into String heap. */
	private long typeNameIndex;
	/** Index into String heap. */
	private long typeNamespaceIndex;
	/** Index into File, AssemblyRef or ExportedType table. */
	private TableLink implementation;
  /**
   * {@inheritDoc}
   * 
   * @see Row#readRow(CLIReadHelper)
   */
	@Override
	void readRow(CLIReadHelper helper) throws IOException {
		// Flags are 4 bytes, wider than the 2-byte flags of other rows.
		flags = helper.getReader().readDWord();
		// Always 4 bytes, whatever the size of the local TypeDef table.
		typeDefId = new TableLink(MetadataTable.TypeDef, (int) helper.getReader().readDWord() - 1);
		typeNameIndex = helper.readStringHeapIndex();
		typeNamespaceIndex = helper.readStringHeapIndex();
		// Implementation is a group link for File, AssemblyRef or ExportedType.
		implementation = helper.readTableLink(MetadataTableGroup.Implementation);
	}

	/**
	 * 4-byte bitmask of type CorTypeAttr.
	 * @return flags
	 */
	public final long getFlags() {
		return flags;
	}

	/**
	 * Implementation (File, AssemblyRef or ExportedType).
	 * @return implementation link.
	 */
	public final TableLink getImplementation() {
		return implementation;
	}

	/**
	 * TypeDef id within same file.
	 * @return type def id.
	 */
	public final TableLink getTypeDefId() {
		return typeDefId;
	}

	/**
	 * Index into String heap.
	 * @return string index.
	 */
	@Override
	public final long getTypeNameIndex() {
		return typeNameIndex;
	}

	/**
	 * Index into String heap.
	 * @return string index.
	 */
	@Override
	public final long getTypeNamespaceIndex() {
		return typeNamespaceIndex;
	}
}
