/*
 * Jump, subroutine-call and switch instructions that print their target label ids as operands.
 * Each subclass implements replaceLabels to build a new instruction whose labels are looked up in
 * a map, leaving the original unchanged. Simple also models its stack effect and rewrites itself
 * when a dd operand is on top. Table and Lookup expose all their destinations through
 * MultipleTargets.
 */
package com.ibm.bluez.mZc.code;

import java.util.Map;

/**
 * BranchInst is responsible for branching code logic instruction and call instruction (jsr).
 */
public abstract class BranchInst extends Instruction {
    static {
        registerContainer(BranchInst.class, Category.branch, Category.xgoto);
    }

    private final LabelInst target;

    public BranchInst(final InstructionSet instruction_n, final LabelInst target_n) {
        super(instruction_n);
        target = target_n;
    }

    @Override
    public String getArgsAsString() {
        return target.getArgsAsString();
    }

    public LabelInst getTarget() {
        return target;
    }

    /**
     * Implementations look each label up with Map.get, so a label that is not in the map becomes
     * null in the copy.
     */
    public abstract BranchInst replaceLabels(final Map<LabelInst, LabelInst> map_n);

    public static class Simple extends BranchInst implements FlexStackInstr {
        public Simple(final InstructionSet instruction_n, final LabelInst target_n) {
            super(instruction_n, target_n);
        }

        @Override
        public BranchInst replaceLabels(final Map<LabelInst, LabelInst> map_n) {
            return new BranchInst.Simple(getSaguaroInstruction(), map_n.get(getTarget()));
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public void modify(final Stack stack_n) {
            switch (getSaguaroInstruction()) {
                case bzeq:
                case bzeq_w:
                case bzne:
                case bzne_w:
                    // peekAny is given r and i as the accepted kinds for the single operand of a
                    // zero test, and that operand is then popped.
                    stack_n.peekAny(StackType.r, StackType.i);
                    stack_n.popItem(); // value used.
                    break;

                case beq:
                case beq_w:
                case bne:
                case bne_w:
                    stack_n.peekAny(StackType.r, StackType.i);
                    // A two-operand compare pops the top value and then pops a second value of the
                    // same stack kind, so both operands must match.
                    final StackType stackType_l = stack_n.popItem();
                    stack_n.pop(stackType_l); // value used.
                    break;

                default:
                    super.modify(stack_n);
                    break;
            }

        }

        @SuppressWarnings("synthetic-access")
        @Override
        public Instruction[] getInstructions(final StackState stack_n, final StackState prevStack_n) {
            switch (getSaguaroInstruction()) {
                case bzeq:
                case bzeq_w:
                case bzne:
                case bzne_w:
                    // When the operand on top is dd, a dd2i instruction is placed before this
                    // branch; returning null keeps the branch unchanged.
                    if (StackType.dd.equals(stack_n.last())) {
                        return new Instruction[] { new ArithInstr.Short(InstructionSet.dd2i), this };
                    }
                    break;
                case beq:
                case beq_w:
                case bne:
                case bne_w:
                    if (StackType.dd.equals(stack_n.last())) {
                        // For dd operands, cmp_d and a constant 0 come first, so this same beq or
                        // bne then compares the cmp_d result with 0.
                        return new Instruction[] { new ArithInstr.Int(InstructionSet.cmp_d), new LdcInst.Short(0), this };
                    }
                    break;
                default:
                    break;
            }
            return null;
        }

    }

    public static class Sub extends BranchInst {
        static {
            registerContainer(BranchInst.Sub.class, InstructionSet.call_sub);
        }

        /**
         * Printed before the target; slot 2 with label L gives "2,  " followed by L's argument
         * text.
         */
        private final int slot;

        public Sub(final LabelInst target_n, final int slot_n) {
            super(InstructionSet.call_sub, target_n);
            slot = slot_n;
        }

        @Override
        public String getArgsAsString() {
            return slot + ",  " + getTarget().getArgsAsString();
        }

        @Override
        public BranchInst replaceLabels(final Map<LabelInst, LabelInst> map_n) {
            return new BranchInst.Sub(map_n.get(getTarget()), slot);
        }

    }

    public static interface MultipleTargets {
        public LabelInst[] getTargets();
    }

    public static class Table extends BranchInst implements MultipleTargets {
        static {
            registerContainer(BranchInst.Table.class, Category.tswtch);
        }

        /**
         * lo is printed beside the first destination, hi is kept only for the copy made by
         * replaceLabels, and getTarget() is the default case.
         */
        private int lo;
        private int hi;
        private LabelInst[] dsts;

        public Table(final int lo_n, final int hi_n, final LabelInst target_n, final LabelInst[] dsts_n) {
            super(InstructionSet.tswtch, target_n);
            this.lo = lo_n;
            this.hi = hi_n;
            this.dsts = dsts_n;
        }

        @Override
        public String getArgsAsString() {
            // With lo 3, destinations A and B and default D, the output is a leading CRLF and then
            // the lines A,3, B and D,default, each indented by four tabs and ending in CRLF. Only
            // the first line carries lo.
            final StringBuilder table = new StringBuilder();
            table.append("\r\n");
            for (int i = 0; i < dsts.length; i++) {
                table.append("\t\t\t\t").append(dsts[i].getId());
                if (i == 0)
                    table.append(',').append(lo);
                table.append("\r\n");
            }
            table.append("\t\t\t\t").append(getTarget().getId()).append(",default\r\n");
            return table.toString();
        }

        /** Returns the array of targets. */
        @Override
        public LabelInst[] getTargets() {
            return dsts;
        }

        @Override
        public BranchInst replaceLabels(final Map<LabelInst, LabelInst> map_n) {
            return new BranchInst.Table(lo, hi, map_n.get(getTarget()), replaceLabels(map_n, dsts));
        }

    }

    public static class Lookup extends BranchInst implements MultipleTargets {
        static {
            registerContainer(BranchInst.Lookup.class, Category.lswtch);
        }

        private int[] keys;
        private LabelInst[] dsts;

        public Lookup(final int[] keys_n, final LabelInst target_n, final LabelInst[] dsts_n) {
            super(InstructionSet.lswtch, target_n);
            this.keys = keys_n;
            this.dsts = dsts_n;
        }

        @Override
        public String getArgsAsString() {
            final StringBuilder lookup = new StringBuilder();
            lookup.append("\r\n");
            for (int i = 0; i < dsts.length; i++) {
                // keys must have at least as many entries as dsts, because keys[i] is read for
                // each destination. Keys 5 and 9 with destinations A and B print A,5 and B,9
                // before the default line.
                lookup.append("\t\t\t\t").append(dsts[i].getId()).append(',').append(keys[i]).append("\r\n");
            }
            lookup.append("\t\t\t\t").append(getTarget().getId()).append(",default\r\n");
            return lookup.toString();
        }

        @Override
        public LabelInst[] getTargets() {
            return dsts;
        }

        @Override
        public BranchInst replaceLabels(final Map<LabelInst, LabelInst> map_n) {
            // The keys array is passed to the copy as is, so both instructions share it.
            return new BranchInst.Lookup(keys, map_n.get(getTarget()), replaceLabels(map_n, dsts));
        }

    }

    /**
     * Builds a new array of the same length and keeps each position, so the order of destinations
     * survives relabelling.
     */
    protected static LabelInst[] replaceLabels(final Map<LabelInst, LabelInst> hashMap_n, final LabelInst[] dests_n) {
        LabelInst[] out = new LabelInst[dests_n.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = hashMap_n.get(dests_n[i]);
        }
        return out;
    }

}
