/*
 * Constant pool entry of tag 6, which uses the same static reference layout.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class CPStaticMethodref extends CPStaticRef {
    public static final int TAG = 6;

    public CPStaticMethodref(DataInputStream in) throws IOException {
	super(TAG, in);
    }
}
