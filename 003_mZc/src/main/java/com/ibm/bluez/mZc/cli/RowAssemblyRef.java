package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 * Row in the AssemblyRef table: Records: 0+ (each entry is a reference to another assembly).
 *
 */
class RowAssemblyRef extends Row {
	/** Major version number. */
	private int majorVersion;
	/** Minor version number. */
	private int minorVersion;
	/** Build number. */
	private int buildNumber;
	/** Revision number. */
	private int revisionNumber;
	/** Flags, as for Assembly/Flags column. */
	private long flags;
	/** Index into the #Blob heap. */
	private long publicKeyOrTokenIndex;
	/** Index into String heap for assembly's simple name. */
	private long nameIndex;
	/** Index into String heap for assembly's locale. */
	private long cultureIndex;
	/** Index into #Blob heap, representing a hash of the referenced assembly. */
	private long hashValueIndex;

	/**
   * Read row data.
   * @param helper source data to parse.
	 * @throws IOException if an I/O error occurs.
   */
	@Override
	void readRow(CLIReadHelper helper) throws IOException {
		// Column order must match the row layout; Assembly has a hash id before the version, but
		// this row does not.
		majorVersion = helper.getReader().readWord();
		minorVersion = helper.getReader().readWord();
		buildNumber = helper.getReader().readWord();
		revisionNumber = helper.getReader().readWord();
		flags = helper.getReader().readDWord();
		// This value is either a public key or its token.
		publicKeyOrTokenIndex = helper.readBlobHeapIndex();
		nameIndex = helper.readStringHeapIndex();
		cultureIndex = helper.readStringHeapIndex();
		// The hash index comes last, after the culture index.
		hashValueIndex = helper.readBlobHeapIndex();
	}

	/**
	 * Get build number.
	 * @return build number.
	 */
	public final int getBuildNumber() {
		return buildNumber;
	}

	/**
	 * Get index into String heap for assembly's locale.
	 * @return assembly's locale index.
	 */
	public final long getCultureIndex() {
		return cultureIndex;
	}

	/**
	 * Get flags, as for Assembly/Flags column.
	 * @return flags.
	 */
	public final long getFlags() {
		return flags;
	}

	/**
	 * Index into #Blob heap, representing a hash of the referenced assembly.
	 * @return hash value index.
	 */
	public final long getHashValueIndex() {
		return hashValueIndex;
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
	 * Get index into String heap for assembly's simple name.
	 * @return assembly's simple name index.
	 */
	public final long getNameIndex() {
		return nameIndex;
	}

	/**
	 * Index into the #Blob heap, with the assembly's public key or token.
	 * @return public key or token index.
	 */
	public final long getPublicKeyOrTokenIndex() {
		return publicKeyOrTokenIndex;
	}

	/**
	 * Get revision number.
	 * @return revision number.
	 */
	public final int getRevisionNumber() {
		return revisionNumber;
	}

}
