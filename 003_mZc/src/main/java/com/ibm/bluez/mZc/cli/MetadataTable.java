/*
 * Maps each metadata table kind to its numeric table index and back. A lookup array, filled once
 * when the enum class initializes, answers index-to-table queries.
 */
package com.ibm.bluez.mZc.cli;

/**
 * Constants for the various metadata tables.
 */
enum MetadataTable {
	Module(0x00), TypeRef(0x01), TypeDef(0x02), Field(0x04), MethodDef(0x06),
	Param(0x08), InterfaceImpl(0x09), MemberRef(0x0a), Constant(0x0b),
	CustomAttribute(0x0c), FieldMarshal(0x0d), DeclSecurity(0x0e),
	ClassLayout(0x0f), FieldLayout(0x10), StandAloneSig(0x11),
	EventMap(0x12), Event(0x14), PropertyMap(0x15), Property(0x17),
	MethodSemantics(0x18), MethodImpl(0x19), ModuleRef(0x1a), TypeSpec(0x1b),
	ImplMap(0x1c), FieldRVA(0x1d), Assembly(0x20), AssemblyProcessor(0x21),
	AssemblyOS(0x22), AssemblyRef(0x23), AssemblyRefProcessor(0x24),
	AssemblyRefOS(0x25), File(0x26), ExportedType(0x27),
	ManifestResource(0x28), NestedClass(0x29);

	private int index;
    /**
     * Slots 0 to 41 cover the highest index used (NestedClass, 0x29 = 41). Indices with no
     * constant, such as 0x03 or 0x05, stay null.
     */
    private static final MetadataTable[] metadataTables = new MetadataTable[42];

    static {
        for (MetadataTable table : MetadataTable.values()) {
            metadataTables[table.getIndex()] = table;
        }
    }

	MetadataTable(int index) {
		this.index = index;
	}

	/**
	 * Get table index.
	 * @return table index.
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Get metadata table by index.
	 * @param index table index.
	 * @return metadata table.
	 */
	public static MetadataTable getByIndex(int index) {
		// Returns null for an unused index in range. An index below 0 or at least 42 throws
		// ArrayIndexOutOfBoundsException.
		return MetadataTable.metadataTables[index];
	}

    public static final int MAX_COUNT = 42;

}
