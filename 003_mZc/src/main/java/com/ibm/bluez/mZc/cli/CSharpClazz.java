/*
 * Subclass of Clazz that adds nothing beyond calling its no-argument constructor.
 */
package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.Clazz;

class CSharpClazz extends Clazz {

    public CSharpClazz() {
        super();
    }
}
