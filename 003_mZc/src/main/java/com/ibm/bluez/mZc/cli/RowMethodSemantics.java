/*
 * Reads one method-semantics row: a 16-bit semantics word, a MethodDef link and an association
 * link decoded through the HasSemantics group. The predicates and the string formatter then test
 * that stored word against the CorMethodSemanticsAttr bits.
 */
package com.ibm.bluez.mZc.cli;

import java.io.IOException;

class RowMethodSemantics extends Row {

    private int semantics;
    private TableLink method;
    private TableLink association;

    /**
     * Method semantics flags.
     */
    public enum CorMethodSemanticsAttr {
        msSetter(0x0001),
        msGetter(0x0002), 
        msOther(0x0004),
        msAddOn(0x0008),
        msRemoveOn(0x0010),
        msFire(0x0020);
        
        private final int value;
        
        private CorMethodSemanticsAttr(int value) {
            this.value = value;
        }
        
        public int getValue() {
            return value;
        }
    }

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        semantics = helper.getReader().readWord();
        method = helper.readTableLink(MetadataTable.MethodDef);
        association = helper.readTableLink(MetadataTableGroup.HasSemantics);
    }

    public final TableLink getAssociation() {
        return association;
    }

    public final TableLink getMethod() {
        return method;
    }

    public final int getSemantics() {
        return semantics;
    }

    /**
     * Tests a single bit, so a word such as 0x0003 makes both isSetter and isGetter true.
     */
    public boolean isSetter() {
        return (semantics & CorMethodSemanticsAttr.msSetter.getValue()) != 0;
    }
    public boolean isGetter() {
        return (semantics & CorMethodSemanticsAttr.msGetter.getValue()) != 0;
    }
    
    /**
     * Appends each set flag's name and a semicolon in declaration order; 0x0009 yields
     * "msSetter;msAddOn;" and a zero word an empty string.
     */
    public String semanticsAsString() {
        StringBuilder sb = new StringBuilder();
        for (CorMethodSemanticsAttr attr : CorMethodSemanticsAttr.values()) {
            if ((semantics & attr.getValue()) != 0 ) sb.append(attr.name()).append(";");
        }
        return sb.toString();
    }
    
    

}
