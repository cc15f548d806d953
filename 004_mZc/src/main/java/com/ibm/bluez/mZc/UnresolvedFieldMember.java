/*
 * Field member whose signature is reported as an ArrayType.Implicit wrapper when the declared type
 * maps to the dd stack kind.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.StackType;

public class UnresolvedFieldMember extends FieldMember {

    private Type                type   = null;

    public UnresolvedFieldMember(Clazz clazz_n, String name_n, Type type_n, int flags_n) {
        super(clazz_n, name_n, type_n, flags_n);
    }

    @Override
    public Type getSignature() {
        if (type == null) {
            Type signature_l = super.getSignature();

            // Only the wrapped type is cached in type; a declared type that does not map to dd is
            // read from the superclass again on each call.
            if (signature_l.toStackType().equals(StackType.dd)) {
                type = new ArrayType.Implicit(signature_l);
                return type;
            }
            return signature_l;
        }
        return type;
    }

    @Override
    public boolean isSignatureEquals(Type type_n) {
        // Matches either the wrapped signature or the declared one.
        return getSignature().equals(type_n) || super.getSignature().equals(type_n);
    }

}
