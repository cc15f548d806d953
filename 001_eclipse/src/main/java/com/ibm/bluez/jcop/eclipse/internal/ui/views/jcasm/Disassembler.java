/*
 * Turns the bytecode of one method stored in a CAP file into a text listing and records, for each
 * byte offset, which listing line shows it and whether it starts an instruction. The constructor
 * fills per-opcode tables of mnemonics and operand kinds, and disassemble then reads the method's
 * bytes through a Context. For each instruction, the Context's nextInstruction reads the opcode,
 * and eat decodes the operands for that opcode's kind. Each operand group ends with a call to
 * Context.info, which writes one listing line. Constant-pool, field, method, class and
 * local-variable operands are turned into names through the CAP components and the package Lookup,
 * with an "unknown ..." text when they cannot be resolved.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.jcasm;

import com.ibm.bluez.jcop.eclipse.internal.cap.CPClassrefInfo;
import com.ibm.bluez.jcop.eclipse.internal.cap.CPInfo;
import com.ibm.bluez.jcop.eclipse.internal.cap.CPStaticFieldref;
import com.ibm.bluez.jcop.eclipse.internal.cap.CPStaticMethodref;
import com.ibm.bluez.jcop.eclipse.internal.cap.CPVirtualMethodref;
import com.ibm.bluez.jcop.eclipse.internal.cap.CapFile;
import com.ibm.bluez.jcop.eclipse.internal.cap.ClassInfo;
import com.ibm.bluez.jcop.eclipse.internal.cap.ClassInterfaceInfo;
import com.ibm.bluez.jcop.eclipse.internal.cap.ClassRef;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Holds only the opcode tables, which are written during construction and only read afterwards;
 * all per-call state lives in the Context that disassemble creates, so one instance can
 * disassemble any number of methods.
 */
public class Disassembler {

    /**
     * no arguments
     */
    private static final int OP_NONE = -1;
	/**
	 * multiple arguments. see {@link Disassembler#oc_eaters_multi}
	 */
    private static final int OP_MULTI = -2;
    /**
	 * m and n packed into the nibbles of one byte. u1
	 */
    private static final int OP_2UDATA4 = 0;
    
    /**
	 * --> static field. u2
	 */
    private static final int OP_SVAR16 = 1;
    
    /**
	 * --> instance field. u2
	 */
    private static final int OP_IVAR16 = 2;
    
    /**
	 * --> classref. u2
	 */
    private static final int OP_CLASSREF = 3;
    
    /**
	 * array type. u1
	 */
    private static final int OP_ATYPE_SPECIAL = 4;
    
    /**
	 * --> methodref. u2
	 */
    private static final int OP_METHREF = 5;
    
    /**
	 * array type. u1
	 */
    private static final int OP_ATYPE = 6;
    
    /**
	 * unsigned value. u2
	 */
    private static final int OP_UDATA16 = 7;
    
    /**
     * Operand kinds from here on have no doc comment; each value is a case label in eat, so values
     * must stay distinct and must not collide with OP_NONE or OP_MULTI.
     */
    private static final int OP_LVAR8 = 8;
    private static final int OP_IVAR8 = 9;
    private static final int OP_VMETHREF = 10;
    private static final int OP_SDATA8 = 11;
    private static final int OP_CODE16 = 12;
    private static final int OP_SDATA16 = 13;
    private static final int OP_CODE8 = 14;
    private static final int OP_DATA32 = 16;
    private static final int OP_STSWITCH = 17;
    private static final int OP_SLSWITCH = 18;
    private static final int OP_IMETHREF = 19;
    /**
     * These four kinds read no operand bytes; the local-variable index is implied by the opcode
     * and passed to resolveLocalVar as a constant.
     */
    private static final int OP_LVAR_0 = 20;
    private static final int OP_LVAR_1 = 21;
    private static final int OP_LVAR_2 = 22;
    private static final int OP_LVAR_3 = 23;
    private static final int OP_ITSWITCH = 24;
    /**
     * Size of each per-opcode table, indexed directly by the unsigned opcode byte.
     */
    private static final int OPCODE_COUNT = 255;

    /**
     * Mnemonic per opcode, used by Context.info for the first line of an instruction.
     */
    private String[] oc_names = new String[OPCODE_COUNT];
    /**
     * Operand kind per opcode, passed to eat by disassemble; OP_MULTI means the kinds are in
     * oc_eaters_multi.
     */
    private int[] oc_eaters = new int[OPCODE_COUNT];
    /**
     * Only filled for opcodes registered with two operand kinds; other entries stay null and are
     * never read, because eat only looks here for OP_MULTI.
     */
    private int[][] oc_eaters_multi = new int[OPCODE_COUNT][];
    /**
     * Length of the longest mnemonic, used as the width of the mnemonic column; it is final only
     * after setup, and the constructor then widens it by two.
     */
    private int max_oc_len = 0;

    /**
     * Registers every opcode with its mnemonic and operand kinds; the table index is the opcode
     * byte value, so the calls can appear in any order, but the same opcode must not be registered
     * twice.
     */
    private void setup() {
        addOpCode(0, "nop");
        addOpCode(1, "aconst_null");
        addOpCode(2, "sconst_m1");
        addOpCode(3, "sconst_0");
        addOpCode(4, "sconst_1");
        addOpCode(5, "sconst_2");
        addOpCode(6, "sconst_3");
        addOpCode(7, "sconst_4");
        addOpCode(8, "sconst_5");
        addOpCode(9, "iconst_m1");
        addOpCode(10, "iconst_0");
        addOpCode(11, "iconst_1");
        addOpCode(12, "iconst_2");
        addOpCode(13, "iconst_3");
        addOpCode(14, "iconst_4");
        addOpCode(15, "iconst_5");
        // Signed 8-bit constant, printed as decimal and as hex by value.
        addOpCode(16, "bspush", OP_SDATA8);
        addOpCode(17, "sspush", OP_SDATA16);
        addOpCode(18, "bipush", OP_SDATA8);
        addOpCode(19, "sipush", OP_SDATA16);
        addOpCode(20, "iipush", OP_DATA32);
        addOpCode(21, "aload", OP_LVAR8);
        addOpCode(22, "sload", OP_LVAR8);
        addOpCode(23, "iload", OP_LVAR8);
        addOpCode(24, "aload_0", OP_LVAR_0);
        addOpCode(25, "aload_1", OP_LVAR_1);
        addOpCode(26, "aload_2", OP_LVAR_2);
        addOpCode(27, "aload_3", OP_LVAR_3);
        addOpCode(28, "sload_0", OP_LVAR_0);
        addOpCode(29, "sload_1", OP_LVAR_1);
        addOpCode(30, "sload_2", OP_LVAR_2);
        addOpCode(31, "sload_3", OP_LVAR_3);
        addOpCode(32, "iload_0", OP_LVAR_0);
        addOpCode(33, "iload_1", OP_LVAR_1);
        addOpCode(34, "iload_2", OP_LVAR_2);
        addOpCode(35, "iload_3", OP_LVAR_3);
        addOpCode(36, "aaload");
        addOpCode(37, "baload");
        addOpCode(38, "saload");
        addOpCode(39, "iaload");
        addOpCode(40, "astore", OP_LVAR8);
        addOpCode(41, "sstore", OP_LVAR8);
        addOpCode(42, "istore", OP_LVAR8);
        addOpCode(43, "astore_0", OP_LVAR_0);
        addOpCode(44, "astore_1", OP_LVAR_1);
        addOpCode(45, "astore_2", OP_LVAR_2);
        addOpCode(46, "astore_3", OP_LVAR_3);
        addOpCode(47, "sstore_0", OP_LVAR_0);
        addOpCode(48, "sstore_1", OP_LVAR_1);
        addOpCode(49, "sstore_2", OP_LVAR_2);
        addOpCode(50, "sstore_3", OP_LVAR_3);
        addOpCode(51, "istore_0", OP_LVAR_0);
        addOpCode(52, "istore_1", OP_LVAR_1);
        addOpCode(53, "istore_2", OP_LVAR_2);
        addOpCode(54, "istore_3", OP_LVAR_3);
        addOpCode(55, "aastore");
        addOpCode(56, "bastore");
        addOpCode(57, "sastore");
        addOpCode(58, "iastore");
        addOpCode(59, "pop");
        addOpCode(60, "pop2");
        addOpCode(61, "dup");
        addOpCode(62, "dup2");
        // The operand byte packs two 4-bit counts, shown as m and n.
        addOpCode(63, "dup_x", OP_2UDATA4);
        addOpCode(64, "swap_x", OP_2UDATA4);
        addOpCode(65, "sadd");
        addOpCode(66, "iadd");
        addOpCode(67, "ssub");
        addOpCode(68, "isub");
        addOpCode(69, "smul");
        addOpCode(70, "imul");
        addOpCode(71, "sdiv");
        addOpCode(72, "idiv");
        addOpCode(73, "srem");
        addOpCode(74, "irem");
        addOpCode(75, "sneg");
        addOpCode(76, "ineg");
        addOpCode(77, "sshl");
        addOpCode(78, "ishl");
        addOpCode(79, "sshr");
        addOpCode(80, "ishr");
        addOpCode(81, "sushr");
        addOpCode(82, "iushr");
        addOpCode(83, "sand");
        addOpCode(84, "iand");
        addOpCode(85, "sor");
        addOpCode(86, "ior");
        addOpCode(87, "sxor");
        addOpCode(88, "ixor");
        // Two operand kinds mean two listing lines: the local-variable name first, then the signed
        // constant on a continuation line.
        addOpCode(89, "sinc", OP_LVAR8, OP_SDATA8);
        addOpCode(90, "iinc", OP_LVAR8, OP_SDATA8);
        addOpCode(91, "s2b");
        addOpCode(92, "s2i");
        addOpCode(93, "i2b");
        addOpCode(94, "i2s");
        addOpCode(95, "icmp");
        addOpCode(96, "ifeq", OP_CODE8);
        addOpCode(97, "ifne", OP_CODE8);
        addOpCode(98, "iflt", OP_CODE8);
        addOpCode(99, "ifge", OP_CODE8);
        addOpCode(100, "ifgt", OP_CODE8);
        addOpCode(101, "ifle", OP_CODE8);
        addOpCode(102, "ifnull", OP_CODE8);
        addOpCode(103, "ifnonnull", OP_CODE8);
        addOpCode(104, "if_acmpeq", OP_CODE8);
        addOpCode(105, "if_acmpne", OP_CODE8);
        addOpCode(106, "if_scmpeq", OP_CODE8);
        addOpCode(107, "if_scmpne", OP_CODE8);
        addOpCode(108, "if_scmplt", OP_CODE8);
        addOpCode(109, "if_scmpge", OP_CODE8);
        addOpCode(110, "if_scmpgt", OP_CODE8);
        addOpCode(111, "if_scmple", OP_CODE8);
        addOpCode(112, "goto", OP_CODE8);
        addOpCode(113, "jsr", OP_CODE16);
        addOpCode(114, "ret", OP_LVAR8);
        // The switch kinds read a variable number of operands and write several listing lines for
        // a single instruction.
        addOpCode(115, "stableswitch", OP_STSWITCH);
        addOpCode(116, "itableswitch", OP_ITSWITCH);
        addOpCode(117, "slookupswitch", OP_SLSWITCH);
        addOpCode(118, "ilookupswitch", OP_CODE16, OP_UDATA16);
        addOpCode(119, "areturn");
        addOpCode(120, "sreturn");
        addOpCode(121, "ireturn");
        addOpCode(122, "return");
        addOpCode(123, "getstatic_a", OP_SVAR16);
        addOpCode(124, "getstatic_b", OP_SVAR16);
        addOpCode(125, "getstatic_s", OP_SVAR16);
        addOpCode(126, "getstatic_i", OP_SVAR16);
        addOpCode(127, "putstatic_a", OP_SVAR16);
        addOpCode(128, "putstatic_b", OP_SVAR16);
        addOpCode(129, "putstatic_s", OP_SVAR16);
        addOpCode(130, "putstatic_i", OP_SVAR16);
        addOpCode(131, "getfield_a", OP_IVAR8);
        addOpCode(132, "getfield_b", OP_IVAR8);
        addOpCode(133, "getfield_s", OP_IVAR8);
        addOpCode(134, "getfield_i", OP_IVAR8);
        addOpCode(135, "putfield_a", OP_IVAR8);
        addOpCode(136, "putfield_b", OP_IVAR8);
        addOpCode(137, "putfield_s", OP_IVAR8);
        addOpCode(138, "putfield_i", OP_IVAR8);
        addOpCode(139, "invokevirtual", OP_VMETHREF);
        addOpCode(140, "invokespecial", OP_METHREF);
        addOpCode(141, "invokestatic", OP_METHREF);
        addOpCode(142, "invokeinterface", OP_IMETHREF);
        addOpCode(143, "new", OP_CLASSREF);
        addOpCode(144, "newarray", OP_ATYPE_SPECIAL);
        addOpCode(145, "anewarray", OP_SDATA16);
        addOpCode(146, "arraylength");
        addOpCode(147, "athrow");
        // Reads the type byte and then always the class-ref index, giving two listing lines.
        addOpCode(148, "checkcast", OP_ATYPE, OP_CLASSREF);
        addOpCode(149, "instanceof", OP_ATYPE, OP_CLASSREF);
        addOpCode(150, "sinc_w", OP_LVAR8, OP_SDATA16);
        addOpCode(151, "iinc_w", OP_LVAR8, OP_SDATA16);
        addOpCode(152, "ifeq_w", OP_CODE16);
        addOpCode(153, "ifne_w", OP_CODE16);
        addOpCode(154, "iflt_w", OP_CODE16);
        addOpCode(155, "ifge_w", OP_CODE16);
        addOpCode(156, "ifgt_w", OP_CODE16);
        addOpCode(157, "ifle_w", OP_CODE16);
        addOpCode(158, "ifnull_w", OP_CODE16);
        addOpCode(159, "ifnonnull_w", OP_CODE16);
        addOpCode(160, "if_acmpeq_w", OP_CODE16);
        addOpCode(161, "if_acmpne_w", OP_CODE16);
        addOpCode(162, "if_scmpeq_w", OP_CODE16);
        addOpCode(163, "if_scmpne_w", OP_CODE16);
        addOpCode(164, "if_scmplt_w", OP_CODE16);
        addOpCode(165, "if_scmpge_w", OP_CODE16);
        addOpCode(166, "if_scmpgt_w", OP_CODE16);
        addOpCode(167, "if_scmple_w", OP_CODE16);
        addOpCode(168, "goto_w", OP_CODE16);
        addOpCode(169, "getfield_a_w", OP_IVAR16);
        addOpCode(170, "getfield_b_w", OP_IVAR16);
        addOpCode(171, "getfield_s_w", OP_IVAR16);
        addOpCode(172, "getfield_i_w", OP_IVAR16);
        addOpCode(173, "getfield_a_this", OP_IVAR8);
        addOpCode(174, "getfield_b_this", OP_IVAR8);
        addOpCode(175, "getfield_s_this", OP_IVAR8);
        addOpCode(176, "getfield_i_this", OP_IVAR8);
        addOpCode(177, "putfield_a_w", OP_IVAR16);
        addOpCode(178, "putfield_b_w", OP_IVAR16);
        addOpCode(179, "putfield_s_w", OP_IVAR16);
        addOpCode(180, "putfield_i_w", OP_IVAR16);
        addOpCode(181, "putfield_a_this", OP_IVAR8);
        addOpCode(182, "putfield_b_this", OP_IVAR8);
        addOpCode(183, "putfield_s_this", OP_IVAR8);
        addOpCode(184, "putfield_i_this", OP_IVAR8);
    }

    /**
     * setup must run before the padding is added, because it sets max_oc_len to the longest
     * mnemonic.
     */
    public Disassembler() {
        setup();
        // leave room between the mnemonic and its operands
        max_oc_len += 2;
    }

    /**
     * Writes the listing of method to out, starting line numbering at initialLine. As a side
     * effect, it fills lineOffsets with the listing line of each consumed byte and isBytecode with
     * true for opcode bytes and false for operand bytes, both indexed by offset from the start of
     * the body. Both arrays must hold at least as many entries as bytes are read. Returns the
     * number after the last line written, which can be passed as initialLine to a following call.
     */
    public int disassemble(final CapFile cap, final Lookup.Method method, final int[] lineOffsets,
            final boolean[] isBytecode, final int initialLine, final OutputStream out) throws IOException {
        // The bytes come from the method component at the method's location, spanning header and
        // body, and are read in big-endian order by DataInputStream.
        final DataInputStream        in   =
                new DataInputStream(new ByteArrayInputStream(cap.getMethodComponent().getMethodInfo(
                        method.location, method.header_size + method.body_size).bytecodes));
        final Context context =
                new Context(this, in, cap, method, lineOffsets, isBytecode, initialLine);

        // The test runs only between instructions, so an instruction is always decoded completely,
        // even if its operands extend past body_size; reading past the end of the byte array
        // throws EOFException.
        while (context.off < method.body_size) {
            context.nextInstruction();
            // nextInstruction has just set context.opcode, and eat consumes exactly the operand
            // bytes that belong to it.
            eat(oc_eaters[context.opcode], context);
        }

        // The whole listing is built in memory and written in one step, encoded with the platform
        // default charset.
        out.write(context.out.toString().getBytes());

        return context.line;
    }

    /**
     * Opcode without operands; info is called once with no text, so the line shows only the opcode
     * byte and mnemonic.
     */
    private void addOpCode(final int opcode, final String name) {
        oc_names[opcode]  = name;
        oc_eaters[opcode] = OP_NONE;

        int len;

        if ((len = name.length()) > max_oc_len) {
            max_oc_len = len;
        }
    }

    /**
     * Opcode with a single operand kind, decoded by eat in one pass.
     */
    private void addOpCode(final int opcode, final String name, final int eater) {
        oc_names[opcode]  = name;
        oc_eaters[opcode] = eater;

        int len;

        if ((len = name.length()) > max_oc_len) {
            max_oc_len = len;
        }
    }

    /**
     * Opcode whose operands are decoded by two kinds in order, each ending with its own info call
     * and so its own listing line.
     */
    private void addOpCode(final int opcode, final String name, final int eater1, final int eatern) {
        oc_names[opcode]         = name;
        oc_eaters[opcode]        = OP_MULTI;
        oc_eaters_multi[opcode]  = new int[2];
        oc_eaters_multi[opcode][0] = eater1;
        oc_eaters_multi[opcode][1] = eatern;

        int len;

        if ((len = name.length()) > max_oc_len) {
            max_oc_len = len;
        }
    }

    /**
     * Renders the listing. Each line has "P:" and the instruction offset, up to six byte columns,
     * the mnemonic padded to max_oc_len, and the operand text. Every consumed offset is mapped to
     * the current line number.
     */
    public static class Context extends SimpleContext {
        /**
         * Text of the whole method, written to the stream once at the end of disassemble.
         */
        private final StringBuffer out = new StringBuffer();
        /**
         * False until the first info call of the current instruction; later lines of the same
         * instruction are continuation lines without offset or mnemonic.
         */
        private boolean more;

        /**
         * Caller's array; entry i receives the listing line of byte i.
         */
        private final int[] offsets;
        /**
         * Number of the line now being built; info increments it after each newline.
         */
        private int         line;
        /**
         * Count of bytes already printed on the current line, used for indentation and column
         * padding.
         */
        private int         bw;

        public Context(final Disassembler dis, final DataInputStream in, final CapFile cap,
                final Lookup.Method method, final int[] offsets, final boolean[] isBytecode,
                final int initialLine) {
            super(dis, in, cap, method, isBytecode);
            this.offsets = offsets;
            line         = initialLine;
            off          = 0;
        }

        /**
         * The line is stored before delegating because the superclass read increments off; doing
         * it afterwards would tag the next offset instead.
         */
        @Override
        public int readByte() throws IOException {
            offsets[off] = line;
            return super.readByte();
        }

        @Override
        public int readOpcode() throws IOException {
            offsets[off] = line;
            return super.readOpcode();
        }

        /**
         * A short covers two offsets, and both map to the same line.
         */
        @Override
        public int readShort() throws IOException {
            offsets[off]      = line;
            offsets[off + 1] = line;
            return super.readShort();
        }

        @Override
        public int readSignedByte() throws IOException {
            offsets[off] = line;
            return super.readSignedByte();
        }

        @Override
        public int readSignedShort() throws IOException {
            offsets[off]      = line;
            offsets[off + 1] = line;
            return super.readSignedShort();
        }

        /**
         * Receives every byte as it is read. The first byte on a continuation line is preceded by
         * eight spaces, the width of "P:" plus a four-digit offset and two spaces, so the bytes
         * line up under those of the first line. Each byte then takes three characters: a space
         * and two hex digits.
         */
        @Override
        protected void biteinf(final int x) {
            if (bw == 0 && more) {
                out.append("        ");
            }

            out.append(" ");
            out.append(Helpers.toHexString(x, 2));
            bw++;
        }

        /**
         * Resets the per-instruction state and writes the offset prefix before the opcode byte is
         * read, so biteinf appends that byte right after the prefix.
         */
        @Override
        public void nextInstruction() throws IOException {
            more = false;
            bw   = 0;
            out.append("P:");
            out.append(Helpers.toHexString(off, 4));
            out.append("  ");
            super.nextInstruction();
        }

        /**
         * Completes the current line. Missing byte columns up to six are filled with three spaces
         * each; for example, two bytes printed leave four columns, or twelve spaces. A line with
         * more than six bytes gets no padding, and its text starts further right. The mnemonic
         * appears only on the first line of an instruction; later lines get blank padding of the
         * same width. A null text leaves the operand column empty.
         */
        @Override
        public void info(final String text) {
            while (bw++ < 6) {
                out.append("   ");
            }

            if (!more) {
                out.append(dis.oc_names[opcode]);
                append(out, ' ', dis.max_oc_len - dis.oc_names[opcode].length());
            } else {
                append(out, ' ', dis.max_oc_len);
            }

            if (text != null) {
                out.append(text);
            }

            out.append('\n');
            line++;
            bw     = 0;
            more = true;
        }
    }

    /**
     * Base reader that keeps the read position and fills isBytecode. Its biteinf and info hooks do
     * nothing, so by itself it only walks the bytes. Context overrides them to produce text.
     */
    public static class SimpleContext {
        /**
         * Value of the last opcode byte read, used by eat and info to index the tables.
         */
        public int opcode;
        /**
         * Offset of the current instruction's opcode byte, the base for branch targets and
         * local-variable ranges.
         */
        public int pc;
        /**
         * Offset of the next byte to read; every read method advances it by the number of bytes
         * consumed.
         */
        public int off;

        public final CapFile       cap;
        public final Lookup.Package lookup;
        public final Lookup.Method method;
        protected final Disassembler        dis;
        protected final DataInputStream     in;
        protected final boolean[]           isBytecode;

        public SimpleContext(final Disassembler dis, final DataInputStream in, final CapFile cap,
                final Lookup.Method method, final boolean[] isBytecode) {
            this.dis  = dis;
            this.in   = in;
            this.cap  = cap;
            this.method = method;
            // Field, method and class names are resolved through the package of the method's
            // class.
            this.lookup = method.clazz.pkg;
            this.isBytecode = isBytecode;
            off       = 0;
        }

        /**
         * Unsigned operand byte, 0 to 255.
         */
        public int readByte() throws IOException {
            final int x = in.readUnsignedByte();

            biteinf(x);
            isBytecode[off++] = false;

            return x;
        }

        /**
         * Same read as readByte, but marks the offset as the start of an instruction.
         */
        public int readOpcode() throws IOException {
            final int x = in.readUnsignedByte();

            biteinf(x);
            isBytecode[off++] = true;

            return x;
        }

        /**
         * Unsigned big-endian 16-bit operand, 0 to 65535. The high byte is reported first,
         * matching the byte order in the stream.
         */
        public int readShort() throws IOException {
            final int x = in.readUnsignedShort();

            biteinf((x & 0xff00) >> 8);
            biteinf(x & 0xff);
            isBytecode[off++] = false;
            isBytecode[off++] = false;

            return x;
        }

        /**
         * Signed operand byte, -128 to 127; negative values are passed to biteinf unmasked.
         */
        public int readSignedByte() throws IOException {
            final int x = in.readByte();

            biteinf(x);
            isBytecode[off++] = false;

            return x;
        }

        /**
         * Signed 16-bit operand. Masking with 0xff00 before the shift strips the sign extension,
         * so both bytes reported are in 0 to 255.
         */
        public int readSignedShort() throws IOException {
            final int x = in.readShort();

            biteinf((x & 0xff00) >> 8);
            biteinf(x & 0xff);
            isBytecode[off++] = false;
            isBytecode[off++] = false;

            return x;
        }

        protected void biteinf(final int x) {
        }

        /**
         * Saves the opcode offset in pc before reading, because branch offsets in the operands are
         * relative to the opcode byte, not to the operand.
         */
        public void nextInstruction() throws IOException {
            pc    = off;
            opcode = readOpcode();
        }

        public void info(final String text) {
        }
    }

    /**
     * Consumes the operands of the current instruction for one operand kind and writes the
     * matching listing line or lines. OP_MULTI recurses once per stored kind. A kind value not
     * handled by any case throws IllegalArgumentException.
     */
    public void eat(final int kind, final Context context) throws IOException {
        switch (kind) {
            case OP_2UDATA4 : {
                // one byte operand, its nibbles encode (m, n)
                final int   x     = context.readByte();

                context.info("m = " + ((x & 0xf0) >> 4) + ", n = " + (x & 0x0f));

                break;
            }

            case OP_SVAR16 : {
                context.info(resolveStaticFieldRef(context, context.readShort()));
                break;
            }

            case OP_IVAR16 : {
                // The field index is consumed and shown only as bytes; no name is resolved for it.
                context.readShort();

                context.info(null);

                break;
            }

            case OP_CLASSREF :
                context.info(resolveClassRef(context, context.readShort()));
                break;

            case OP_ATYPE_SPECIAL : {
                context.readByte();

                context.info(null);

                break;
            }

            case OP_METHREF :
                context.info(resolveMethodRef(context, context.readShort()));
                break;

            case OP_ATYPE : {
                context.readByte();

                context.info(null);

                break;
            }

            case OP_UDATA16 : {
                context.readShort();

                context.info(null);

                break;
            }

            case OP_LVAR8 :
                context.info(resolveLocalVar(context, context.readByte()));
                break;

            case OP_IVAR8 : {
                context.readByte();
                context.info(null);
                break;
            }

            case OP_VMETHREF :
                context.info(resolveVMethodRef(context, context.readShort()));
                break;

            case OP_SDATA8 :
                // Width 2 is the hex digit count passed on for a one-byte value, and width 4 is
                // used for shorts.
                context.info(value(context.readSignedByte(), 2));
                break;

            case OP_CODE16 :
                // Branch offsets are signed and relative to pc; the text shows both the signed
                // distance and the absolute target.
                context.info(opcode(context.pc, context.readSignedShort()));
                break;

            case OP_SDATA16 :
                context.info(value(context.readSignedShort(), 4));
                break;

            case OP_CODE8 :
                context.info(opcode(context.pc, context.readSignedByte()));
                break;

            case OP_DATA32 : {
                // The 32-bit constant is read as two shorts, so its four bytes appear on the line
                // while the text column stays empty.
                context.readShort();
                context.readShort();

                context.info(null);

                break;
            }

            // stableswitch operands: default offset, low, high, then high - low + 1 jump offsets.
            // With low = 2 and high = 4, three entries follow. All shorts are read signed, so
            // negative offsets and bounds print as signed values.
            case OP_STSWITCH : { // stableswitch

                // default
                int x = context.readSignedShort();

                context.info("default = " + opcode(context.pc, x));

                // low, high
                int y = context.readSignedShort();
                int z = context.readSignedShort();

                context.info("low = " + Helpers.toHexString(y, 4) + ", high = " + Helpers.toHexString(z, 4));
                // From here on z holds the number of jump entries rather than the high bound. When
                // high is below low the count is zero or negative and no entries are read.
                z = z - y + 1;

                for (int i = 0; i < z; i++) {
                    context.info(Helpers.toHexString(y + i, 4) + ": " + opcode(context.pc, context.readSignedShort()));
                }

                break;
            }

            // itableswitch operands: 16-bit default offset, 32-bit low and high, then
            // high - low + 1 16-bit jump offsets.
            case OP_ITSWITCH : { // itableswitch

                int x = context.readSignedShort();

                context.info("default = " + opcode(context.pc, x));

                // The high half is read signed and the low half unsigned, so OR-ing them gives the
                // exact 32-bit value; for example, halves 0xFFFF and 0xFFFE give -2.
                int y = (context.readSignedShort() << 16) | context.readShort();
                int z = (context.readSignedShort() << 16) | context.readShort();

                context.info("low = " + Helpers.toHexString(y, 8) + ", high = " + Helpers.toHexString(z, 8));

                // A long counter keeps the loop finite when high equals Integer.MAX_VALUE, where
                // an int counter would wrap before passing high. As with stableswitch, high below
                // low reads no entries.
                for (long i = y; i <= z; i++) {
                    context.info(Helpers.toHexString((int) i, 8) + ": " + opcode(context.pc, context.readSignedShort()));
                }

                break;
            }

            case OP_SLSWITCH : {    // slookupswitch

                // default, npairs
                int x = context.readSignedShort();
                // The pair count is unsigned, and each pair writes its own listing line.
                int y = context.readShort();
                context.info("default = " + opcode(context.pc, x) + ", " + y + " pairs");

                for (int i = 0; i < y; i++) {
                    // Java evaluates concatenation operands left to right, so the match value is
                    // read before its jump offset, as in the stream.
                    context.info(Helpers.toHexString(context.readShort(), 4) + ": "
                            + opcode(context.pc, context.readSignedShort()));
                }

                break;
            }

            case OP_IMETHREF : {
                // The first operand byte is consumed and shown as hex only. The class-ref index
                // and the method token follow, read left to right in the argument list.
                context.readByte();

                context.info(resolveIMethodRef(context, context.readShort(), context.readByte()));
                break;
            }

            case OP_LVAR_0 :
                context.info(resolveLocalVar(context, 0));
                break;

            case OP_LVAR_1 :
                context.info(resolveLocalVar(context, 1));
                break;

            case OP_LVAR_2 :
                context.info(resolveLocalVar(context, 2));
                break;

            case OP_LVAR_3 :
                context.info(resolveLocalVar(context, 3));
                break;

            case OP_MULTI :
                for (int i = 0; i < oc_eaters_multi[context.opcode].length; i++) {
                    eat(oc_eaters_multi[context.opcode][i], context);
                }
                break;

            case OP_NONE :
                context.info(null);
				break;
			default:
				throw new IllegalArgumentException();
        }
    }

    /**
     * Formats a relative branch as a sign, the distance, and the absolute offset. For example, pc
     * 0x10 with offset -3 gives "-3" and a target of offset 0x0D; with offset 0 it gives "+0".
     */
    private static String opcode(final int pc, final int off) {
        return (off < 0 ? "-" : "+") + Math.abs(off) + " (P:" + Helpers.toHexString(pc + off, 4) + ")";
    }

    /**
     * Appends ch len times; a zero or negative len appends nothing.
     */
    private static void append(final StringBuffer buf, final char ch, int len) {
        while (len-- > 0) {
            buf.append(ch);
        }
    }

    /**
     * Shows a constant in decimal and then in hex with len digits passed to Helpers.toHexString.
     */
    private String value(final int value, final int len) {
        return value + " (0x" + Helpers.toHexString(value, len) + ")";
    }

    /**
     * The pool entry is cast without a tag check, so a non-static-field entry raises
     * ClassCastException. Fields in this package are looked up by their offset. Imported fields
     * are shown as the package AID in hex, "::", the class token, ".", and the field token.
     */
    private String resolveStaticFieldRef(final Context context, final int idx) {
        final CPStaticFieldref   svar =
                (CPStaticFieldref) context.cap.getConstantPoolComponent().constant_pool[idx];

        if (svar.internal) {
            final Lookup.Field f = context.lookup.getStaticField(svar.offset);

            if (f != null) {
                return f.clazz.name + "." + f.name + " (" + f.descriptor + ")";
            } else {
                return "unknown static field";
            }
        } else {
            final byte[]        pkg = context.cap.getImportComponent().packages[svar.package_token].AID;

            return Hex.toString(pkg, 0, pkg.length, 0) + "::" + svar.class_token + "." + svar.token;
        }
    }

    /**
     * Gives "unknown static method" when the entry is not a static method ref, or when an internal
     * offset has no method in the lookup.
     */
    private String resolveMethodRef(final Context context, final int idx) {
        final CPInfo info = context.cap.getConstantPoolComponent().constant_pool[idx];

        if (info.tag == CPStaticMethodref.TAG) {
            final CPStaticMethodref sm = (CPStaticMethodref) info;

            if (sm.internal) {
                final Lookup.Method m = context.lookup.getMethod(sm.offset);

                if (m != null) {
                    return m.clazz.name + "." + m.name + "; " + m.sig;
                }
            } else {
                final byte[]        pkg = context.cap.getImportComponent().packages[sm.package_token].AID;

                return Hex.toString(pkg, 0, pkg.length, 0) + "::" + sm.class_token + "(" + sm.token + ")";
            }
        }

        return "unknown static method";
    }

    /**
     * Maps a virtual method token to a method offset through the owning class's method tables,
     * then resolves that offset to a name. Interface owners, missing class entries and unmatched
     * offsets all give "unknown virtual method".
     */
    private String resolveVMethodRef(final Context context, final int idx) {
        final CPInfo info = context.cap.getConstantPoolComponent().constant_pool[idx];

        if (info.tag == CPVirtualMethodref.TAG) {
            final CPVirtualMethodref   vm  = (CPVirtualMethodref) info;
            final ClassRef cri = vm.clazz;

            if (cri.internal) {
                final ClassInterfaceInfo cii =
                        context.cap.getClassComponent().getClassInterface(cri.internal_classref);

                if (cii != null && !cii.is_interface) {
                    final ClassInfo   ci = (ClassInfo) cii;
                    final int                 off;

                    // package-visible method tokens have the high bit set
                    if ((vm.token & 0x80) != 0) {
                        // The table index is the token without its high bit, minus the table base.
                        // For example, token 0x83 with package base 1 gives index 2; the public
                        // table uses the raw token minus its own base.
                        off =
                            ci.package_virtual_method_table[(vm.token & 0x7f) - ci.package_method_table_base];
                    } else {
                        off =
                            ci.public_virtual_method_table[(vm.token) - ci.public_method_table_base];
                    }

                    final Lookup.Method m = context.lookup.getMethod(off);

                    if (m != null) {
                        return m.clazz.name + "." + m.name + "; " + m.sig;
                    }
                }
            } else {
                // For an imported class only tokens can be shown, because no method table from
                // that package is available here.
                final byte[]        pkg = context.cap.getImportComponent().packages[cri.package_token].AID;

                return Hex.toString(pkg, 0, pkg.length, 0) + "::" + cri.class_token + "(" + vm.token + ")";
            }
        }

        return "unknown virtual method";
    }

    /**
     * Same table lookup as resolveVMethodRef, but the owner comes from a class-ref pool entry and
     * the token is the instruction's last operand byte instead of being part of the pool entry.
     */
    private String resolveIMethodRef(final Context context, final int idx, final int token) {
        final CPInfo info = context.cap.getConstantPoolComponent().constant_pool[idx];

        if (info.tag == CPClassrefInfo.TAG) {
            final CPClassrefInfo   cri = (CPClassrefInfo) info;
            final ClassRef cri2 = cri.class_ref;

            if (cri2.internal) {
                final ClassInterfaceInfo cii =
                        context.cap.getClassComponent().getClassInterface(cri2.internal_classref);

                if (cii != null && !cii.is_interface) {
                    final ClassInfo   ci = (ClassInfo) cii;
                    final int                 off;

                    if ((token & 0x80) != 0) {
                        off =
                            ci.package_virtual_method_table[(token & 0x7f) - ci.package_method_table_base];
                    } else {
                        off =
                            ci.public_virtual_method_table[(token) - ci.public_method_table_base];
                    }

                    final Lookup.Method m = context.lookup.getMethod(off);

                    if (m != null) {
                        return m.clazz.name + "." + m.name + "; " + m.sig;
                    }
                }
            } else {
                final byte[]        pkg = context.cap.getImportComponent().packages[cri2.package_token].AID;

                return Hex.toString(pkg, 0, pkg.length, 0) + "::" + cri2.class_token + "(" + token
                        + ")";
            }
        }

        return "unknown interface method";
    }

    /**
     * Each index in locals holds every variable that used that slot. The first one whose range
     * start (inclusive) to end (exclusive) contains pc gives the name and signature. An index with
     * no matching range, or past the table, is reported as unknown.
     */
    private String resolveLocalVar(final Context context, final int idx) {
        if (idx < context.method.locals.length) {
            for (int j = 0; j < context.method.locals[idx].length; j++) {
                final Lookup.LocalVariable lv = context.method.locals[idx][j];

                if (context.pc >= lv.start && context.pc < lv.end) {
                    return lv.name + " (" + lv.sig + ")";
                }
            }

            return "unknown local variable";
        } else {
            return "unknown local variable";
        }
    }

    /**
     * Internal class refs are resolved by name through the package lookup. Imported ones are shown
     * as the package AID in hex, "::", and the class token. Any other pool tag, or a missing
     * class, gives "unknown class".
     */
    private String resolveClassRef(final Context context, final int idx) {
        final CPInfo info = context.cap.getConstantPoolComponent().constant_pool[idx];

        if (info.tag == CPClassrefInfo.TAG) {
            final CPClassrefInfo cri = (CPClassrefInfo) info;
            final ClassRef cri2 = cri.class_ref;

            if (cri2.internal) {
                final Lookup.Class cl = context.lookup.getClass(cri2.internal_classref);

                if (cl != null) {
                    return cl.name;
                }
            } else {
                final byte[]        pkg = context.cap.getImportComponent().packages[cri2.package_token].AID;

                return Hex.toString(pkg, 0, pkg.length, 0) + "::" + cri2.class_token;
            }
        }

        return "unknown class";
    }
}
