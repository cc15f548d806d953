/*
 * Constant pool entry of tag 5, which uses the internal or external static reference layout.
 */
package com.ibm.bluez.jcop.eclipse.internal.cap;

import java.io.DataInputStream;
import java.io.IOException;

public class CPStaticFieldref extends CPStaticRef {
    public static final int TAG = 5;

    public CPStaticFieldref(DataInputStream in) throws IOException {
	super(TAG, in);
    }
}
