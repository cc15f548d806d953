/*
 * Shared string keys and a format number that name memento child types, child identifiers and data
 * entries when JCOP elements save and restore state.
 */
package com.ibm.bluez.jcop.eclipse.internal.core;

public interface IMementoConstants {

	 /*
	  * Memento Types
	  */
	public static final String DOT_JCOP_FILE = ".jcop";

	/**
	 * A TYPE_ constant is passed to commitKids as the child type, for example TYPE_APPLET from a
	 * compilation unit.
	 */
	public static final String TYPE_PROJECT = "jcop.project";
	public static final String TYPE_CARD_CONFIG = "cardconfig";
	public static final String TYPE_CARD_CONFIG_API = "cardconfig.api";
	public static final String TYPE_PACKAGE = "package";
	public static final String TYPE_CUNIT   = "cunit";
	public static final String TYPE_APPLET = "applet";
	public static final String TYPE_AID = "aid";
	public static final String TYPE_VERSION = "version";
	public static final String TYPE_DATA = "data";

	/*
	 * Memento Identifiers
	 */
	public static final String ID_PACKAGE = "package";
	/**
	 * JCOPApplet pairs ID_APPLET with TYPE_AID when it writes and reads its AID child.
	 */
	public static final String ID_APPLET = "applet";

	/*
	 * Data Identifiers
	 */
	public static final String INT_VERSION = "version";
	public static final String STR_TYPE = "type";
	public static final String INT_OPT_DEBUGCOMP = "debug_comp";
	public static final String BOL_EXPORTMAP = "exportmap";


	public static final int VAL_VERSION = 2;
	
}
