package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.internal.core.JCOPElement;
import com.ibm.bluez.jcop.eclipse.internal.util.AssociativeHashCollection;
import com.ibm.bluez.jcop.eclipse.internal.util.Pointer;

/**
 * Keeps track of which JCOP elements an AID is assigned to, and as what type.
 */
public class AIDManager {
    /**
     * Role in which an AID is assigned to an element; one AID may hold several roles on several
     * elements.
     */
    public static final int TYPE_UNSPECIFIED = 0;
    public static final int TYPE_PACKAGE = 1;
    public static final int TYPE_APPLET = 2;
    public static final int TYPE_INSTANCE = 3;

    /**
     * One (element, role) pair; equal pairs collapse, so inserting the same assignment twice is
     * not recorded twice.
     */
    private static class Assignment {
        private JCOPElement el;
        private int type;
        public Assignment(JCOPElement el, int type) {
            this.el = el;
            this.type = type;
        }
        public boolean equals (Object obj) {
            if (obj instanceof Assignment)
                if (((Assignment) obj).el.equals(el) && ((Assignment) obj).type == type)
                    return true;
                else
                    return false;
            else 
                return false;
        }
        /**
         * The element hash shifted left by 8 bits, OR-ed with the small type code; collisions only
         * cost performance.
         */
        public int hashCode () {
            return el.hashCode() << 8 | type;
        }
    }

      
    private AssociativeHashCollection aidMap = new AssociativeHashCollection();

    /**
     * Removes only the assignment with the same element and type.
     */
    public void removeAid (IAID aid, JCOPElement el, int type) {
        aidMap.disassociate(aid, new Assignment(el,type));
        }

    public void insertAid(IAID aid, JCOPElement el, int type) {
        aidMap.associate(aid, new Assignment(el,type));
    }

    /**
     *  Given an aid, returns the JCOP elements to which it
     * is associated and the types.
     * @param aid
     * @param pointer a Pointer into which the types are placed; may be null.
     * @return the elements
     */
    public JCOPElement[] getAssignments(IAID aid, Pointer pointer) {
        // The false flag is passed through to AssociativeHashCollection. Types are returned in the
        // same order as elements, so els[i] has types[i].
        Object[] os = aidMap.getAssociates(aid, false);
        JCOPElement[] els = new JCOPElement[os.length];
        int[] types = new int[os.length];
        for (int i = 0; i < os.length; i++) {
            els[i] = ((Assignment) os[i]).el;
            types[i] = ((Assignment) os[i]).type;
        }
        if (pointer != null)
            pointer.bend(types);
        return els;
    }
}
