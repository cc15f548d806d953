/*
 * ConverterException raised while tracking operand stacks, carrying the index of the instruction
 * where tracking failed.
 */
package com.ibm.bluez.mZc;

class StackTrackingException extends ConverterException {
    /**
     * Position in the method's instruction list, as StackTracker uses it.
     */
    private final int instructionIndex;

    public StackTrackingException(String message, int instructionIndex) {
        super(message);
        this.instructionIndex = instructionIndex;
    }

    public StackTrackingException(String message, Throwable cause, int instructionIndex) {
        super(message, cause);
        this.instructionIndex = instructionIndex;
    }

    public int getInstructionIndex() {
        return instructionIndex;
    }
}
