/*
 * Names the instruction groups that Instruction subclasses pass to registerContainer in their
 * static blocks; the enum is package-private, so only code in this package can use it.
 */
package com.ibm.bluez.mZc.code;

enum Category {
    access_ary, access_obj, access_stk, add_l, add, and_l, and, array_len, asm_obj, sxb, zxb, branch, call, callasm, calldel, callloc, callsub, cmp_l, cmp, const_n, cmp_b, delifcvirt, delsys, div_rem_l, div_rem, dup, dup2, dupx, l2i, lnot, illegal, incdec, isinst, load_const, lswtch, make_lref, make_ref, mul_l, mul, neg_l, neg, nop, not_l, not, or_l, or, pop, pop2, ret, sxi, zxi, i2ui, shl_l, shl, shr_l, shr, sta_r, sub_l, sub, swap, swap2, tswtch, xgoto, xnew, xor_l, xor, xthrow;
}
