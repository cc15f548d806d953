/*
 * Holds converter error messages and builds new exceptions that add location text.
 * appendPositionInfo wraps this exception in one whose message ends with a position. The
 * attachSourceInfo variants produce a SourceAttachedConverterException that prefixes "error: " and
 * keeps the original cause. The bytecode-offset variant uses a debug sequence point when one is
 * given.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.cli.DebugInfo;

public class ConverterException  extends RuntimeException {

	public ConverterException(String message) {
		super(message);
	}

	public ConverterException(String message, Throwable cause) {
		super(message, cause);
	}
	
	protected static String appendPostionInfo(String message, String posInfo) {
		// A message ending in a period gets " At ", so the position starts a new sentence.
		// Otherwise ", at " continues it, e.g. "bad type" plus "x" gives "bad type, at x".
		return message + (message.endsWith(".")? " At " : ", at ") + posInfo;
	}
	
	public ConverterException appendPositionInfo(String posInfo) {
		return new ConverterException(appendPostionInfo(getMessage(), posInfo), this);
	}
	
	protected SourceAttachedConverterException attachSourceInfo(String sourcePos) {
		return new SourceAttachedConverterException("error: " + getMessage(), getCause(), sourcePos);
	}
	
	public ConverterException attachSourceInfo(String lineInfo, Attribute attr) {
		String attrName = attr.toString() + "-";
		// Keeps only the text before the first dash, with colons turned into commas. The appended
		// dash means indexOf always finds one, so a name without a dash is kept whole.
		attrName  = attrName.substring(0,attrName .indexOf("-")).replace(':', ',');
		return attachSourceInfo(lineInfo + "(" + attrName + ")");
	}

	public ConverterException attachSourceInfo(int bcOffset, DebugInfo.Method dm) {
		if (dm != null) {
			DebugInfo.SequencePoint sp = dm.getNearestPoint(bcOffset);
			return attachSourceInfo(formatSourceInfo(dm.getFileName(), sp));
		}
		else {
			// Without debug info the offset becomes four hex digits, e.g. 26 gives "at offset
			// 0x001a".
			return appendPositionInfo(String.format("at offset 0x%04x", bcOffset));
		}
	}

	private static String formatSourceInfo(String fName, DebugInfo.SequencePoint sp) {
		// mapSourceFile also sets FileLineMap's current file, which mapLineNumber below reads, so
		// these calls must stay in this order.
		StringBuilder sb = new StringBuilder(FileLineMap.fileLineMap.mapSourceFile(fName,
				sp != null ? String.valueOf(sp.getStartRow()) : ""));
		if (sp != null)
			sb.append('(').append(FileLineMap.fileLineMap.mapLineNumber(
					String.valueOf(sp.getStartRow())).trim()).append(')');
		return sb.toString();
	}
}
