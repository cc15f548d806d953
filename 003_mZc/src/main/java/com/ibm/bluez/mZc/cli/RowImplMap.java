package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * One ImplMap row describing a pinvoke mapping: two-byte flags, the forwarded member, an import
 * name index and a ModuleRef link.
 */
class RowImplMap extends Row {
    
    private int mappingFlags;
    private TableLink memberForwarded;
    private long importNameIndex;
    private TableLink importScope;

    
    /**
     * Flags to control how a pinvoke is implemented.
     */
    public enum CorPinvokeMap {
        /** PInvoke is to use the member name as specified. */
        pmNoMangle(0x0001),
        /** Range of bit values mapping to a WinAPI charset. */
        pmCharSetMask(0x0006),
        /** Use the default PInvoke semantics, which currently is WinAPI semantics, for the CharSet. */
        pmCharSetNotSpec(0x0000),
        /** ANSI (SBCS) semantics for the CharSet. (LPSTR in an API) */
        pmCharSetAnsi(0x0002),
        /** Unicode (WCHAR) semantics for the CharSet. (LPWSTR in an API) */
        pmCharSetUnicode(0x0004),
        /** The runtime will select the appropriate charset. */
        pmCharSetAuto(0x0006),
        /** Best Fit Mapping will be set per Assembly or per PInvoke. */
        pmBestFitUseAssem(0x0000), 
        /** BestFitMapping attribute will be on by default for pinvoke call on. */
        pmBestFitEnabled(0x0010),
        /** BestFitMapping attribute will be off by default for pinvoke call on. */
        pmBestFitDisabled(0x0020),
        /** mask for BestFitMapping attribute. */
        pmBestFitMask(0x0030),
        /** ThrowOnUnmappableChar will be set per Assembly or per PInvoke. */
        pmThrowOnUnmappableCharUseAssem(0x0000),
        /** ThrowOnUnmappableChar attribute on. */
        pmThrowOnUnmappableCharEnabled(0x1000),
        /** ThrowOnUnmappableChar attribute off. */
        pmThrowOnUnmappableCharDisabled(0x2000), 
        /** Mask for ThrowOnUnmappableChar attribute */
        pmThrowOnUnmappableCharMask(0x3000), 
        /** information about target function. Not relevant for fields. */
        pmSupportsLastError(0x0040), 
        /** Mask for call conv. */
        pmCallConvMask(0x0700),
        /** Pinvoke will look for win32 calling convention. */
        pmCallConvWinapi(0x0100), 
        /** Pinvoke will use native c calling convention. */
        pmCallConvCdecl(0x0200), 
        /** Pinvoke will use native stdcall calling convention. */
        pmCallConvStdcall(0x0300), 
        /** Pinvoke will use native Thiscall calling convention. */
        pmCallConvThiscall(0x0400), 
        /** Pinvoke will use native fastcall calling convention. */
        pmCallConvFastcall(0x0500),
        /** maximum mappingflags. */
        pmMaxValue(0xFFFF); 

        private final int value;

        private CorPinvokeMap(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    

    @Override
    void readRow(CLIReadHelper helper) throws IOException {
        // The mapping flags are a two-byte word, so pmMaxValue 0xFFFF covers every value that can
        // be read here.
        mappingFlags = helper.getReader().readWord();
        // The forwarded member is a coded index from the MemberForwarded group, and its width
        // depends on that group's table sizes.
        memberForwarded = helper.readTableLink(MetadataTableGroup.MemberForwarded);
        importNameIndex = helper.readStringHeapIndex();
        // Import scope is always a plain ModuleRef link, not a coded index.
        importScope = helper.readTableLink(MetadataTable.ModuleRef);
    }


    public final long getImportNameIndex() {
        return importNameIndex;
    }


    public final TableLink getImportScope() {
        return importScope;
    }


    public final int getMappingFlags() {
        return mappingFlags;
    }


    public final TableLink getMemberForwarded() {
        return memberForwarded;
    }
    
    
}
