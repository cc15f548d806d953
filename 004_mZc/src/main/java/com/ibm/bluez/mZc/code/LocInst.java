/*
 * Models instructions that move values between local variable slots and the operand stack: plain
 * loads and stores, increments, header-plus-slot reference loads, and flexible loads and stores
 * whose type is resolved later. The opcode name is built from a prefix, a suffix from the value's
 * stack type and, for low slots, a short-form slot index; otherwise the slot is carried as
 * argument text. Fields are final, so setSlots builds a new instruction with the remapped slots.
 * The flexible variants consult the owning method's arguments and local variables. Once a delegate
 * is seen on the stack, they move the slot to a freshly reserved one, recorded in a map shared by
 * all instances for that method.
 */
package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.Arg;
import com.ibm.bluez.mZc.ArrayType;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.DelegateType;
import com.ibm.bluez.mZc.LocalVar;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.Type;

import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

public abstract class LocInst extends Instruction implements LocAccessInst {
    protected final Type type;

    private final int slot;

    /**
     * Builds the opcode name as prefix + suffix + optional "_slot". For a long in slot 2 this
     * gives "ld_l_2"; in slot 5, beyond the limit of 3, it gives plain "ld_l" and the slot goes
     * into args. InstructionSet.valueOf fails if no such constant exists.
     */
    private static InstructionSet chooseInstruction(Type type, int slot, String prefix) {
        String suffix = getInstructionSuffix(type);
        int maxIndex = getMaxIndex(suffix);
        return InstructionSet.valueOf(prefix + suffix + (slot <= maxIndex ? ("_" + slot) : ""));
    }

    /**
     * Short forms exist for slots 0 to 3 for long and double values and 0 to 7 otherwise.
     */
    private static int getMaxIndex(String suffix) {
        return ("_l".equals(suffix) || "_d".equals(suffix)) ? 3 : 7;
    }

    private final String args;

    static {
        registerContainer(LocInst.class, Category.access_stk);
    }

    private LocInst(Type type, int slot, String prefix) {
        super(chooseInstruction(type, slot, prefix));
        this.type = type;
        this.slot = slot;
        // Mirrors the choice in chooseInstruction: the slot appears as argument text only when the
        // short form was not used, e.g. an int in slot 9 yields opcode "ld" with args "9".
        this.args = (slot > getMaxIndex(getInstructionSuffix(type))) ? ("" + slot) : "";
    }

    /**
     * Used by subclasses that pick the opcode and argument text themselves, bypassing the
     * short-form logic.
     */
    private LocInst (Type type, int slot, InstructionSet instrSet, String args) {
        super(instrSet);
        this.type = type;
        this.slot = slot;
        this.args = args;
    }

    /**
     * Maps the stack type to an opcode suffix; int values use no suffix, and both reference kinds
     * r and R share "_r". Any other stack type is rejected.
     */
    private static String getInstructionSuffix(Type type) {
        switch (type.toStackType()) {
        case dd:  return "_d";
        case ll:  return "_l";
        case i:   return "";
        case r:
        case R:   return "_r";
        default:  throw new IllegalStateException(
                          "Unsupported type (to load/store local variable on stack): " + type);
        }
    }

    public String getArgsAsString() {
        return args;
    }

    public Type getType() {
        return type;
    }

    public int getSlot() {
        return slot;
    }

    /**
     * Single-element array; LoadRef overrides this to expose its second slot.
     */
    public int[] getSlots() {
        return new int[] { getSlot() };
    }

    public static class Store extends LocInst {
        public Store (Type type, int slot) {
            super(type, slot, "st");
        }

        /**
         * Remapping produces a new Store at the first given slot rather than changing this one.
         */
        @Override public Instruction setSlots(int[] slots) {
            return new Store(type, slots[0]);
        }

        /**
         * A store consumes a value of the local's stack type from the stack.
         */
        public void modify (Stack stack) {
            stack.pop(type.toStackType());
        }
    }

    public static class Load extends LocInst {
        public Load (Type type, int slot) {
            super(type, slot, "ld");
        }

        @Override public Instruction setSlots(int[] slots) {
            return new Load(type, slots[0]);
        }

        public void modify (Stack stack) {
            stack.push(type.toStackType());
        }
    }

    public static class Incr extends LocInst {
        /**
         * Amount added to the local, also emitted after the slot in the argument text.
         */
        private final int incr;

        static {
            registerContainer(Incr.class, Category.incdec);
        }

        private Incr (Type type, int slot, int incr) {
            // SHORT_T uses inc; every other type, including INT_T, uses inc_l. Args read "slot,
            // incr", e.g. "4, -1".
            super(type, slot, type.equals(Type.SHORT_T) ? InstructionSet.inc : InstructionSet.inc_l,
                  Integer.toString(slot) + ", " + Integer.toString(incr));
            this.incr = incr;
        }

        /**
         * Increments that fit a signed byte, -128..127, become one Incr; larger ones expand to
         * load, push constant, add, store. For INT_T with incr 200 that is Load, LdcInst.Int(200),
         * add_l and Store on the same slot; other types use the short constant and add.
         */
        public static Instruction[] getIncSequence(Type type, int slot, int incr) {
            if (-0x80 <= incr && incr <= 0x7f)
                return new Instruction[] { new Incr(type, slot, incr) };
            else if (type.equals(Type.INT_T)) {
                return new Instruction[] {
                        new Load(type, slot),
                        new LdcInst.Int(incr),
                        new ArithInstr.Int(InstructionSet.add_l),
                        new Store(type, slot)
                       };
            } else {
                return new Instruction[] {
                        new Load(type, slot),
                        new LdcInst.Short(incr),
                        new ArithInstr.Short(InstructionSet.add),
                        new Store(type, slot)
                    };
            }
        }

        public Instruction setSlots(int[] slots) {
            return new Incr(type, slots[0], incr);
        }
    }

    public static class LoadRef extends LocInst {
        /**
         * Second slot read by the instruction, listed first in the argument text.
         */
        private final int slotForHeader;
        
        static {
            registerContainer(LocInst.LoadRef.class, Category.make_lref);
        }

        public LoadRef(Type type, int slot, int slotForHeader) {
            // Argument text is "header,slot", e.g. "3,5" for slot 5 and header slot 3.
            super(type, slot, chooseInstruction(type), String.valueOf(slotForHeader) + "," + slot);
            this.slotForHeader = slotForHeader;
        }

        /**
         * Opcode is always a ref-load form, e.g. "ld_i_ref" for an 'i' type.
         */
        private static InstructionSet chooseInstruction(Type type) {
            String suffix = getInstructionSuffix(type);
            return InstructionSet.valueOf("ld" + suffix + "_ref");
        }

        /**
         * Unlike the outer suffix mapping, this one works on the raw type character and gives ints
         * and bytes explicit suffixes; 'u' shares "_i" and 'c' shares "_b".
         */
        private static String getInstructionSuffix(Type type) {
            String suffix;
            switch (type.getType()) {
            case 'i': case 'u': suffix = "_i"; break;
            case 'l':           suffix = "_l"; break;
            case 'd':           suffix = "_d"; break;
            case 'L':           suffix = "_r"; break;
            case 'b': case 'c': suffix = "_b"; break;
            default:
                throw new IllegalStateException("Unsupported type for ld.*.ref instruction: " + type);
            }
            return suffix;
        }

        /**
         * Order is value slot then header slot, the order setSlots expects back.
         */
        public int[] getSlots() {
            return new int[] { super.getSlot(), slotForHeader };
        }

        public Instruction setSlots(int[] slots) {
            // Rejects any array not holding exactly those two slots.
            if (slots.length != 2) {
                throw new IllegalArgumentException("LoadRef (ld_ref) instruction requires two slot indices.");
            }
            return new LoadRef(type, slots[0], slots[1]);
        }
    }

    private static abstract class LocFlex extends LocInst implements FlexStackInstr {
        /**
         * Same value as the parent's private slot, kept here for the type lookups.
         */
        private final int slot;
        protected final MethodMember method;
        // Map: Method -> Slot -> Delegate Slot
        private final static Map<MethodMember, Map<Integer, Integer>> delegateNewSlots =
                new HashMap<MethodMember, Map<Integer, Integer>>();

        /**
         * Declared as OBJECT_T with the given prefix, so the opcode is a reference load or store
         * until getInstructions substitutes a delegate form.
         */
        public LocFlex(int slot, MethodMember method, String prefix) {
            super(ClazzType.OBJECT_T, slot, prefix);
            this.slot = slot;
            this.method = method;
        }

        /**
         * Empty override, so no container check runs for these instructions.
         */
        protected void checkContainer() { }

        /**
         * True for class types whose stack type is dd, i.e. locals already sized like a delegate.
         */
        private static boolean isDelegateStoredAsObject(Type type) {
            return type instanceof ClazzType && StackType.dd.equals(type.toStackType());
        }

        protected Type findActualTypeArgs() {
            // Walks the signature adding each argument's slot count, starting from 1 in non-static
            // methods. For args (long a, int b) in an instance method, where a takes two slots, a
            // starts at 1 and b at 3. Returns null when the slot starts no argument.
            int idx = method.isStatic() ? 0 : 1;
            for (Arg argument : method.getSignature().getArgs()) {
                if (idx == slot)
                    return argument.getType();
                else
                    idx += argument.getType().getSlotCount();
            }
            return null;
        }

        protected Type findActualTypeLocs() {
            // Returns null both when no local uses the slot and when two or more do, so an
            // ambiguous slot gives no type.
            Type localVarType = null;
            for (LocalVar var : method.getLocalVars()) {
                if (var.getSlot() == slot) {
                    if (localVarType != null) {
                        return null;
                    } else
                        localVarType = var.getType();
                }
            }
            return localVarType;
        }

        /**
         * Returns the first non-null value, or null if all are null.
         */
        private static <T> T coalesce(T... ts) {
            for (T t : ts)
                if (t != null)
                    return t; 
            return null;
        }

        protected Type findActualType() {
            // An argument type wins over a local type, and the declared OBJECT_T is the fallback.
            return coalesce(findActualTypeArgs(), findActualTypeLocs(), type);
        }

        private static Map<Integer, Integer> delegateNewSlots(MethodMember method) {
            // Lazily creates the per-method map; the outer map is static, so a remapping persists
            // across all flexible instructions of the same method.
            if (!delegateNewSlots.containsKey(method))
                delegateNewSlots.put(method, new HashMap<Integer, Integer>());
            return delegateNewSlots.get(method);
        }

        @Override
        public Instruction[] getInstructions(StackState before, StackState after) {
            Map<Integer, Integer> methodDelegateNewSlots = delegateNewSlots(method);
            // A slot already remapped by an earlier instruction is rewritten even when this stack
            // transition shows no delegate, keeping loads and stores of one local consistent.
            if (isDelegate(before, after) || methodDelegateNewSlots.containsKey(slot)) {
                // Argument slots are mapped to themselves, so they are not moved to a new slot.
                if (findActualTypeArgs() != null)
                    delegateNewSlots(method).put(slot, slot);
                if (!methodDelegateNewSlots.containsKey(slot)) {
                    // The new slot is the method's current local slot count, just past the last
                    // used one.
                    int newSlot = method.getLocalSlots();
                    methodDelegateNewSlots.put(slot, newSlot);
                    fixLocalVar(method, slot, newSlot);
                }
                return new Instruction[] {
                           getNewInstruction(DelegateType.DELEGATE_T, methodDelegateNewSlots.get(slot))
                       };
            }
            // Null means no replacement; the instruction stays as it is.
            return null;
        }

        // Reserve room for the delegate and add correct LocalVar for in-sequence store/load ops
        private void fixLocalVar(MethodMember method, int slot, int newSlot) {
            // Grows the local area by the dd size from the new slot onward.
            method.setLocalSlots(newSlot + StackType.dd.getSlots());
            for (ListIterator<LocalVar> itr = method.getLocalVars().listIterator(); itr.hasNext();) {
                LocalVar var = itr.next();
                // Only the first local at the old slot whose type is already dd-sized is moved; it
                // keeps its name and range.
                if (var.getSlot() == slot && isDelegateStoredAsObject(var.getType())) {
                    itr.set(new LocalVar(var.getName(), var.getType(), var.getStart(), var.getEnd(), newSlot));
                    return;
                }
            }
            // Otherwise an unnamed DELEGATE_T local is registered at the new slot.
            method.addLocalVar(new LocalVar(DelegateType.DELEGATE_T, newSlot));
        }

        protected abstract boolean isDelegate(StackState before, StackState after);
        protected abstract LocInst getNewInstruction(Type type, int newSlot);
    }

    public static class LoadFlex extends LocFlex {
        public LoadFlex(int slot, MethodMember method) {
            super(slot, method, "ld");
        }

        public void modify (Stack stack) {
            // Type is resolved on each call from arguments, then locals, then OBJECT_T.
            stack.push(findActualType().toStackType());
        }

        @Override protected LocInst getNewInstruction(Type type, int newSlot) {
            return new Load(type, newSlot);
        }

        @Override protected boolean isDelegate(StackState before, StackState after) {
            // A load counts as a delegate when it leaves dd on top of the stack.
            return StackType.dd.equals(after.last());
        }

        public Instruction setSlots(int[] slots) {
            return new LoadFlex(slots[0], method);
        }
    }

    public static class StoreFlex extends LocFlex {
        public StoreFlex(int slot, MethodMember method) {
            super(slot, method, "st");
        }

        public void modify (Stack stack) {
            stack.pop(findActualType().toStackType());
        }

        @Override protected LocInst getNewInstruction(Type type, int newSlot) {
            return new Store(type, newSlot);
        }

        @Override protected boolean isDelegate(StackState before, StackState after) {
            // A store counts as a delegate when dd is on top before it runs.
            return StackType.dd.equals(before.last());
        }

        public Instruction setSlots(int[] slots) {
            return new StoreFlex(slots[0], method);
        }

        @Override
        public Instruction[] getInstructions(StackState before, StackState after) {
            // An untyped reference store is recorded as a local holding a delegate array
            if (before.last().equals(StackType.R) && findActualTypeArgs() == null && findActualTypeLocs() == null) { 
                method.addLocalVar(new LocalVar(
                        new ArrayType(
                           DelegateType.DELEGATE_T
                        ), 
                    getSlot()));
                // Returns itself unchanged; the slot is not remapped, only the new local is
                // recorded.
                return new Instruction[]{ this };
            }
            // Otherwise delegate detection and remapping proceed as in LocFlex.
            return super.getInstructions(before, after);
        }
    }
}
