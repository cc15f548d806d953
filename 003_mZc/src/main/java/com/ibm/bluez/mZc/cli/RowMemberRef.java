/*
 * Reads one member-reference row: a parent link decoded through the MemberRefParent group, then
 * string and blob heap indexes for the name and signature. Two rows are equal when all three
 * fields match, and hashCode mixes the same three fields, so equal rows hash alike.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowMemberRef extends Row {

    private TableLink classIndex;
    private long nameIndex;
    private long signatureIndex;

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        classIndex = helper.readTableLink(MetadataTableGroup.MemberRefParent);
        nameIndex = helper.readStringHeapIndex();
        signatureIndex = helper.readBlobHeapIndex();
    }

    public final TableLink getClassIndex() {
        return classIndex;
    }

    public final long getNameIndex() {
        return nameIndex;
    }

    public final long getSignatureIndex() {
        return signatureIndex;
    }

    /**
     * Uses the multiply-by-31 scheme; each long index is folded to an int by XOR-ing its high and
     * low 32 bits, so an index of 5 contributes 5.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + classIndex.hashCode();
        result = prime * result + (int) (nameIndex ^ (nameIndex >>> 32));
        result = prime * result + (int) (signatureIndex ^ (signatureIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        RowMemberRef other = (RowMemberRef) obj;
        // A null classIndex matches only another null; otherwise TableLink.equals decides before
        // the indexes are compared.
        if (classIndex == null) {
            if (other.classIndex != null) return false;
        } else if (!classIndex.equals(other.classIndex)) return false;
        if (nameIndex != other.nameIndex) return false;
        if (signatureIndex != other.signatureIndex) return false;
        return true;
    }
}
