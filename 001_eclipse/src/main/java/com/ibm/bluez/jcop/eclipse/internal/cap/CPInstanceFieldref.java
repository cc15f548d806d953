/*
 * Constant pool entry of tag 2, which is a class reference followed by a token.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class CPInstanceFieldref extends CPClassTokenRef {
    public static final int TAG = 2;

    public CPInstanceFieldref(DataInputStream in) throws IOException {
	super(TAG, in);
    }
}
