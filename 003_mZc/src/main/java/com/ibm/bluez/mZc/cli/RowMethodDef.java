package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.MemberAccess;

import java.io.IOException;

/**
 * One MethodDef row: four-byte RVA, two-byte impl flags, two-byte flags, name and signature
 * indexes, and the first Param link.
 */
class RowMethodDef extends Row {

    private long RVA;
    private int implFlags;
    private int flags;
    private long nameIndex;
    private long signatureIndex;
    private TableLink paramList;

    /**
     * Method flags.
     */
    public enum CorMethodAttr {
        /** member access mask - Use this mask to retrieve accessibility information. */
        mdMemberAccessMask(0x0007),
        /** Member not referenceable. */
        mdPrivateScope(0x0000),
        /** Accessible only by the parent type. */
        mdPrivate(0x0001, MemberAccess.ACC_PRIVATE),
        /** Accessible by sub-types only in this Assembly. */
        mdFamANDAssem(0x0002),
        /** Accessibly by anyone in the Assembly. */
        mdAssem(0x0003),
        /** Accessible only by type and sub-types. */
        mdFamily(0x0004, MemberAccess.ACC_PROTECTED),
        /** Accessibly by sub-types anywhere, plus anyone in assembly. */
        mdFamORAssem(0x0005),
        /** Accessibly by anyone who has visibility to this scope. */
        mdPublic(0x0006, MemberAccess.ACC_PUBLIC),
        /** Defined on type, else per instance. */
        mdStatic(0x0010, MemberAccess.ACC_STATIC),
        /** Method may not be overridden. */
        mdFinal(0x0020, MemberAccess.ACC_FINAL),
        /** Method is virtual. */
        mdVirtual(0x0040, MemberAccess.ACC_VIRTUAL),
        /** Method hides by name+sig, else just by name. */
        mdHideBySig(0x0080),
        /** Use this mask to retrieve vtable attributes. */
        mdVtableLayoutMask(0x0100), mdReuseSlot(0x0000),
        /**
         * Method always gets a new slot in the vtable.
         */
        mdNewSlot(0x0100),
        /** Overridability is the same as the visibility. */
        mdCheckAccessOnOverride(0x0200),
        /**
         * Method does not provide an implementation.
         */
        mdAbstract(0x0400, MemberAccess.ACC_ABSTRACT),
        /**
         * Method is special. Name describes how.
         */
        mdSpecialName(0x0800),
        /** Implementation is forwarded through pinvoke. */
        mdPinvokeImpl(0x2000, MemberAccess.ACC_NATIVE),
        /** Method is exported to unmanaged code. */
        mdUnmanagedExport(0x0008),
        /** Reserved flags for runtime use only. */
        mdReservedMask(0xD000),
        /** Runtime should check name encoding. */
        mdRTSpecialName(0x1000),
        /** Method has security associate with it. */
        mdHasSecurity(0x4000),
        /**
         * Method calls another method containing security code.
         */
        mdRequireSecObject(0x8000);

        private final int value;
        private final MemberAccess memberAccess;

        private CorMethodAttr(int value) {
            this.value = value;
            this.memberAccess = null;
        }

        private CorMethodAttr(int value, MemberAccess memberAccess) {
            this.value = value;
            this.memberAccess = memberAccess;
        }

        public final int getValue() {
            return value;
        }

        /**
         * Maps method flags to MemberAccess bits. Values below the access mask, 0 to 6, are
         * compared under the whole three-bit mask, so access is treated as one enumerated level.
         * For example, 0x0006 gives public only. Larger values must match their own bits exactly.
         */
        public static int convertToMemeberAccess(int flags) {
            int val = 0;
            for (CorMethodAttr attr : CorMethodAttr.values()) {
                int t = attr.getValue();
                // Without widening, public 0x0006 would also satisfy the 0x0004 family test and
                // wrongly add protected.
                if (t < mdMemberAccessMask.getValue()) {
                    t = mdMemberAccessMask.getValue();
                }
                // Entries without a MemberAccess, such as the masks, only take part in the test
                // and contribute nothing.
                if ((flags & t) == attr.getValue()) if (attr.memberAccess != null) val |= attr.memberAccess.getValue();
            }
            return val;
        }

    }

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        RVA = helper.getReader().readDWord();
        // Impl flags come before the method flags in the row; swapping these two reads would swap
        // their meaning.
        implFlags = helper.getReader().readWord();
        flags = helper.getReader().readWord();
        nameIndex = helper.readStringHeapIndex();
        signatureIndex = helper.readBlobHeapIndex();
        // The param link marks where this method's run of Param rows starts.
        paramList = helper.readTableLink(MetadataTable.Param);
    }

    public final int getFlags() {
        return flags;
    }

    public final int getImplFlags() {
        return implFlags;
    }

    public final long getNameIndex() {
        return nameIndex;
    }

    public final TableLink getParamList() {
        return paramList;
    }

    public final long getRVA() {
        return RVA;
    }

    public final long getSignatureIndex() {
        return signatureIndex;
    }

}
