package com.ibm.bluez.mZc.cli;

import java.io.IOException;

/**
 *  the security actions that needs to be performed on the specified Module,
 *  TypeDef, Method, or Assembly.
 *
 */
class RowDeclSecurity extends Row {
	/** Specifies which type of security activity is represented by this row. */
	private int action;
	/** Parent token. */
	private TableLink parent;
	/** Permission set specification. */
	private long permissionSetIndex;
	
  /**
   * {@inheritDoc}
   * 
   * @see Row#readRow(CLIReadHelper)
   */
	@Override
	void readRow(CLIReadHelper helper) throws IOException {
		// The action is a 2-byte value read before the parent link.
		action = helper.getReader().readWord();
		parent = helper.readTableLink(MetadataTableGroup.HasDeclSecurity);
		permissionSetIndex = helper.readBlobHeapIndex();
	}

	/**
	 * Security activity is represented by this row.
	 * @return type of security activity.
	 */
	public final int getAction() {
		return action;
	}

	/**
	 * Parent token.
	 * @return parent token.
	 */
	public final TableLink getParent() {
		return parent;
	}

	/**
	 * Permission set specification.
	 * @return permission set specification.
	 */
	public final long getPermissionSetIndex() {
		return permissionSetIndex;
	}
	
}
