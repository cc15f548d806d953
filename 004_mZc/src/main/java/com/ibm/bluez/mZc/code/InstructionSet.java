/*
 * Defines the instruction set of a stack-based code, one constant per instruction, each with the
 * number of operand bytes after the opcode, a Category and an optional stack effect. The stack
 * effect is built from an output type and the input types, and applied by a StackModifier that
 * pops the inputs and then pushes the output. Each constant also derives its printed name from its
 * Java name, and from that name decides whether control can fall through to the next instruction.
 * After all constants exist, a static block groups them by Category so that getInstructions can
 * hand out the instructions of one category.
 */
package com.ibm.bluez.mZc.code;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum InstructionSet
{
	/**
	 * Entries read (operand bytes, category, out, in...), and an omitted byte count means zero.
	 * For add, out is i and in is i, i, so its modifier pops two i values and pushes one i.
	 */
	add(           Category.add, StackType.i, StackType.i, StackType.i),
	add_l(         Category.add_l, StackType.ll, StackType.ll, StackType.ll),
	and(           Category.and, StackType.i, StackType.i, StackType.i),
	and_l(         Category.and_l, StackType.ll, StackType.ll, StackType.ll),
	/**
	 * The asinst family pops an r and pushes an r, while the isinst family further down pops an r
	 * and pushes an i. The _p variants take one operand byte instead of two.
	 */
	asinst(    2,  Category.isinst, StackType.r, StackType.r),
	asinsta(   2,  Category.isinst, StackType.r, StackType.r),
	asinsta_p( 1,  Category.isinst, StackType.r, StackType.r),
	asm_obj(   1,  Category.asm_obj, StackType.r),
	/**
	 * Branches pass null as out, so their modifier only pops the compared i values and pushes
	 * nothing. Each _w variant takes two operand bytes where the plain form takes one.
	 */
	beq(       1,  Category.branch, null, StackType.i, StackType.i),
	beq_w(     2,  Category.branch, null, StackType.i, StackType.i),
	bge(       1,  Category.branch, null, StackType.i, StackType.i),
	bge_u(     1,  Category.branch, null, StackType.i, StackType.i),
	bge_u_w(   2,  Category.branch, null, StackType.i, StackType.i),
	bge_w(     2,  Category.branch, null, StackType.i, StackType.i),
	bgt(       1,  Category.branch, null, StackType.i, StackType.i),
	bgt_u(     1,  Category.branch, null, StackType.i, StackType.i),
	bgt_u_w(   2,  Category.branch, null, StackType.i, StackType.i),
	bgt_w(     2,  Category.branch, null, StackType.i, StackType.i),
	ble(       1,  Category.branch, null, StackType.i, StackType.i),
	ble_u(     1,  Category.branch, null, StackType.i, StackType.i),
	ble_u_w(   2,  Category.branch, null, StackType.i, StackType.i),
	ble_w(     2,  Category.branch, null, StackType.i, StackType.i),
	blt(       1,  Category.branch, null, StackType.i, StackType.i),
	blt_u(     1,  Category.branch, null, StackType.i, StackType.i),
	blt_u_w(   2,  Category.branch, null, StackType.i, StackType.i),
	blt_w(     2,  Category.branch, null, StackType.i, StackType.i),
	bne(       1,  Category.branch, null, StackType.i, StackType.i),
	bne_w(     2,  Category.branch, null, StackType.i, StackType.i),
	/**
	 * The bz branches pop a single i instead of two.
	 */
	bzeq(      1,  Category.branch, null, StackType.i),
	bzeq_w(    2,  Category.branch, null, StackType.i),
	bzge(      1,  Category.branch, null, StackType.i),
	bzge_w(    2,  Category.branch, null, StackType.i),
	bzgt(      1,  Category.branch, null, StackType.i),
	bzgt_w(    2,  Category.branch, null, StackType.i),
	bzle(      1,  Category.branch, null, StackType.i),
	bzle_w(    2,  Category.branch, null, StackType.i),
	bzlt(      1,  Category.branch, null, StackType.i),
	bzlt_w(    2,  Category.branch, null, StackType.i),
	bzne(      1,  Category.branch, null, StackType.i),
	bzne_w(    2,  Category.branch, null, StackType.i),
	/**
	 * Calls pass no stack types at all, so the in array is null and getStackModifier returns null
	 * for them.
	 */
	call_asm(  2,  Category.callasm),
	call_del(  1,  Category.calldel),
	call_ifc(  4,  Category.call),
	call_inst( 5,  Category.call),
	call_loc(  2,  Category.callloc),
	/**
	 * call_sub passes null as out with an empty varargs array, so unlike call_asm it gets a
	 * modifier, one that pops and pushes nothing. The same holds for nop, illegal, ret, xgoto and
	 * ret_sub.
	 */
	call_sub(  3,  Category.callsub, null),
	call_sys(  2,  Category.calldel),
	call_virt( 4,  Category.call),
	/**
	 * Comparisons push one i; the _r forms pop two r values and the others pop two i values.
	 */
	ceq(           Category.cmp_b, StackType.i, StackType.i, StackType.i),
	ceq_r(         Category.cmp_b, StackType.i, StackType.r, StackType.r),
	cge(           Category.cmp_b, StackType.i, StackType.i, StackType.i),
	cge_r(         Category.cmp_b, StackType.i, StackType.r, StackType.r),
	cge_u(         Category.cmp_b, StackType.i, StackType.i, StackType.i),
	cgt(           Category.cmp_b, StackType.i, StackType.i, StackType.i),
	cgt_r(         Category.cmp_b, StackType.i, StackType.r, StackType.r),
	cgt_u(         Category.cmp_b, StackType.i, StackType.i, StackType.i),
	ckcast(    2,  Category.isinst, StackType.r, StackType.r),
	ckcasta(   2,  Category.isinst, StackType.r, StackType.r),
	ckcasta_p( 1,  Category.isinst, StackType.r, StackType.r),
	cle(           Category.cmp_b, StackType.i, StackType.i, StackType.i),
	cle_r(         Category.cmp_b, StackType.i, StackType.r, StackType.r),
	cle_u(         Category.cmp_b, StackType.i, StackType.i, StackType.i),
	clt(           Category.cmp_b, StackType.i, StackType.i, StackType.i),
	clt_r(         Category.cmp_b, StackType.i, StackType.r, StackType.r),
	clt_u(         Category.cmp_b, StackType.i, StackType.i, StackType.i),
	cmp(           Category.cmp, StackType.i, StackType.i, StackType.i),
	/**
	 * cmp_d and cmp_l pop two wide values of the same type and push one i.
	 */
	cmp_d(         Category.cmp_l, StackType.i, StackType.dd, StackType.dd),
	cmp_l(         Category.cmp_l, StackType.i, StackType.ll, StackType.ll),
	cmp_r(         Category.cmp, StackType.i, StackType.r, StackType.r),
	cne(           Category.cmp_b, StackType.i, StackType.i, StackType.i),
	cne_r(         Category.cmp_b, StackType.i, StackType.r, StackType.r),
	dd2i(          Category.or, StackType.i, StackType.dd),
	/**
	 * The del entries pop an r and push a dd.
	 */
	del_asm(   2,  Category.callasm, StackType.dd, StackType.r),
	del_ifc(   3,  Category.delifcvirt, StackType.dd, StackType.r),
	del_loc(   2,  Category.callloc, StackType.dd, StackType.r),
	del_sys(   2,  Category.delsys, StackType.dd, StackType.r),
	/**
	 * Unlike the other del entries, del_this has no stack types, so it has no modifier.
	 */
	del_this(      Category.calldel),
	del_virt(  3,  Category.delifcvirt, StackType.dd, StackType.r),
	div(           Category.div_rem, StackType.i, StackType.i, StackType.i),
	div_l(         Category.div_rem_l, StackType.ll, StackType.ll, StackType.ll),
	div_u(         Category.div_rem, StackType.i, StackType.i, StackType.i),
	/**
	 * dup, dup2, dupx, pop, pop2, swap and swap2 carry no stack types, so they have no modifier
	 * here.
	 */
	dup(           Category.dup),
	dup2(          Category.dup2),
	dupx(      1,  Category.dupx),
	/**
	 * The name field strips the leading x, so this prints as "goto", and the reachability rule
	 * marks both it and goto_w as not falling through.
	 */
	xgoto(     1,  Category.xgoto, null),
	goto_w(    2,  Category.xgoto, null),
	i2ui(          Category.i2ui, StackType.i, StackType.i),
	illegal(       Category.illegal, null),
	inc(       2,  Category.incdec, null),
	inc_l(     2,  Category.incdec, null),
	isinst(    2,  Category.isinst, StackType.i, StackType.r),
	isinsta(   2,  Category.isinst, StackType.i, StackType.r),
	isinsta_p( 1,  Category.isinst, StackType.i, StackType.r),
	l2i(           Category.l2i, StackType.i, StackType.ll),
	ld(        1,  Category.access_stk, StackType.i),
	ld_0(          Category.access_stk, StackType.i),
	ld_1(          Category.access_stk, StackType.i),
	ld_2(          Category.access_stk, StackType.i),
	ld_3(          Category.access_stk, StackType.i),
	ld_4(          Category.access_stk, StackType.i),
	ld_5(          Category.access_stk, StackType.i),
	ld_6(          Category.access_stk, StackType.i),
	ld_7(          Category.access_stk, StackType.i),
	/**
	 * The _ref loads carry two operand bytes and push one r, under make_lref rather than
	 * access_stk.
	 */
	ld_b_ref(  2,  Category.make_lref, StackType.r),
	ld_d(      1,  Category.access_stk, StackType.dd),
	ld_d_0(        Category.access_stk, StackType.dd),
	ld_d_1(        Category.access_stk, StackType.dd),
	ld_d_2(        Category.access_stk, StackType.dd),
	ld_d_3(        Category.access_stk, StackType.dd),
	ld_d_4(        Category.access_stk, StackType.dd),
	ld_d_ref(  2,  Category.make_lref, StackType.r),
	ld_i_ref(  2,  Category.make_lref, StackType.r),
	ld_l(      1,  Category.access_stk, StackType.ll),
	ld_l_0(        Category.access_stk, StackType.ll),
	ld_l_1(        Category.access_stk, StackType.ll),
	ld_l_2(        Category.access_stk, StackType.ll),
	ld_l_3(        Category.access_stk, StackType.ll),
	ld_l_4(        Category.access_stk, StackType.ll),
	ld_l_ref(  2,  Category.make_lref, StackType.r),
	ld_r(      1,  Category.access_stk, StackType.r),
	ld_r_0(        Category.access_stk, StackType.r),
	ld_r_1(        Category.access_stk, StackType.r),
	ld_r_2(        Category.access_stk, StackType.r),
	ld_r_3(        Category.access_stk, StackType.r),
	ld_r_4(        Category.access_stk, StackType.r),
	ld_r_5(        Category.access_stk, StackType.r),
	ld_r_6(        Category.access_stk, StackType.r),
	ld_r_7(        Category.access_stk, StackType.r),
	ld_r_ref(  2,  Category.make_lref, StackType.r),
	/**
	 * Array loads list r before i as inputs and push the element type. For example, lda_d pops r
	 * and i and pushes dd.
	 */
	lda(           Category.access_ary, StackType.i, StackType.r, StackType.i),
	lda_b(         Category.access_ary, StackType.i, StackType.r, StackType.i),
	lda_d(         Category.access_ary, StackType.dd, StackType.r, StackType.i),
	lda_l(         Category.access_ary, StackType.ll, StackType.r, StackType.i),
	lda_len(       Category.array_len, StackType.i, StackType.r),
	lda_r(         Category.access_ary, StackType.r, StackType.r, StackType.i),
	/**
	 * lda_ref pops the same r and i as lda and pushes an r; it is the only array entry with an
	 * operand byte.
	 */
	lda_ref(   1,  Category.make_ref, StackType.r, StackType.r, StackType.i),
	/**
	 * Operand size grows with the constant: ldc_b has one byte, ldc and ldc_u two, ldc_l four and
	 * pushes ll, and the ldc_n, ldc_m1 and ldc_null forms need none.
	 */
	ldc(       2,  Category.load_const, StackType.i),
	ldc_0(         Category.const_n, StackType.i),
	ldc_1(         Category.const_n, StackType.i),
	ldc_2(         Category.const_n, StackType.i),
	ldc_3(         Category.const_n, StackType.i),
	ldc_4(         Category.const_n, StackType.i),
	ldc_5(         Category.const_n, StackType.i),
	ldc_6(         Category.const_n, StackType.i),
	ldc_b(     1,  Category.load_const, StackType.i),
	ldc_l(     4,  Category.load_const, StackType.ll),
	ldc_m1(        Category.const_n, StackType.i),
	ldc_null(      Category.const_n, StackType.r),
	ldc_u(     2,  Category.load_const, StackType.i),
	/**
	 * Field loads without a suffix pop an r and push the field value. The _this and _asm forms pop
	 * nothing, and their byte counts are three and two.
	 */
	ldf(       3,  Category.access_obj, StackType.i, StackType.r),
	ldf_asm(   2,  Category.access_obj, StackType.i),
	ldf_b_ref( 4,  Category.make_ref, StackType.r, StackType.r),
	ldf_i_ref( 4,  Category.make_ref, StackType.r, StackType.r),
	ldf_l(     3,  Category.access_obj, StackType.ll, StackType.r),
	ldf_l_asm( 2,  Category.access_obj, StackType.ll),
	ldf_l_ref( 4,  Category.make_ref, StackType.r, StackType.r),
	ldf_l_this(3,  Category.access_obj, StackType.ll),
	ldf_r(     3,  Category.access_obj, StackType.r, StackType.r),
	ldf_r_asm( 2,  Category.access_obj, StackType.r),
	ldf_r_ref( 4,  Category.make_ref, StackType.r, StackType.r),
	ldf_r_this(3,  Category.access_obj, StackType.r),
	ldf_this(  3,  Category.access_obj, StackType.i),
	lnot(          Category.lnot, StackType.i, StackType.i),
	/**
	 * Switches pop the selector, i or ll, push nothing, and are followed by four operand bytes.
	 */
	lswtch(    4,  Category.lswtch, null, StackType.i),
	lswtch_l(  4,  Category.lswtch, null, StackType.ll),
	mul(           Category.mul, StackType.i, StackType.i, StackType.i),
	mul_l(         Category.mul_l, StackType.ll, StackType.ll, StackType.ll),
	neg(           Category.neg, StackType.i, StackType.i),
	neg_l(         Category.neg_l, StackType.ll, StackType.ll),
	xnew(      2,  Category.xnew, StackType.r),
	newa(      2,  Category.xnew, StackType.r, StackType.i),
	newa_b(        Category.xnew, StackType.r, StackType.i),
	newa_d(        Category.xnew, StackType.r, StackType.i),
	newa_i(        Category.xnew, StackType.r, StackType.i),
	newa_l(        Category.xnew, StackType.r, StackType.i),
	newa_r(        Category.xnew, StackType.r, StackType.i),
	nop(           Category.nop, null),
	not(           Category.not, StackType.i, StackType.i),
	not_l(         Category.not_l, StackType.ll, StackType.ll),
	or(            Category.or, StackType.i, StackType.i, StackType.i),
	or_l(          Category.or_l, StackType.ll, StackType.ll, StackType.ll),
	pop(           Category.pop),
	pop2(          Category.pop2),
	r2dd(          Category.zxi, StackType.dd, StackType.r),
	rem(           Category.div_rem, StackType.i, StackType.i, StackType.i),
	rem_l(         Category.div_rem_l, StackType.ll, StackType.ll, StackType.ll),
	rem_u(         Category.div_rem, StackType.i, StackType.i, StackType.i),
	/**
	 * ret has null out and no inputs, while ret_d, ret_i, ret_l and ret_r each pop one value of
	 * their type. All names starting with "ret", ret_sub included, are marked not to fall through.
	 */
	ret(           Category.ret, null),
	ret_d(         Category.ret, null, StackType.dd),
	ret_i(         Category.ret, null, StackType.i),
	ret_l(         Category.ret, null, StackType.ll),
	ret_r(         Category.ret, null, StackType.r),
	ret_sub(   1,  Category.callsub, null),
	shl(           Category.shl, StackType.i, StackType.i, StackType.i),
	shl_l(         Category.shl_l, StackType.ll, StackType.ll, StackType.i),
	shr(           Category.shr, StackType.i, StackType.i, StackType.i),
	shr_l(         Category.shr_l, StackType.ll, StackType.ll, StackType.i),
	shr_u(         Category.shr, StackType.i, StackType.i, StackType.i),
	/**
	 * Stores mirror the loads: out is null and one value of the slot type is popped.
	 */
	st(        1,  Category.access_stk, null, StackType.i),
	st_0(          Category.access_stk, null, StackType.i),
	st_1(          Category.access_stk, null, StackType.i),
	st_2(          Category.access_stk, null, StackType.i),
	st_3(          Category.access_stk, null, StackType.i),
	st_4(          Category.access_stk, null, StackType.i),
	st_5(          Category.access_stk, null, StackType.i),
	st_6(          Category.access_stk, null, StackType.i),
	st_7(          Category.access_stk, null, StackType.i),
	st_d(      1,  Category.access_stk, null, StackType.dd),
	st_d_0(        Category.access_stk, null, StackType.dd),
	st_d_1(        Category.access_stk, null, StackType.dd),
	st_d_2(        Category.access_stk, null, StackType.dd),
	st_d_3(        Category.access_stk, null, StackType.dd),
	st_d_4(        Category.access_stk, null, StackType.dd),
	st_l(      1,  Category.access_stk, null, StackType.ll),
	st_l_0(        Category.access_stk, null, StackType.ll),
	st_l_1(        Category.access_stk, null, StackType.ll),
	st_l_2(        Category.access_stk, null, StackType.ll),
	st_l_3(        Category.access_stk, null, StackType.ll),
	st_l_4(        Category.access_stk, null, StackType.ll),
	st_r(      1,  Category.access_stk, null, StackType.r),
	st_r_0(        Category.access_stk, null, StackType.r),
	st_r_1(        Category.access_stk, null, StackType.r),
	st_r_2(        Category.access_stk, null, StackType.r),
	st_r_3(        Category.access_stk, null, StackType.r),
	st_r_4(        Category.access_stk, null, StackType.r),
	st_r_5(        Category.access_stk, null, StackType.r),
	st_r_6(        Category.access_stk, null, StackType.r),
	st_r_7(        Category.access_stk, null, StackType.r),
	/**
	 * Array stores pop r, i and the value and push nothing. sta_r alone has its own category.
	 */
	sta(           Category.access_ary, null, StackType.r, StackType.i, StackType.i),
	sta_b(         Category.access_ary, null, StackType.r, StackType.i, StackType.i),
	sta_d(         Category.access_ary, null, StackType.r, StackType.i, StackType.dd),
	sta_l(         Category.access_ary, null, StackType.r, StackType.i, StackType.ll),
	sta_r(         Category.sta_r, null, StackType.r, StackType.i, StackType.r),
	/**
	 * Field stores pop the value, plus an r for the forms without _this or _asm.
	 */
	stf(       3,  Category.access_obj, null, StackType.r, StackType.i),
	stf_asm(   2,  Category.access_obj, null, StackType.i),
	stf_l(     3,  Category.access_obj, null, StackType.r, StackType.ll),
	stf_l_asm( 2,  Category.access_obj, null, StackType.ll),
	stf_l_this(3,  Category.access_obj, null, StackType.ll),
	stf_r(     3,  Category.access_obj, null, StackType.r, StackType.r),
	stf_r_asm( 2,  Category.access_obj, null, StackType.r),
	stf_r_this(3,  Category.access_obj, null, StackType.r),
	stf_this(  3,  Category.access_obj, null, StackType.i),
	sub(           Category.sub, StackType.i, StackType.i, StackType.i),
	sub_l(         Category.sub_l, StackType.ll, StackType.ll, StackType.ll),
	swap(          Category.swap),
	swap2(         Category.swap2),
	sxb(           Category.sxb, StackType.i, StackType.i),
	sxi(           Category.sxi, StackType.ll, StackType.i),
	/**
	 * The stripped name "throw" makes this the third kind of instruction after which the next one
	 * is unreachable.
	 */
	xthrow(        Category.xthrow, null, StackType.r),
	tswtch(    4,  Category.tswtch, null, StackType.i),
	tswtch_l(  4,  Category.tswtch, null, StackType.ll),
	/**
	 * The negative lookahead in the name rule keeps the x of xor and xor_l, so they print as "xor"
	 * and "xor.l".
	 */
	xor(           Category.xor, StackType.i, StackType.i, StackType.i),
	xor_l(         Category.xor_l, StackType.ll, StackType.ll, StackType.ll),
	zxb(           Category.zxb, StackType.i, StackType.i),
	zxi(           Category.zxi, StackType.ll, StackType.i);

	/**
	 * The count of bytes after the opcode; zero when the entry omits it.
	 */
	private final int additionalByteCount;
	private final Category category;
	/**
	 * Null for every entry built without input types, so callers of getStackModifier must handle
	 * null.
	 */
	private final StackModifier stackModifier;
	/**
	 * Underscores become dots and a leading x is dropped unless "or" follows. For example, ld_r_0
	 * gives "ld.r.0" and xnew gives "new". The initializer runs before any constructor body, so
	 * the name is ready when the reachability test reads it.
	 */
	private final String name = name().replace('_', '.').replaceAll("^x(?!or)", "");
	/**
	 * False only for names starting with goto, ret or throw, as decided in the constructor.
	 */
	private final boolean nextInstructionReachable;

	/**
	 * Constructor. There are zero additional bytes and no modification of the
	 * stack.
	 */
	private InstructionSet(Category category)
	{
		// Passes on with zero bytes to the two-argument form, which passes a null in array, so the
		// entry gets no modifier.
		this(0, category);
	}

	/**
	 * Convenience constructor for additionalByteCount==0.
	 */
	private InstructionSet(Category category, StackType out, StackType... in)
	{
		// Varargs give in as an array, empty when nothing follows out, so entries using this form
		// always get a modifier.
		this(0, category, out, in);
	}

	private InstructionSet(int additionalByteCount, Category category)
	{
		// The cast makes in itself null, rather than an array holding one null element, which is
		// what selects the no-modifier branch below.
		this(additionalByteCount, category, null, (StackType[]) null);
	}

	/**
	 * Constructor. The next instruction is reachable unless the name starts
	 * with goto, ret or throw.
	 */
	private InstructionSet(int additionalByteCount, Category category, final StackType out, final StackType... in)
	{
		this.additionalByteCount = additionalByteCount;
		this.category = category;
		// Only a null in array yields no modifier. An empty array still creates one that pops
		// nothing and pushes out if out is non-null.
		if (in == null) {
			stackModifier = null;
		} else {
			// The anonymous modifier keeps out and in, so each constant has its own instance with
			// those types fixed.
			stackModifier = new StackModifier() {
				public void modify(Stack stack)
				{
					// All inputs are popped in one call before the output is pushed, so an
					// instruction whose out matches an input type still gets a net change of the
					// stack.
					stack.pop(in);
					if (out != null) {
						stack.push(out);
					}
				}
			};
		}
		// Tests the printed name, not the Java name, so xgoto and xthrow match only after their x
		// has been stripped.
		this.nextInstructionReachable = !name.matches("^(goto|ret|throw).*");
	}

	/**
	 * @return the name of this instruction
	 */
	public String toString()
	{
		return name;
	}

	/**
	 * @return the number of additional bytes following the instruction.
	 */
	public int getAdditionalByteCount()
	{
		return additionalByteCount;
	}

	/**
	 * @return the category of this instruction.
	 */
	public Category getCategory()
	{
		return category;
	}

	/**
	 * @return the {@link StackModifier} that modifies the {@link Stack} as
	 *         described by {@link Instruction#modify(Stack)} for the
	 *         instruction.
	 */
	public StackModifier getStackModifier()
	{
		return stackModifier;
	}

	/*
	 * Instructions grouped by their category.
	 */
	private static final Map<Category, List<InstructionSet>> categories = new HashMap<Category, List<InstructionSet>>();
	static {
		// Runs after every constant is built, because enum constants initialise before later
		// static fields. Each list keeps declaration order; for example, the branch list starts
		// with beq, then beq_w.
		for (InstructionSet instructionSet : values()) {
			// A list is created the first time a category is seen, so no category maps to an empty
			// list.
			if (!categories.containsKey(instructionSet.category)) {
				categories.put(instructionSet.category,
						new ArrayList<InstructionSet>());
			}
			categories.get(instructionSet.category).add(instructionSet);
		}
	}

	/**
	 * @param category
	 * @return a read-only List of InstructionSet having the given category.
	 */
	public static List<InstructionSet> getInstructions(Category category)
	{
		// Any Category that no constant uses has no entry, so it is rejected rather than answered
		// with an empty list.
		if (!categories.containsKey(category)) {
			throw new IllegalArgumentException(
					"There are no instructions of category " + category);
		}
		// The view reads through to the shared internal list, but callers cannot change it.
		return Collections.unmodifiableList(categories.get(category));
	}

	/**
	 * @return whether the next instruction is reachable.
	 */
	public boolean isNextInstructionReachable()
	{
		return nextInstructionReachable;
	}

}
