/*
 * Constant pool entry of tag 4, which is a class reference followed by a token.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class CPSuperMethodref extends CPClassTokenRef {
    public static final int TAG = 4;

    public CPSuperMethodref(DataInputStream in) throws IOException {
	super(TAG, in);
    }
}
