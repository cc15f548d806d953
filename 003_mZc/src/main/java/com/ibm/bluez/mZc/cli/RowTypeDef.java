package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.ClazzAccess;

import java.io.IOException;

/**
 * One TypeDef row: four-byte flags, name and namespace indexes, the base type coded link, and the
 * first Field and MethodDef links.
 */
class RowTypeDef extends Row implements TypeNamePath {

    private long flags;
    private long typeNameIndex;
    private long typeNamespaceIndex;
    private TableLink extendsLink;
    private TableLink fieldList;
    private TableLink methodList;

    /**
     * Type attributes.
     */
    public enum CorTypeAttr {
        /** Use this mask to retrieve visibility information. */
        tdVisibilityMask(0x00000007),
        /** Class has no public scope. */
        tdNotPublic(0x00000000),
        /** Class has public scope. */
        tdPublic(0x00000001, ClazzAccess.ACC_PUBLIC),
        /** Class is nested with public visibility. */
        tdNestedPublic(0x00000002),
        /** Class is nested with private visibility. */
        tdNestedPrivate(0x00000003),
        /** Class is nested with family visibility. */
        tdNestedFamily(0x00000004),
        /** Class is nested with assembly visibility. */
        tdNestedAssembly(0x00000005),
        /** Class is nested with family and assembly visibility. */
        tdNestedFamANDAssem(0x00000006),
        /** Class is nested with family or assembly visibility. */
        tdNestedFamORAssem(0x00000007),
        /** Use this mask to retrieve class layout information */
        tdLayoutMask(0x00000018),
        /** Class fields are auto-laid out. */
        tdAutoLayout(0x00000000),
        /** Class fields are laid out sequentially. */
        tdSequentialLayout(0x00000008),
        /** Layout is supplied explicitly. */
        tdExplicitLayout(0x00000010),
        /** Use this mask to retrieve class semantics information. */
        tdClassSemanticsMask(0x00000060),
        /** Concrete class. */
        tdClass(0x00000000),
        /** This type is an interface. */
        tdInterface(0x00000020, ClazzAccess.ACC_INTERFACE),
        /** Type is abstract. */
        tdAbstract(0x00000080, ClazzAccess.ACC_ABSTRACT),
        /** Class is concrete and may not be extended. */
        tdSealed(0x00000100, ClazzAccess.ACC_FINAL),
        /** Class name is special. Name describes how. */
        tdSpecialName(0x00000400),
        /** Class or interface is imported from another module. */
        tdImport(0x00001000),
        /** The class is serializable. */
        tdSerializable(0x00002000),
        /** Use this mask to retrieve class string format information. */
        tdStringFormatMask(0x00030000),
        /** LPTSTR's are interpreted as LPSTR's. */
        tdAnsiClass(0x00000000),
        /** LPTSTR's are interpreted as LPWSTR's. */
        tdUnicodeClass(0x00010000),
        /** LPTSR's interpretation is determined by the runtime. */
        tdAutoClass(0x00020000),
        /** Use this mask to retrieve non-standard encoding information of native compiler. */
        tdCustomFormatClass(0x00030000),
        /** Use this mask to retrieve non-standard encoding information for use by runtime. */
        tdCustomFormatMask(0x00C00000),
        /** Initialize the class any time before first static field access. */
        tdBeforeFieldInit(0x00100000),
        /** This ExportedType is a type forwarder. */
        tdForwarder(0x00200000),
        /** Used to detect flags reserved for runtime use only. */
        tdReservedMask(0x00040800),
        /** Runtime should check name encoding. */
        tdRTSpecialName(0x00000800),
        /** Class has security associate with it. */
        tdHasSecurity(0x00040000);

        private final long value;
        private final ClazzAccess clazzAccess;


        private CorTypeAttr(long value) {
            this.value = value;
            this.clazzAccess = null;
        }

        private CorTypeAttr(long value, ClazzAccess clazzAccess) {
            this.value = value;
            this.clazzAccess = clazzAccess;
        }

        public long getValue() {
            return value;
        }

        /**
         * Maps type flags to ClazzAccess bits by plain bit overlap, except that visibility entries
         * must equal the masked visibility value. Only entries carrying a ClazzAccess contribute.
         */
        public static int convertToClazzAccess(long flags) {
            int val = 0;
            long visibilityMask = tdVisibilityMask.getValue();
            for (CorTypeAttr attr : CorTypeAttr.values()) {
                // Visibility is an enumerated field, so only an exact match adds public.
                boolean match = (attr.getValue() & ~visibilityMask) == 0
                        ? (flags & visibilityMask) == attr.getValue()
                        : (flags & attr.getValue()) != 0;
                if (match) if (attr.clazzAccess != null) val |= attr.clazzAccess.getValue();                
            }
            return val;
        }


    }


    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        // Unlike the field and method flags, type flags are four bytes, which is why they are held
        // as a long.
        flags = helper.getReader().readDWord();
        typeNameIndex = helper.readStringHeapIndex();
        typeNamespaceIndex = helper.readStringHeapIndex();        
        extendsLink = helper.readTableLink(MetadataTableGroup.TypeDefOrRef);
        // The field and method links give the start of this type's member runs, which end where
        // the next TypeDef's runs begin.
        fieldList = helper.readTableLink(MetadataTable.Field);
        methodList = helper.readTableLink(MetadataTable.MethodDef);
    }

    public long getFlags() {
        return flags;
    }

    @Override
    public long getTypeNameIndex() {
        return typeNameIndex;
    }

    @Override
    public long getTypeNamespaceIndex() {
        return typeNamespaceIndex;
    }

    public TableLink getExtendsLink() {
        return extendsLink;
    }

    public TableLink getFieldList() {
        return fieldList;
    }

    public TableLink getMethodList() {
        return methodList;
    }

}
