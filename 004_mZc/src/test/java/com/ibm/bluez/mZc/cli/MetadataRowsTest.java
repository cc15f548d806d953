package com.ibm.bluez.mZc.cli;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * How the .NET reader takes a metadata table row apart, with 2-byte heap and table indexes.
 */
public class MetadataRowsTest {

	@Test
	public void exportedTypeIdIsFourBytesWithASmallTypeDefTable() throws Exception {
		// flags, TypeDefId 2, name 0x10, namespace 0x20, implementation AssemblyRef 1
		byte[] row = { 0, 0, 0x10, 0, 2, 0, 0, 0, 0x10, 0, 0x20, 0, 5, 0 };
		CLIReadHelper helper = new CLIReadHelper(new BinaryArrayReader(row, 0));
		helper.setStringHeapIndexSize(2);
		helper.setMetadataTableRowCount(MetadataTable.TypeDef, 3);
		RowExportedType type = new RowExportedType();
		type.readRow(helper);
		assertEquals(new TableLink(MetadataTable.TypeDef, 1), type.getTypeDefId());
		assertEquals(0x10, type.getTypeNameIndex());
		assertEquals(0x20, type.getTypeNamespaceIndex());
		assertEquals(new TableLink(MetadataTable.AssemblyRef, 0), type.getImplementation());
	}
}
