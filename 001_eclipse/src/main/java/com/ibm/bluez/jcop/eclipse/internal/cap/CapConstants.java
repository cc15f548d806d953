/*
 * Bit flags for CAP file data. The first three and the access flags reuse the same values, so the
 * field being tested determines which meaning applies.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

public interface CapConstants {
    public static final int ACC_INT = 0x01;
    public static final int ACC_EXPORT = 0x02;
    public static final int ACC_APPLET = 0x04;

    // access flags
    public static final int ACC_PUBLIC = 0x0001;
    public static final int ACC_PRIVATE = 0x0002;
    public static final int ACC_PROTECTED = 0x0004;
    public static final int ACC_STATIC = 0x0008;
    public static final int ACC_FINAL = 0x0010;
}
