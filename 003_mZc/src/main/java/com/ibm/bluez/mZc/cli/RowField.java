package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.MemberAccess;

import java.io.IOException;

/**
 * One row of the Field metadata table: flags, a string heap name index and a blob heap signature
 * index.
 */
class RowField extends Row {

    private int flags;
    private long nameIndex;
    private long signatureIndex;

    /**
     * Field flags
     */
    public enum CorFieldAttr {
        /** member access mask - Use this mask to retrieve accessibility information. */
        fdFieldAccessMask(0x0007),
        /** Member not referenceable. */
        fdPrivateScope(0x0000), 
        /** Accessible only by the parent type. */
        fdPrivate(0x0001, MemberAccess.ACC_PRIVATE),
        /** Accessible by sub-types only in this Assembly. */
        fdFamANDAssem(0x0002), 
        /** Accessibly by anyone in the Assembly. */
        fdAssembly(0x0003),
        /** Accessible only by type and sub-types. */
        fdFamily(0x0004, MemberAccess.ACC_PROTECTED),
        /** Accessibly by sub-types anywhere, plus anyone in assembly. */
        fdFamORAssem(0x0005), 
        /** Accessibly by anyone who has visibility to this scope. */
        fdPublic(0x0006, MemberAccess.ACC_PUBLIC),
        /** Defined on type, else per instance. */
        fdStatic(0x0010,MemberAccess.ACC_STATIC), 
        /** Field may only be initialized, not written to after init. */
        fdInitOnly(0x0020, MemberAccess.ACC_FINAL), 
        /** Value is compile time constant. */
        fdLiteral(0x0040, MemberAccess.ACC_FINAL), 
        /** Reserved (to indicate this field should not be serialized when type is remoted). */
        fdNotSerialized(0x0080),
        /** Field is special. Name describes how. */
        fdSpecialName(0x0200),
        /** Implementation is forwarded through pinvoke. */
        fdPinvokeImpl(0x2000),
        /** Reserved flags for runtime use only. */
        fdReservedMask(0x9500),
        /** Runtime(metadata internal APIs) should check name encoding. */
        fdRTSpecialName(0x0400),
        /** Field has marshalling information. */
        fdHasFieldMarshal(0x1000),
        /** Field has default. */
        fdHasDefault(0x8000),
        /** Field has RVA. */
        fdHasFieldRVA(0x0100);

        private final int value;
        private final MemberAccess memberAccess;

        private CorFieldAttr(int value) {
            this.value = value;
            this.memberAccess = null;
        }

        private CorFieldAttr(int value, MemberAccess memberAccess) {
            this.value = value;
            this.memberAccess = memberAccess;
        }

        public int getValue() {
            return value;
        }
        /**
         * Maps field flags to MemberAccess bits. Entries below the access mask value are compared
         * under the whole three-bit mask, so 0x0006 yields only public and not private, since
         * 0x0006 & 0x0007 is 6, not 1. Other entries must match their own bits exactly.
         */
        public static int convertToMemeberAccess(int flags) {
            int val = 0;
            for (CorFieldAttr attr : CorFieldAttr.values()) {
                int t = attr.getValue();
                // Values 0 to 6 are enumerated access levels, not independent bits, so they are
                // widened to the mask before comparing.
                if (t < fdFieldAccessMask.getValue()) {
                    t = fdFieldAccessMask.getValue();
                }
                // Both static-style and literal entries map to the same final bit; OR-ing keeps
                // the result a plain union.
                if ((flags & t) == attr.getValue()) if (attr.memberAccess != null) val |= attr.memberAccess.getValue();
            }
            return val;
        }

    };



    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        // Column order follows the table layout; reading out of order misaligns every later column
        // of the row.
        flags = helper.getReader().readWord();
        nameIndex = helper.readStringHeapIndex();
        signatureIndex = helper.readBlobHeapIndex();
    }



    public int getFlags() {
        return flags;
    }



    public long getNameIndex() {
        return nameIndex;
    }



    public long getSignatureIndex() {
        return signatureIndex;
    }


}
