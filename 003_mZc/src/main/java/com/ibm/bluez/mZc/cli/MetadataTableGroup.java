package com.ibm.bluez.mZc.cli;

/**
 * Internal class, represents fields that may reference one of several tables
 * (the possible targets form a union).
 */
enum MetadataTableGroup {
    TypeDefOrRef(MetadataTable.TypeDef, MetadataTable.TypeRef, MetadataTable.TypeSpec),
    HasConstant(MetadataTable.Field, MetadataTable.Param, MetadataTable.Property),
    HasCustomAttribute(MetadataTable.MethodDef, MetadataTable.Field, MetadataTable.TypeRef,
            MetadataTable.TypeDef, MetadataTable.Param, MetadataTable.InterfaceImpl, MetadataTable.MemberRef,
            MetadataTable.Module, MetadataTable.DeclSecurity, MetadataTable.Property, MetadataTable.Event,
            MetadataTable.StandAloneSig, MetadataTable.ModuleRef, MetadataTable.TypeSpec, MetadataTable.Assembly,
            MetadataTable.AssemblyRef, MetadataTable.File, MetadataTable.ExportedType, MetadataTable.ManifestResource),
    HasFieldMarshall(MetadataTable.Field, MetadataTable.Param),
    MemberRefParent(MetadataTable.TypeDef, MetadataTable.TypeRef, MetadataTable.ModuleRef,
            MetadataTable.MethodDef, MetadataTable.TypeSpec),
    HasDeclSecurity(MetadataTable.TypeDef, MetadataTable.MethodDef, MetadataTable.Assembly),
    HasSemantics(MetadataTable.Event, MetadataTable.Property),
    MethodDefOrRef(MetadataTable.MethodDef, MetadataTable.MemberRef),
    MemberForwarded(MetadataTable.Field, MetadataTable.MethodDef),
    Implementation(MetadataTable.File, MetadataTable.AssemblyRef, MetadataTable.ExportedType),
    /**
     * The null entries keep their positions in the tag space: MethodDef is tag 2 and MemberRef tag
     * 3 of five slots.
     */
    CustomAttributeType(null, null, MetadataTable.MethodDef, MetadataTable.MemberRef, null),
    ResolutionScope(MetadataTable.Module, MetadataTable.ModuleRef, MetadataTable.AssemblyRef, MetadataTable.TypeRef),
    TypeOrMethodDef(MetadataTable.TypeDef, MetadataTable.MethodDef);

    /** All table in group. */
    private final MetadataTable[] tables;
    /** Count bits for encode this field. */
    private final int bitsToEncode;

    /**
     * The order of the tables is the tag order used when the field is encoded.
     */
    private MetadataTableGroup(MetadataTable... tables) {
        this.tables = tables;
        int numBits = 0;
        // Smallest bit count that covers every tag: 3 tables need 2 bits, 5 need 3, 19 need 5.
        while ((1<<numBits) < tables.length) {
            ++numBits;
        }
        this.bitsToEncode = numBits;
    }

    /**
     * Table group.
     * @return group tables.
     */
    public MetadataTable[] getTables() {
        return tables;
    }

    /**
     * Get bits count to encode field data.
     * @return count bits for encode this field.
     */
    public int getBitsToEncode() {
        return bitsToEncode;
    }
}
