package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Row in the Assembly table.
 * Records: 1 (defines an assembly).
 *
 */
class RowAssembly extends Row {
	/** Defines the set of bit flags that can be attributed to an assembly. */
	public enum CorAssemblyFlags {
		/**
		 * afPA_Mask and afPA_FullMask are masks over the other values, and afPA_Shift is a shift
		 * count, not a flag.
		 */
		afPublicKey(0x0001), afPA_None(0x0000), afPA_MSIL(0x0010), afPA_x86(0x0020), afPA_IA64(
				0x0030), afPA_AMD64(0x0040), afPA_Specified(0x0080), afPA_Mask(
				0x0070), afPA_FullMask(0x00F0), afPA_Shift(0x0004), afEnableJITcompileTracking(
				0x8000), afDisableJITcompileOptimizer(0x4000), afRetargetable(
				0x0100);
		
		private final int value;
		CorAssemblyFlags(final int value) {
			this.value=value;
		}
		
		/**
		 * Get flag value.
		 * @return flag value
		 */
		public int getValue() {
			return value;
		}
	}

	/** Specifier for hash algorithm. */
	private long hashAlgId;
	/** Major version number. */
	private int majorVersion;
	/** Minor version number. */
	private int minorVersion;
	/** Build number. */
	private int buildNumber;
	/** Revision number. */
	private int revisionNumber;
	/** Flags. */
	private long flags;
	/** Index into #Blob heap, with the assembly's public key. */
	private long publicKeyIndex;
	/** Index into String heap, with the assembly's simple name. */
	private long nameIndex;
	/** Index into String heap, with the assembly's locale. */
	private long cultureIndex;

  /**
   * {@inheritDoc}
   * 
   * @see Row#readRow(CLIReadHelper)
   */
	@Override
	void readRow(CLIReadHelper helper) throws IOException {
		// Fields are read in column order; changing the order shifts every later column.
		hashAlgId = helper.getReader().readDWord();
		majorVersion = helper.getReader().readWord();
		minorVersion = helper.getReader().readWord();
		buildNumber = helper.getReader().readWord();
		revisionNumber = helper.getReader().readWord();
		flags = helper.getReader().readDWord();
		// Heap index widths depend on the heap sizes and are chosen by the helper.
		publicKeyIndex = helper.readBlobHeapIndex();
		// Name and culture are both string heap indexes read the same way.
		nameIndex = helper.readStringHeapIndex();
		cultureIndex = helper.readStringHeapIndex();
	}

	/**
	 * Get build number.
	 * @return build number.
	 */
	public final int getBuildNumber() {
		return buildNumber;
	}

	/**
	 * Index into String heap, with the assembly's locale.
	 * @return culture index.
	 */
	public final long getCultureIndex() {
		return cultureIndex;
	}

	/**
	 * Get flags.
	 * @return flags.
	 */
	public final long getFlags() {
		return flags;
	}

	/**
	 * Get hash algorithm id.
	 * @return hash algorithm id.
	 */
	public final long getHashAlgId() {
		return hashAlgId;
	}

	/**
	 * Get major version.
	 * @return major version.
	 */
	public final int getMajorVersion() {
		return majorVersion;
	}

	/**
	 * Get minor version.
	 * @return minor version.
	 */
	public final int getMinorVersion() {
		return minorVersion;
	}

	/**
	 * Get index into String heap, with the assembly's simple name.
	 * @return assembly's simple name index.
	 */
	public final long getNameIndex() {
		return nameIndex;
	}

	/**
	 * Get public key index.
	 * @return public key index.
	 */
	public final long getPublicKeyIndex() {
		return publicKeyIndex;
	}

	/**
	 * Get revision number.
	 * @return revision number.
	 */
	public final int getRevisionNumber() {
		return revisionNumber;
	}

}
