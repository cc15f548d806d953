/*
 * Constant pool entry of tag 3, which is a class reference followed by a token.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class CPVirtualMethodref extends CPClassTokenRef {
    public static final int TAG = 3;

    public CPVirtualMethodref(DataInputStream in) throws IOException {
	super(TAG, in);
    }
}
