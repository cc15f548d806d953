/*
 * Mutable record of a selection: package, file, line and Java method. selectionDiff reports the
 * coarsest level at which two selections differ, checking package, then file, then line; the
 * method is never compared.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.jcasm;

import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import org.eclipse.jdt.core.IMethod;

public class Selection {
	
	/**
	 * Values grow with the scope of the difference, from none up to package.
	 */
	public static final int DIFF_NONE = 0;
	public static final int DIFF_LINE = 1;
	public static final int DIFF_FILE = 2;
	public static final int DIFF_PACKAGE = 3;

	public IJCOPPackage pkg;
	public String file;
	public int line;
	public IMethod method;

	/**
	 * Returns this so the call can be chained or its result passed straight on.
	 */
	public Selection set(IJCOPPackage pkg, String file, int line, IMethod method) {
		this.pkg = pkg;
		this.file = file;
		this.line = line;
		this.method = method;
		return this;
	}
	
	public void set(Selection other) {
		pkg = other.pkg;
		file = other.file;
		line = other.line;
		method = other.method;
	}
	
	public int selectionDiff(Selection other) {
		// Helpers.equals compares the package and file fields of the two selections, so a change
		// of package is reported before a change of file or line.
		if (!Helpers.equals(pkg, other.pkg)) {
			return DIFF_PACKAGE;
		}
		else if (!Helpers.equals(file, other.file)) {
			return DIFF_FILE;
		}
		else if (line != other.line) {
			return DIFF_LINE;
		}
		return DIFF_NONE;
	}

}
