/*
 * An exception handler entry: the start and end labels of the protected range, the handler label,
 * and the caught class type, which may be null. toString prints ".catch" with the start and end
 * ids, and adds the class name only for a non-null type other than MOTE_RUNTIME_EXCEPTION.
 * Equality compares all four parts, and hashCode uses only the handler, so equal blocks share a
 * hash.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.LabelInst;

public class TryCatchBlock {
    private final LabelInst start;
    private final LabelInst end;
    private final LabelInst handler;
    private final ClazzType type;


    public TryCatchBlock(LabelInst start, LabelInst end, LabelInst handler, ClazzType type) {
        this.start = start;
        this.end = end;
        this.handler = handler;
        this.type = type;
    }

    public String toString() {
        // With a null type, or MOTE_RUNTIME_EXCEPTION, only the two label ids follow ".catch".
        final boolean shortForm = type==null || ClazzType.MOTE_RUNTIME_EXCEPTION.equals(type);
        return
                ".catch " + start.getId() + ", "+end.getId() + (shortForm?"":(", "+type.getClazzName()));
    }

    public LabelInst getStart() {
        return start;
    }

    public LabelInst getEnd() {
        return end;
    }

    public LabelInst getHandler() {
        return handler;
    }

    public ClazzType getType() {
        return type;
    }


    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TryCatchBlock that = (TryCatchBlock) o;

        if (!end.equals(that.end)) return false;
        if (!handler.equals(that.handler)) return false;
        if (!start.equals(that.start)) return false;
        // A null type equals only another null type.
        if (type != null ? !type.equals(that.type) : that.type != null) return false;

        return true;
    }

    public int hashCode() {
        return handler.hashCode();
    }
}
