// Stand-in for the outside card library's com.ibm.jc.apps.tric.TricException (stubs/, not the
// real library): an error of the CAP converter, with source file, line and, where known, which
// declaration is at fault (MoreInfo). A summary exception lists the single errors in
// getRelated(); a single error lists itself.
package com.ibm.jc.apps.tric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TricException extends Exception {
	private static final long serialVersionUID = 1L;

	/** Which declaration an error is about. */
	public static class MoreInfo {
		/** 1 variable, 2 method signature (index: parameter, -1 the return type), 3 synchronized method, 4 strictfp method. */
		public int kind;
		/** Variable or method name. */
		public String name;
		/** Method descriptor, e.g. "(JI)V" (kinds 2-4). */
		public String type;
		public int index;

		public MoreInfo(int kind, String name, String type, int index) {
			this.kind = kind;
			this.name = name;
			this.type = type;
			this.index = index;
		}
	}

	private final String sourceFileName;
	private final int lineNo;
	private final String errorMsg;
	private final MoreInfo moreInfo;
	private final List<TricException> related = new ArrayList<TricException>();

	public TricException(String errorMsg) {
		this(null, 0, errorMsg, null);
	}

	public TricException(String sourceFileName, int lineNo, String errorMsg, MoreInfo moreInfo) {
		super((sourceFileName != null ? sourceFileName + (lineNo > 0 ? ":" + lineNo : "") + ": " : "") + errorMsg);
		this.sourceFileName = sourceFileName;
		this.lineNo = lineNo;
		this.errorMsg = errorMsg;
		this.moreInfo = moreInfo;
	}

	/** A summary of several errors. */
	public TricException(String errorMsg, List<TricException> errors) {
		this(errorMsg);
		related.addAll(errors);
	}

	public List getRelated() {
		return related.isEmpty() ? Collections.singletonList(this) : Collections.unmodifiableList(related);
	}

	/** Source file name as the class file gives it (e.g. "Foo.java"), or null. */
	public String getSourceFileName() {
		return sourceFileName;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	/** Source line, 0 when unknown. */
	public int getLineNo() {
		return lineNo;
	}

	public MoreInfo getMoreInfo() {
		return moreInfo;
	}
}
