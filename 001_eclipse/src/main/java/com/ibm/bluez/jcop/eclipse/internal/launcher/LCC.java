/*
 * Defines the names under which launch settings are stored, plus typed readers with fallback. Root
 * attribute names share one prefix. The key and child-node names indented beneath each root are
 * looked up inside that root through ConfigurationNode. The get overloads read an attribute
 * straight from an ILaunchConfiguration and give back the caller's default when the read fails.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;

public abstract class LCC {
	/**
	 * Prefix shared by the four root names; for example ROOT_UPLOAD is this prefix followed by
	 * "upload".
	 */
	private static final String LCC_PRE = "com.ibm.bluez.jcop.eclipse.lcc.";
	
	/**
	 * Keys under this root describe the card target: a simulation or a reader, the card type, and
	 * for the custom card type its card manager settings.
	 */
	public static final String ROOT_TARGET = LCC_PRE + "target";
		public static final String KEY_SIMUL = "simul";
		public static final String KEY_READER = "reader";
		
		public static final String KEY_CARDTYPE = "cardtype";
		public static final String KEY_CMAID = "cmaid";
		public static final String KEY_SDAID = "sdaid";
		public static final String KEY_CMPLUGIN = "cmplugin";
		public static final String KEY_SCP = "scp";
		public static final String KEY_SECLEVEL = "seclevel";
		public static final String KEY_IUSET = "iuset";
		public static final String KEY_MAXBLOCKSIZE = "maxblocksize";
		
		/**
		 * A child node name rather than a value key; LauncherUtil collects all of its values as
		 * the card manager key list.
		 */
		public static final String NODE_CMKEYS = "cmkeys";
	
		public static final String NODE_SIMULCONFIG = "simulconfig";
	
	public static final String ROOT_SHELL_INIT = LCC_PRE + "shell";
		public static final String KEY_DUMPFILE = "dumpfile";
		public static final String KEY_AUTOUPLOAD = "autoupload";
		
		public static final String NODE_CMDSBEFORE = "cmdsbefore";
		public static final String NODE_CMDSAFTER = "cmdsafter";
	
	/**
	 * Each child of this root is one upload entry; its package spec is what
	 * JavaCardSourcePathComputer reads.
	 */
	public static final String ROOT_UPLOAD = LCC_PRE + "upload";
		public static final String KEY_PKG_SPEC = "pkgspec";
		public static final String KEY_APP_SPEC = "appspec";
		public static final String KEY_APP_INSTAID = "instaid";
		public static final String KEY_APP_INSTDATA = "instdata";
		public static final String KEY_APP_PRIVS = "privs";

	/**
	 * Has its own suffix, so these settings are stored apart from ROOT_SHELL_INIT.
	 */
	public static final String ROOT_SHELL_SETTINGS = LCC_PRE + "shell2";
		public static final String KEY_CLEAR_BUFFER = "clearbuf";
		
		public static final String NODE_SCRIPTPATH = "scriptpath";

	/**
	 * Returns def both when the attribute is absent, through getAttribute's default, and when the
	 * read throws CoreException; the exception is only logged, so callers cannot tell a failed
	 * read from a missing value.
	 */
	public static boolean get(ILaunchConfiguration config, String key, boolean def) {
		try {
			return config.getAttribute(key, def);
		}
		catch (CoreException e) {
			JCPlugin.log(e);
			return def;
		}
	}
	
	public static String get(ILaunchConfiguration config, String key, String def) {
		try {
			return config.getAttribute(key, def);
		}
		catch (CoreException e) {
			JCPlugin.log(e);
			return def;
		}
	}
	
	/**
	 * Like the other overloads, but on failure the very default object is handed back, so a caller
	 * that changes the returned list changes its own default.
	 */
	public static List get(ILaunchConfiguration config, String key, List def) {
		try {
			return config.getAttribute(key, def);
		}
		catch (CoreException e) {
			JCPlugin.log(e);
			return def;
		}
	}
	
	public static Map get(ILaunchConfiguration config, String key, Map def) {
		try {
			return config.getAttribute(key, def);
		}
		catch (CoreException e) {
			JCPlugin.log(e);
			return def;
		}
	}
}
