/*
 * Carries a changed JCOP element to model listeners. The constructor accepts only IJCOPElement
 * sources, which is why getElement can cast the source back.
 */
package com.ibm.bluez.jcop.eclipse.core;

import java.util.EventObject;

public class JCOPElementChangedEvent extends EventObject {
    public JCOPElementChangedEvent(IJCOPElement source) {
        super(source);
    }

    public IJCOPElement getElement() {
        return (IJCOPElement) getSource();
    }
}
