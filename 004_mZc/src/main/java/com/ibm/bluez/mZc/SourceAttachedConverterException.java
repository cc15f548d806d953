/*
 * ConverterException whose message begins with "sourceInfo: " and which keeps that source, so the
 * exception can be re-attached to another source or extended with position text.
 */
package com.ibm.bluez.mZc;

class SourceAttachedConverterException extends ConverterException {
    private final String sourceInfo;

    public SourceAttachedConverterException(String message, Throwable cause, String sourceInfo) {
        this(sourceInfo + ": " + message, sourceInfo, cause);
    }

    private SourceAttachedConverterException(String message, String sourceInfo, Throwable cause) {
        super(message, cause);
        this.sourceInfo = sourceInfo;
    }

    /**
     * For a different source, the new message is the first line of the old text after its first
     * ':', followed by the whole old message, and the public constructor then prefixes the new
     * source. Example: "A: bad op\r\nmore" re-attached to source B becomes "B:  bad op\r\nA: bad
     * op\r\nmore". The appended "\r\n" means both indexOf calls find a character, so the min is a
     * valid index.
     */
    protected SourceAttachedConverterException attachSourceInfo(String sourceInfo) {
        if (this.sourceInfo.equals(sourceInfo)) {
            return this;
        }
        String message = getMessage();
        message = message.substring(message.indexOf(':') + 1) + "\r\n";
        final int rIndex = message.indexOf('\r');
        final int nIndex = message.indexOf('\n');
        int index = Math.min(rIndex, nIndex);
        String firstLine = message.substring(0, index);
        message = firstLine + "\r\n" + getMessage();
        return new SourceAttachedConverterException(message, getCause(), sourceInfo);
    }

    /**
     * Uses the private constructor, so no second source prefix is added; this exception becomes
     * the cause and sourceInfo carries over.
     */
    public ConverterException appendPositionInfo(String pos) {
        return new SourceAttachedConverterException(appendPostionInfo(getMessage(), pos), sourceInfo, this);
    }
}
