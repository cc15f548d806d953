/*
 * Decodes a CIL method body into instructions and infers the type of every value on the evaluation
 * stack at the entry of each instruction. UntypedCode splits the bytes into Instruction objects
 * with address/index maps. Method.analyseDataTypeFlow walks them once in order, applying each
 * opcode's StackModifier to a Stack of track-variable ids. States meeting at branch targets and
 * catch handlers are joined through the union-find in TrackContext, so a NULL takes its concrete
 * type from later uses. Code keeps the resulting StackState array plus branch origins for
 * traverseBack, and Resolver supplies details that instructions name only by table index.
 */
package com.ibm.bluez.mZc.cli;

import com.ibm.bluez.mZc.ConverterException;
import com.ibm.bluez.mZc.NotSupportedException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * CIL conversion information.
 * 
 */
abstract class CIL {

	// Some common stack modifiers
	private static final StackModifier NOP = new DoesntChangeStack();
	/**
	 * Empties the stack; used by endfinally, leave and leave.s.
	 */
	private static final StackModifier CLEAR = new ClearStack();

	/**
	 * Operand types accepted by arithmetic, shifts, numeric comparisons and conversions;
	 * floating-point opcodes have no stack modifier and fail during analysis.
	 */
	private static final StackType[] NUMERIC = { StackType.int32, StackType.int64 };
	/**
	 * Pops one int32 or int64 and pushes int32, so conv.i4 applied to an int64 leaves an int32 on
	 * the stack.
	 */
	private static final StackModifier CONV_32 = Combiner.combine(Operation.popAny.useType(NUMERIC),
			Operation.push.useType(StackType.int32));
	/**
	 * Native-size conversions are tracked as 32-bit values.
	 */
	private static final StackModifier CONV_NATIVE = CONV_32;

	/**
	 * Same as CONV_32, but the result is int64.
	 */
	private static final StackModifier CONV_64 = Combiner.combine(Operation.popAny.useType(NUMERIC),
			Operation.push.useType(StackType.int64));

	/**
	 * Types of values on the internal bytecode stack.
	 */
	enum StackType {
		/**
		 * The constructor argument is the slot width: int64 and D take two slots, the others one.
		 * NewArrModifier, LdelemaModifier and getReferenceType pair D with DA for arrays and DR
		 * for references, and pair O, int32 and int64 with R references.
		 */
		int32(1), int64(2), O(1), R(1), D(2), DA(1), DR(1), NULL(1); // Null
																		// object
																		// reference
		private final int slots;

		StackType(int slots) {
			this.slots = slots;
		}

		public int getSlots() {
			return slots;
		}

		/**
		 * One-way widening used to refine a value: NULL may become O, D or DA, and DA may become
		 * O. No type is convertible to itself, so callers test equality separately;
		 * NULL.isConvertibleTo(D) is true while D.isConvertibleTo(NULL) is false.
		 */
		protected boolean isConvertibleTo(StackType type) {
			return this == NULL && (type == O || type == D || type == DA) || this == DA
					&& type == O;
		}

		/**
		 * Can states of single variable be of regarded types?
		 */
		protected static boolean areCompatible(StackType type1, StackType type2) {
			// Equal or states of the same variable can be constrained further
			// (NULL or DELEGATE) in the future.
			return type1 == type2 || type1.isConvertibleTo(type2)
					|| type2.isConvertibleTo(type1);
		}

		/**
		 * Maps a value type to the type of its address, as ldobj and stobj need: int32, int64 and
		 * O give R, and D gives DR. Every other type, such as NULL or R itself, throws
		 * IllegalArgumentException.
		 */
		protected StackType getReferenceType() {
			switch (this) {
			case int32:
			case int64:
			case O:
				return R;
			case D:
				return DR;
			default:
				throw new IllegalArgumentException("Unable to create reference to stack type: "
						+ this.name());
			}
		}

	}

	/**
	 * Immutable snapshot of the stack types at one instruction's entry, bottom first, so last() is
	 * the top; the constructor copies the collection, so later changes to the source do not show
	 * here.
	 */
	static class StackState implements Iterable<StackType> {
		private final List<StackType> stack;

		public StackState(Collection<StackType> stack) {
			this.stack = Collections.unmodifiableList(new ArrayList<StackType>(stack));
		}

		public Iterator<StackType> iterator() {
			return stack.iterator();
		}

		public List<StackType> getStack() {
			return stack;
		}

		/**
		 * last, nextToLast and thirdLast index from the end and throw IndexOutOfBoundsException
		 * when the stack holds fewer than one, two or three items.
		 */
		public StackType last() {
			return stack.get(stack.size() - 1);
		}

		public StackType nextToLast() {
			return stack.get(stack.size() - 2);
		}

		public StackType thirdLast() {
			return stack.get(stack.size() - 3);
		}

		@Override
		public String toString() {
			return stack.toString();
		}
	}

	/**
	 * Bytecode address range of a try block and the address where its handler begins. handlerStart
	 * must be an instruction address, because fillStackStateForCatchBlocks looks it up in
	 * indexByAddress.
	 */
	static abstract class ExceptionHandler {
		private final int tryStart;
		private final int tryEnd;
		private final int handlerStart;

		public ExceptionHandler(int tryStart, int tryEnd, int handlerStart) {
			super();
			this.tryStart = tryStart;
			this.tryEnd = tryEnd;
			this.handlerStart = handlerStart;
		}

		public int getTryStart() {
			return tryStart;
		}

		public int getTryEnd() {
			return tryEnd;
		}

		public int getHandlerStart() {
			return handlerStart;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			// Comparing concrete classes keeps a FinallyClause from equalling an ExceptionCatcher
			// with the same three addresses.
			if (o == null || getClass() != o.getClass())
				return false;

			ExceptionHandler that = (ExceptionHandler) o;

			if (handlerStart != that.handlerStart)
				return false;
			if (tryEnd != that.tryEnd)
				return false;
			if (tryStart != that.tryStart)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Hashes the same three fields that equals compares, with a multiplier of 31, so equal
			// handlers hash alike.
			int result = tryStart;
			result = 31 * result + tryEnd;
			result = 31 * result + handlerStart;
			return result;
		}
	}

	/**
	 * Adds the end address of the handler body; both the try range and the handler range are
	 * half-open, with the end excluded.
	 */
	static class FinallyClause extends ExceptionHandler {
		private final int handlerEnd;

		public FinallyClause(int tryStart, int tryEnd, int handlerStart, int handlerEnd) {
			super(tryStart, tryEnd, handlerStart);
			this.handlerEnd = handlerEnd;
		}

		/**
		 * For example, with try 0x0010-0x0020, address 0x001f is protected and 0x0020 is not.
		 */
		public boolean protects(int adr) {
			return getTryStart() <= adr && adr < getTryEnd();
		}

		public boolean contains(int adr) {
			return getHandlerStart() <= adr && adr < getHandlerEnd();
		}

		public int getHandlerEnd() {
			return handlerEnd;
		}

		@Override
		public String toString() {
			// Prints each address as four hex digits, such as try{0x0010-0x0020}
			// finally{0x0020-0x0030}.
			return String.format("try{0x%04x-0x%04x} finally{0x%04x-0x%04x}", getTryStart(),
					getTryEnd(), getHandlerStart(), getHandlerEnd());
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;
			// super.equals already checks the class and the three shared addresses, so only
			// handlerEnd remains to compare.
			if (!super.equals(o))
				return false;

			FinallyClause that = (FinallyClause) o;

			if (handlerEnd != that.handlerEnd)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Extends the parent hash with handlerEnd so it stays consistent with equals.
			int result = super.hashCode();
			result = 31 * result + handlerEnd;
			return result;
		}
	}

	/**
	 * Its handler entry starts with one O on the stack (see fillStackStateForCatchBlocks); equals
	 * and hashCode are inherited and look only at the three addresses.
	 */
	static class ExceptionCatcher extends ExceptionHandler {
		private final TableLink type;

		public ExceptionCatcher(int tryStart, int tryEnd, int handlerStart, TableLink type) {
			super(tryStart, tryEnd, handlerStart);
			this.type = type;
		}

		public TableLink getType() {
			return type;
		}
	}

	/**
	 * Stores all the data about method signature except the code.
	 */
	private static class BasicMethodInfo {
		/**
		 * ret and CallModifier skip the return value when this is null.
		 */
		private final StackType returnType; // Null for void
		/**
		 * Argument types in stack order, with the last one on top. For constructors, the first
		 * entry stands for the new object and NewObjModifier requires it to be O or D.
		 */
		private final StackType[] args;
		private final StackType[] localVars;
		/**
		 * fillStackStateForCatchBlocks iterates this unconditionally, so a method with a body
		 * needs a non-null array, possibly empty.
		 */
		private final ExceptionHandler[] handlers;

		public BasicMethodInfo(StackType returnType, StackType[] args, StackType[] localVars,
				ExceptionHandler[] handlers) {
			this.returnType = returnType;
			this.handlers = handlers;
			this.args = args;
			this.localVars = localVars;
		}
	}

	/**
	 * Method signature and, optionally, its body.
	 */
	static class MethodInfo {
		private final BasicMethodInfo basicInfo;
		private final byte[] code;

		/**
		 * Signature only: localVars, code and handlers stay null. That is enough for CallModifier
		 * and NewObjModifier, but not for createMethod, whose analysis iterates the handlers.
		 */
		public MethodInfo(StackType returnType, StackType[] args) {
			this(returnType, args, null, null, null);
		}

		public MethodInfo(StackType returnType, StackType[] args, StackType[] localVars,
				byte[] code, ExceptionHandler[] handlers) {
			this.basicInfo = new BasicMethodInfo(returnType, args, localVars, handlers);
			this.code = code;
		}

		/**
		 * Decoding and type analysis run inside the Method constructor, so malformed bytecode or
		 * stack type clashes surface as exceptions from this call.
		 */
		public Method createMethod(Resolver resolver, DebugInfo.Method debugInfo) {
			return new Method(basicInfo, code, resolver, debugInfo);
		}

		public ExceptionHandler[] getHandlers() {
			return basicInfo.handlers;
		}
	}

	/**
	 * Union-find over track variables: each pushed value gets a new id, items holds its type and
	 * dsu its parent. All ids in one set stand for one value seen along different paths, and the
	 * type stored at the root is the type of the whole set, refined as sets merge.
	 */
	private static class TrackContext {
		private final ArrayList<StackType> items = new ArrayList<StackType>();
		private final ArrayList<Integer> dsu = new ArrayList<Integer>();
		private int count = 0;

		/**
		 * Ids are handed out as 0, 1, 2 and so on, and each starts as its own root.
		 */
		public int add(StackType item) {
			items.add(item);
			dsu.add(count);
			return count++;
		}

		/**
		 * Reads the type at the set's root, not the variable's own slot.
		 */
		public StackType get(int variable) {
			return items.get(getParent(variable));
		}

		/**
		 * Recursive find; merge re-points x straight at the root (path compression) and repeats
		 * the type check on the way.
		 */
		public int getParent(int x) {
			Integer y = dsu.get(x);
			if (y != x) {
				y = getParent(y);
				merge(x, y); // Path compression
			}
			return y;
		}

		/**
		 * Links the root of v1 under the root of v2. Joining two ids already in one set does
		 * nothing, because merge then makes a root its own parent with equal types.
		 */
		public void join(int v1, int v2) {
			merge(getParent(v1), getParent(v2));
		}

		/**
		 * Makes i1 a child of i2. If the types are equal or i1 widens to i2, i2's type is kept; if
		 * i2 widens to i1, i1's type is copied to the root; anything else throws. A NULL root
		 * joined under an O root stays O, and an O root joined under a NULL root turns that root
		 * into O.
		 */
		private void merge(int i1, int i2) {
			dsu.set(i1, i2);
			StackType type1 = items.get(i1);
			StackType type2 = items.get(i2);
			if (!(type1 == type2 || type1.isConvertibleTo(type2))) {
				if (type2.isConvertibleTo(type1))
					items.set(i2, type1); // Make sure type is set properly for
											// NULL (some null converted to DA,
											// O or D depending on parent
											// usage)
				else
					throw new IllegalStateException(String.format(
							"Type %s and %s are not stack-compatible.", type1, type2));
			}
		}

		/**
		 * Compresses every path once, so each id points straight at its root before the final
		 * types are read.
		 */
		public void prepare() {
			for (int x = 0; x < count; x++)
				getParent(x);
		}
	}

	/**
	 * Analyses the body once at construction and keeps the typed Code; context exists only while
	 * analyseDataTypeFlow runs and is null afterwards.
	 */
	static class Method {
		private final Code code;
		private final BasicMethodInfo info;

		private TrackContext context;

		private Method(BasicMethodInfo info, byte[] code, Resolver resolver,
				DebugInfo.Method debugInfo) {
			this.info = info;
			UntypedCode cilCode = new UntypedCode(code, debugInfo);
			// info must be assigned before this call, because the analysis reads handlers,
			// argument types and local types from it. this is passed so traverseBack can replay
			// instructions later.
			this.code = new Code(cilCode, analyseDataTypeFlow(cilCode, resolver, debugInfo), this);
		}

		/**
		 * Merges a stack that reaches instruction addIndex into its recorded entry state. The
		 * first arrival is copied id by id, so the recorded and incoming states share track
		 * variables. Later arrivals must have the same depth and have each slot joined, so a NULL
		 * on one path and an O on another both end up O.
		 */
		private static void update(Stack[] states, int addIndex, Stack state, UntypedCode cilCode,
				TrackContext context) {
			if (states[addIndex] == null) {
				states[addIndex] = new Stack(context);
				states[addIndex].addAll(state);
			} else if (!state.equals(states[addIndex])) {
				Stack oldState = states[addIndex];
				// Depth differences between paths cannot be reconciled; the error reports the
				// instruction and its address.
				if (oldState.size() != state.size())
					throw new IllegalStateException(
							String.format(
									"instruction %s at 0x%04x: inconsistent stack size: %s != %s.",
									cilCode.getInstruction(addIndex),
									cilCode.getAddressByIndex(addIndex), state, oldState));
				Iterator<Integer> iteratorOld = oldState.iterator();
				Iterator<Integer> iteratorNew = state.iterator();
				while (iteratorOld.hasNext()) {
					try {
						// Both iterators run bottom to top in step. Only ConverterException is
						// rewrapped with the instruction location; other exceptions pass through
						// unchanged.
						context.join(iteratorOld.next(), iteratorNew.next());
					} catch (ConverterException e) {
						throw new ConverterException(String.format(
								"instruction %s at 0x%04x: %s",
								cilCode.getInstruction(addIndex),
								cilCode.getAddressByIndex(addIndex), e.getMessage()));
					}
				}
			}
		}

		/**
		 * A single forward pass in instruction order, with no fixpoint loop. Because states share
		 * track variables, a later join also refines types recorded earlier, including at targets
		 * of backward branches.
		 */
		private StackState[] analyseDataTypeFlow(UntypedCode cilCode, Resolver resolver,
				DebugInfo.Method debugInfo) {
			// The context must exist before the catch states are filled, since their Stack objects
			// allocate ids from it.
			context = new TrackContext();
			Stack[] states = new Stack[cilCode.size()];

			// First state for 'catch' blocks is an exception instance
			fillStackStateForCatchBlocks(cilCode, states);

			// First state for every instruction is a stack from previous
			// instruction, modified by that previous instruction (i-1 modifies
			// state for i)
			Stack state = new Stack(context);
			for (int i = 0; i < cilCode.size(); i++) {
				// Records the running state as the entry of i before i changes it.
				update(states, i, state, cilCode, context);
				Instruction instr = cilCode.getInstruction(i);

				try {
					// The modifier mutates the running state in place, turning it into the exit
					// state of i.
					perform(instr, state, resolver);
				} catch (ConverterException e) {
					throw e.attachSourceInfo(cilCode.getAddressByIndex(i), debugInfo);
				} catch (RuntimeException e) {
					throw new NotSupportedException(
							"Stack tracking failed.  Maybe you're using an unsupported " +
							"language feature such as enums?");
				}
				// Branch targets receive the exit state, for example after brtrue has popped its
				// condition.
				int[] addIndices = cilCode.getBranchTargets(i);
				for (int addIndex : addIndices)
					update(states, addIndex, state, cilCode, context);

				// After br, ret, throw, leave and similar there is no fall-through. The next
				// instruction starts from whatever a branch or catch handler recorded for it, or
				// from an empty stack if nothing has; a later backward branch with a deeper stack
				// then fails the size check.
				if (instr.getInstruction().isUnconditionalControlTransfer()
						&& i + 1 < cilCode.size()) {
					// A fresh Stack copies the ids, so mutating the running state later does not
					// alter the recorded one.
					state = new Stack(context);
					if (states[i + 1] != null)
						state.addAll(states[i + 1]);
				}
			}
			context.prepare();
			// Every slot is non-null here, because update ran for each index in the loop.
			StackState[] states2 = new StackState[states.length];
			for (int i = 0; i < states.length; i++)
				states2[i] = new StackState(states[i].getItems());
			context = null;
			return states2;
		}

		/**
		 * A catch handler starts with exactly one O, the exception instance. Finally clauses are
		 * skipped, so their entry state comes from the ordinary flow.
		 */
		private void fillStackStateForCatchBlocks(UntypedCode cilCode, Stack[] states) {
			for (ExceptionHandler eh : info.handlers) {
				if (eh instanceof ExceptionCatcher) {
					Stack state = new Stack(context);
					state.push(StackType.O);
					// Stored without copying; a fall-through or branch into the handler is then
					// joined with it in update. If handlerStart is not an instruction start, get
					// returns null and unboxing throws NullPointerException.
					states[cilCode.indexByAddress.get(eh.getHandlerStart())] = state;
				}
			}
		}

		/**
		 * Shared by the analysis and by Code.traverseBack; an opcode without a modifier throws
		 * NotSupportedException from getStackModifier.
		 */
		private void perform(Instruction instr, Stack state, Resolver resolver) {
			instr.getInstruction().getStackModifier().modify(state, this, instr, resolver);
		}

		public Code getCode() {
			return code;
		}

		private StackType getReturnType() {
			return info.returnType;
		}

		/**
		 * An out-of-range index throws ArrayIndexOutOfBoundsException, which analyseDataTypeFlow
		 * turns into NotSupportedException.
		 */
		private StackType getArg(int index) {
			return info.args[index];
		}

		private StackType getLocalVar(int index) {
			return info.localVars[index];
		}
	}

	/**
	 * Decoded instructions paired with each one's entry stack state. For every branch target, it
	 * also records the lowest and highest index of the instructions that branch to it.
	 */
	static class Code extends UntypedCode {

		private final StackState[] stackState;
		private final int[] minBranchOrigin;
		private final int[] maxBranchOrigin;
		private final Method method;

		private Code(UntypedCode code, StackState[] stackState, Method method) {
			// Shares the instruction array and both maps with the decoded code instead of copying
			// them.
			super(code.instruction, code.indexByAddress, code.addressByIndex);
			this.stackState = stackState;
			this.method = method;
			if (stackState.length != code.size())
				throw new IllegalArgumentException(
						"Length of stackState array is not equal to the number of instructions.");
			// Instructions nothing branches to keep MAX_VALUE and MIN_VALUE. If instructions 3 and
			// 9 both jump to 5, minBranchOrigin[5] is 3 and maxBranchOrigin[5] is 9.
			minBranchOrigin = new int[size()];
			Arrays.fill(minBranchOrigin, Integer.MAX_VALUE);
			maxBranchOrigin = new int[size()];
			Arrays.fill(maxBranchOrigin, Integer.MIN_VALUE);
			for (int i = 0; i < size(); i++) {
				for (int j : getBranchTargets(i)) {
					minBranchOrigin[j] = Math.min(minBranchOrigin[j], i);
					maxBranchOrigin[j] = Math.max(maxBranchOrigin[j], i);
				}
			}
		}

		/**
		 * The state before the instruction at index runs.
		 */
		public StackState getStackState(int index) {
			return stackState[index];
		}

		/**
		 * One line per instruction with its entry state, each ended by CRLF.
		 */
		private String toString(int len) {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < len; i++) {
				sb.append(getInstruction(i)).append("\t\t").append(stackState[i]).append(
						"\r\n");
			}
			return sb.toString();
		}

		@Override
		public String toString() {
			return toString(size());
		}

		/**
		 * Returns the index of the earliest instruction that produced the top count values at
		 * entry to index, or -1 if straight-line replay cannot show it. It walks back while the
		 * entry types differ from base, replaying each instruction on only the part above base.
		 * With entry states [O] at 5, [O,int32] at 6 and [O,int32,int32] at 7, index 7 and count 2
		 * give 5.
		 */
		public int traverseBack(int index, int count, Resolver resolver) {
			TrackContext context = new TrackContext();
			int i = index;
			int minBranch = Integer.MAX_VALUE;
			// count must not exceed the stack depth, because subList throws outside the try block.
			final List stack = stackState[index].getStack();
			final List base = stack.subList(0, stack.size() - count);
			Stack[] dummy = new Stack[index + 1];
			// Stops at the first state, going backwards, whose types equal base; a count of 0
			// returns index at once.
			while (!stackState[i].getStack().equals(base)) {
				// A branch into i from index or later could bring values from elsewhere, so the
				// walk gives up.
				if (maxBranchOrigin[i] < index) {
					// Tracks the earliest branch source into the walked range for the final check.
					minBranch = Math.min(minBranch, minBranchOrigin[i]);
					try {
						// A fresh TrackContext keeps the replay apart from the analysis. Stepping
						// before index 0, or meeting a state that does not start with base, throws
						// and yields -1.
						Stack modifiedStack = subtract(stackState[--i].getStack(), base, context);
						method.perform(getInstruction(i), modifiedStack, resolver);
						// dummy has index+1 slots, so a target beyond index throws and yields -1;
						// targets inside the range must agree in depth through update.
						for (int j : getBranchTargets(i))
							Method.update(dummy, j, modifiedStack, this, context);
						if (!getInstruction(i).getInstruction().isUnconditionalControlTransfer())
							Method.update(dummy, i + 1, modifiedStack, this, context);
					} catch (Exception e) {
						return -1;
					}
				} else {
					return -1;
				}
			}
			// A branch from before the found start into the range means the values may have
			// another origin.
			return minBranch < i ? -1 : i;
		}

		/**
		 * Returns the part of bigStack above smallStack as a Stack with fresh track variables; for
		 * example, [O, int32, int64] minus [O] gives [int32, int64].
		 */
		private static Stack subtract(List<StackType> bigStack, List<StackType> smallStack,
				TrackContext context) {
			// If smallStack is longer than bigStack, subList throws IndexOutOfBoundsException
			// here.
			if (!smallStack.equals(bigStack.subList(0, smallStack.size())))
				throw new IllegalArgumentException(MessageFormat.format(
						"Stack {0} does not start with base {1}.", bigStack, smallStack));
			Stack res = new Stack(context);
			List subList = bigStack.subList(smallStack.size(), bigStack.size());
			res.push((StackType[]) subList.toArray(new StackType[subList.size()]));
			return res;
		}

	}

	/**
	 * Instructions decoded from raw bytes, with maps in both directions between each instruction's
	 * starting byte offset and its index.
	 */
	private static class UntypedCode {
		private final Instruction[] instruction;

		// Mapping between bytecode addresses and their index in instruction
		// array.
		// Used to resolve jump locations and exception handlers.
		private final Map<Integer, Integer> indexByAddress;
		/**
		 * Both maps hold one extra entry pairing code.length with size(), so the address after the
		 * last instruction resolves when a branch offset is computed from index + 1.
		 */
		private final Map<Integer, Integer> addressByIndex;

		private UntypedCode(Instruction[] instruction, Map<Integer, Integer> indexByAddress,
				Map<Integer, Integer> addressByIndex) {
			this.instruction = instruction;
			this.indexByAddress = indexByAddress;
			this.addressByIndex = addressByIndex;
		}

		private UntypedCode(byte[] code, DebugInfo.Method debugInfo) {
			indexByAddress = new HashMap<Integer, Integer>();
			addressByIndex = new HashMap<Integer, Integer>();
			List<Instruction> instructions = new ArrayList<Instruction>();
			// i sits on an opcode byte at the top of each iteration; the step at the end of the
			// body moves it to the instruction's last byte.
			for (int i = 0; i < code.length; i++) {
				// Converted to unsigned, so opcodes of 0x80 and above compare correctly.
				short bytecode = byteToShort(code[i]);
				int arg_idx = i + 1;
				if (bytecode == 0xfe) { // 0xfe instructions are 2-byte
					// Bytes FE 01 become 0xFE01, the ceq entry. The short cast matches the one in
					// InstructionSet, so keys above 0x7FFF still compare equal as negative shorts.
					bytecode = (short) ((bytecode << 8) + (byteToShort(code[i + 1])));
					arg_idx++;
				}
				InstructionSet instruction;
				try {
					instruction = InstructionSet.getByCode(bytecode);
				} catch (ConverterException e) {
					// Unknown opcodes report the byte offset i as their source position.
					throw e.attachSourceInfo(i, debugInfo);
				}
				int arg_length = instruction.getAdditionalByteCount();
				// Only switch has a variable length, marked by a negative count.
				if (arg_length < 0) {
					if (!instruction.equals(InstructionSet.xswitch))
						throw new IllegalStateException(
								"Unable to parse arguments of instruction " + instruction);

					// switch instruction is followed by nbr of cases
					// followed by as many relative 32 bit jump locations
					arg_length = ((int) new BinaryArrayReader(code, arg_idx).readDWord() + 1) * 4;
				}
				byte[] arg = new byte[arg_length];
				// Throws when the code ends before all the argument bytes.
				System.arraycopy(code, arg_idx, arg, 0, arg.length);
				indexByAddress.put(i, instructions.size());
				addressByIndex.put(instructions.size(), i);
				instructions.add(new Instruction(instruction, arg));
				// Skips the argument bytes and any prefix byte so the loop's i++ lands on the next
				// opcode. br at 10 with four argument bytes leaves i at 14, then 15; the two-byte
				// ldftn at 10 leaves 15, then 16.
				i += (arg.length + (arg_idx - i - 1));
			}
			addressByIndex.put(instructions.size(), code.length);
			indexByAddress.put(code.length, instructions.size());
			this.instruction = instructions.toArray(new Instruction[instructions.size()]);
		}

		public Instruction getInstruction(int index) {
			return instruction[index];
		}

		public int size() {
			return instruction.length;
		}

		/**
		 * Returns null when the address is not the start of an instruction.
		 */
		public Integer getIndexByAddress(int address) {
			return indexByAddress.get(address);
		}

		/**
		 * Unboxes, so an index outside 0..size() throws NullPointerException.
		 */
		public int getAddressByIndex(int index) {
			return addressByIndex.get(index);
		}

		// Byte in Java is signed. b = 0xff -> b = -1
		private static short byteToShort(byte b) {
			return (short) (b >= 0 ? b : (int) 256 + b);
		}

		/**
		 * Offsets are relative to the instruction after the switch. A switch at 0x20 with two
		 * cases spans 13 bytes, so offset 5 reaches 0x32. Only case targets are returned; the
		 * fall-through comes from normal flow.
		 */
		public int[] getSwitchTargetIndices(int index) {
			Instruction instruction = this.instruction[index];
			BinaryArrayReader reader = new BinaryArrayReader(instruction.getArgs(), 0);
			int nbrOfCases = (int) reader.readDWord();
			int[] targetIndices = new int[nbrOfCases];
			for (int i = 0; i < nbrOfCases; i++) {
				targetIndices[i] = indexByAddress.get(addressByIndex.get(index + 1)
						+ (int) reader.readDWord());
			}
			return targetIndices;
		}

		/**
		 * The target is the address of the next instruction plus the signed offset: br.s at 0x10
		 * with byte 0xFC (-4) reaches 0x12 - 4 = 0x0E. Non-branches yield an empty array.
		 */
		protected int[] getBranchTargets(int index) {
			Instruction instruction = this.instruction[index];

			if (instruction.getInstruction().equals(InstructionSet.xswitch)) {
				return getSwitchTargetIndices(index);
			} else if (instruction.getInstruction().isBranch()) {
				// An offset that lands inside an instruction gives a null index, and unboxing it
				// throws NullPointerException.
				return new int[] { getIndexByAddress(getAddressByIndex(index + 1)
						+ instruction.getArgAsInt()) };
			} else {
				return new int[0];
			}

		}

	}

	/**
	 * 
	 * Parsed CIL instruction.
	 */
	static class Instruction {
		/**
		 * An opcode together with its raw argument bytes.
		 */
		private final InstructionSet instruction;
		private final byte[] args;

		public Instruction(InstructionSet instruction, byte[] args) {
			this.instruction = instruction;
			this.args = args;
			// Fixed-length opcodes must come with exactly their declared argument byte count;
			// variable-length switch is not checked.
			if (args.length != instruction.getAdditionalByteCount()
					&& instruction.getAdditionalByteCount() >= 0)
				throw new IllegalArgumentException("Instruction " + instruction
						+ " must have " + instruction.getAdditionalByteCount()
						+ " argument bytes, not " + args.length + ".");
		}

		public InstructionSet getInstruction() {
			return instruction;
		}

		public byte[] getArgs() {
			// Returns a copy, so callers cannot change the stored bytes.
			return args.clone();
		}

		/**
		 * One-byte arguments are signed, so 0xFF gives -1, as short branch offsets require.
		 * Eight-byte arguments, such as those of ldc.i8, throw NotSupportedException;
		 * variable-length arguments of other sizes give -1.
		 */
		public int getArgAsInt() {
			switch (args.length) {
			case 0:
				return 0;
			case 1:
				return args[0];
			case 2:
				return new BinaryArrayReader(args, 0).readWord();
			case 4:
				return (int) new BinaryArrayReader(args, 0).readDWord();
			default:
				if (instruction.getAdditionalByteCount() < 0)
					return -1; // Primarily switch instruction
				throw new NotSupportedException("Instructions with " + args.length
						+ "-bytes arguments are not supported.");
			}
		}

		@Override
		public String toString() {
			return "[CIL]\t" + instruction.name + "\t" + (args.length > 0 ? getArgAsInt() : "");
		}

	}

	/**
	 * Stack modifier for each CIL instruction. Used to track operand types on
	 * the stack.
	 * 
	 */
	private interface StackModifier {
		/**
		 * Applies one instruction's stack effect in place and throws on a type mismatch. context
		 * supplies argument and local types; resolver supplies table-referenced signatures.
		 */
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver);
	}

	private static class DoesntChangeStack implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
		}
	}

	private static class ClearStack implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			stack.clear();
		}
	}

	/**
	 * Resolver is used to get absent information about some of the instructions
	 * such as CALL and LDFLD.
	 */
	interface Resolver {

		/**
		 * Each resolver method receives the instruction's argument read as an int table index.
		 */
		MethodInfo resolveMethodInfo(int tableIndex);

		StackType resolveFieldType(int tableIndex);

		StackType resolveType(int tableIndex);
	}

	/**
	 * Stack, maintaining track variables used by values on top the stack.
	 */
	private static class Stack extends java.util.Stack<Integer> {
		/**
		 * Holds track-variable ids, not types, and reads types through context. Ids may be shared
		 * with other Stacks, so one join refines every stack that holds them.
		 */
		private final TrackContext context;

		public Stack(TrackContext context) {
			this.context = context;
		}

		/**
		 * Bottom to top; the types are final only after TrackContext.prepare.
		 */
		public Collection<StackType> getItems() {
			List<StackType> items = new ArrayList<StackType>();
			for (Integer x : this)
				items.add(context.get(x));
			return items;
		}

		// Overload for caller convenience: the track variable is hidden
		public StackType push(StackType item) {
			super.push(context.add(item));
			return item;
		}

		public StackType popItem() {
			return context.get(pop());
		}

		public StackType peekItem() {
			return context.get(peek());
		}

		/**
		 * Pushed left to right, so the last argument ends up on top.
		 */
		public void push(StackType... stackTypes) {
			for (StackType type : stackTypes)
				push(type);
		}

		/**
		 * Checks and pops from the last argument backwards, so pop(R, O) expects O on top with R
		 * beneath it.
		 */
		public void pop(StackType... stackTypes) {
			for (int i = stackTypes.length - 1; i >= 0; i--) {
				peek(stackTypes[i]);
				pop();
			}
		}

		public StackType peekNextToLast() {
			return context.get(elementAt(size() - 2));
		}

		public StackType peekThirdLast() {
			return context.get(elementAt(size() - 3));
		}

		/**
		 * Checks the top against stackType, then joins it with a new variable of that type, so a
		 * NULL on top becomes, say, O in every stack sharing it. Delegate mismatches throw
		 * NotSupportedException and others IllegalStateException; a null stackType skips both
		 * steps.
		 */
		public StackType peek(StackType stackType) {
			if (stackType != null && !StackType.areCompatible(peekItem(), stackType)) {
				if (StackType.D.equals(stackType) || StackType.D.equals(peekItem()))
					throw new NotSupportedException(
							"Mixing delegates with other object types is not supported");
				throw new IllegalStateException(String.format(
						"Type %s expected on the stack, but %s found.", stackType, peekItem()));
			}
			if (stackType != null) {
				context.join(peek(), context.add(stackType));
			}
			return peekItem();
		}

		/**
		 * The first listed type compatible with the top wins and is joined in; with NUMERIC a NULL
		 * matches neither and throws. A null array skips the check.
		 */
		public StackType peekAny(StackType... stackTypeArr) {
			if (stackTypeArr != null) {
				StackType stackType = peekItem();
				boolean found = false;
				for (StackType type : stackTypeArr) {
					if (StackType.areCompatible(stackType, type)) {
						context.join(peek(), context.add(type));
						found = true;
						break;
					}
				}
				if (!found)
					throw new IllegalStateException("Unexcepted top stack item: " + stackType);
			}
			return peekItem();
		}

		public StackType popAny(StackType... stackTypes) {
			peekAny(stackTypes);
			return popItem();
		}

		/**
		 * Joins the two topmost variables so both operands share one type: int32 with int64 throws
		 * from merge, while NULL with O makes both O. A null array leaves the top's type
		 * unchecked.
		 */
		public void pop2same(StackType[] stackTypeArr) {
			peekAny(stackTypeArr);
			context.join(pop(), pop());
		}
	}

	/**
	 * Some common operations. Used to reduce the amount of code when accessing
	 * the stack.
	 */
	private enum Operation {
		/**
		 * Arg and Loc look these constants up by name, so the push and pop names must stay in step
		 * with them.
		 */
		push {
			public void modify(Stack stack, StackType... stackTypes) {
				stack.push(stackTypes);
			}
		},
		pop {
			public void modify(Stack stack, StackType... stackTypes) {
				stack.pop(stackTypes);
			}
		},
		popAny {
			public void modify(Stack stack, StackType... stackTypes) {
				stack.popAny(stackTypes);
			}
		};

		/**
		 * Default no-op that each constant overrides.
		 */
		public void modify(Stack stack, StackType... stackTypes) {
		}

		/**
		 * Captures the types; pop.useType(O, int32) pops int32 and then O.
		 */
		public StackModifier useType(final StackType... stackTypes) {
			return new StackModifier() {
				public void modify(Stack stack, Method context, Instruction instruction,
						Resolver resolver) {
					Operation.this.modify(stack, stackTypes);
				}
			};
		}

		/**
		 * With pop, removes one item of any type without a check.
		 */
		public StackModifier anyType() {
			return useType(new StackType[] { null });
		}

		/**
		 * peek() returns the top id, and pushing that Integer reuses it, so the copy and the
		 * original are one track variable and are refined together.
		 */
		public static StackModifier dup() {
			return new StackModifier() {
				public void modify(Stack stack, Method context, Instruction instruction,
						Resolver resolver) {
					stack.push(stack.peek());
				}
			};
		}
	}

	/**
	 * Pushes or pops the declared type of a method argument, at a fixed index or at the one in the
	 * instruction's argument; name() selects the Operation constant with the same name.
	 */
	private enum Arg {
		pop, push;

		public StackModifier useIndex(int index) {
			return getModifier(index);
		}

		public StackModifier useInstrArg() {
			return getModifier(null);
		}

		private StackModifier getModifier(final Integer index) {
			return new StackModifier() {
				public void modify(Stack stack, Method context, Instruction instruction,
						Resolver resolver) {
					Operation.valueOf(name()).modify(
							stack,
							context.getArg(index == null ? (int) instruction.getArgAsInt()
									: (int) index));
				}
			};
		}
	}

	/**
	 * Works like Arg, but for local variable types.
	 */
	private enum Loc {
		pop, push;

		public StackModifier useIndex(int index) {
			return getModifier(index);
		}

		public StackModifier useInstrArg() {
			return getModifier(null);
		}

		private StackModifier getModifier(final Integer index) {
			return new StackModifier() {
				public void modify(Stack stack, Method context, Instruction instruction,
						Resolver resolver) {
					Operation.valueOf(name()).modify(
							stack,
							context.getLocalVar(index == null ? (int) instruction.getArgAsInt()
									: (int) index));
				}
			};
		}
	}

	/**
	 * stfld pops the value (the field type, on top) and then the O object; stsfld pops only the
	 * value.
	 */
	private enum PopFld implements StackModifier {
		inst(false), stat(true);

		private final boolean isStatic;

		private PopFld(boolean isStatic) {
			this.isStatic = isStatic;
		}

		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			stack.pop(resolver.resolveFieldType(instruction.getArgAsInt()));
			if (!isStatic)
				stack.pop(StackType.O);
		}
	}

	/**
	 * ldfld replaces the O object with the field's type; ldsfld just pushes the field's type.
	 */
	private enum PushFld implements StackModifier {
		inst(false), stat(true);

		private final boolean isStatic;

		private PushFld(boolean isStatic) {
			this.isStatic = isStatic;
		}

		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			if (!isStatic)
				stack.pop(StackType.O);
			stack.push(resolver.resolveFieldType(instruction.getArgAsInt()));
		}
	}

	/**
	 * After popping the object for instance fields, pushes DR for a D field and R for any other.
	 */
	private enum PushFldAddress implements StackModifier {
		inst(false), stat(true);

		private final boolean isStatic;

		private PushFldAddress(boolean isStatic) {
			this.isStatic = isStatic;
		}

		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			if (!isStatic)
				stack.pop(StackType.O);
			if (resolver.resolveFieldType(instruction.getArgAsInt()).equals(StackType.D))
				stack.push(StackType.DR);
			else
				stack.push(StackType.R);
		}
	}

	/**
	 * any leaves the top's type unchecked but still forces both operands to agree; numeric also
	 * requires int32 or int64.
	 */
	private static class Pop2same implements StackModifier {
		private static final Pop2same any = new Pop2same(null);
		private static final Pop2same numeric = new Pop2same(NUMERIC);
		private final StackType[] allow;

		public Pop2same(StackType[] allow) {
			this.allow = allow;
		}

		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			stack.pop2same(allow);
		}
	}

	/**
	 * Pops the right operand, then requires the left one to match its type and leaves it as the
	 * result. int64 + int64 leaves int64, while an int32 beneath an int64 throws.
	 */
	private static class Pop2Push1Num implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			stack.peek(stack.popAny(NUMERIC));
		}
	}

	/**
	 * The int32 shift amount on top is popped; the shifted number stays as the result.
	 */
	private static class PopInt32PeekNum implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			stack.pop(StackType.int32);
			stack.peekAny(NUMERIC);
		}
	}

	private static class PeekNum implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			stack.peekAny(NUMERIC);
		}
	}

	/**
	 * Runs its modifiers in order on the same stack.
	 */
	private static class Combiner implements StackModifier {
		private final StackModifier[] modifiers;

		private Combiner(StackModifier... modifiers) {
			this.modifiers = modifiers;
		}

		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			for (StackModifier m : modifiers)
				m.modify(stack, context, instruction, resolver);
		}

		/**
		 * A single modifier is returned unwrapped, even a null one; that is how opcodes declared
		 * without modifiers end up with a null stackModifier.
		 */
		public static StackModifier combine(StackModifier... modifiers) {
			return modifiers.length == 1 ? modifiers[0] : new Combiner(modifiers);
		}
	}

	/**
	 * Pops the callee's argument types, last one on top, then pushes its return type unless it is
	 * void.
	 */
	private static class CallModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			MethodInfo info = resolver.resolveMethodInfo(instruction.getArgAsInt());
			stack.pop(info.basicInfo.args);
			if (info.basicInfo.returnType != null)
				stack.push(info.basicInfo.returnType);
		}
	}

	/**
	 * The first signature entry is the new object, which is not on the stack yet: args (O, int32,
	 * O) pop O and int32, then push O.
	 */
	private static class NewObjModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			MethodInfo info = resolver.resolveMethodInfo(instruction.getArgAsInt());
			if (!StackType.O.equals(info.basicInfo.args[0])
					&& !StackType.D.equals(info.basicInfo.args[0]))
				throw new IllegalStateException(
						"First constructor argument implied to be 'this' reference.");
			for (int i = info.basicInfo.args.length - 1; i >= 1; i--)
				stack.pop(info.basicInfo.args[i]);
			stack.push(info.basicInfo.args[0]);
		}
	}

	/**
	 * Pops the value as the target type, which refines a NULL, then pushes a new value of that
	 * type; a D may only be cast to D.
	 */
	private static class CastModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			StackType type = resolver.resolveType(instruction.getArgAsInt());
			if (StackType.D.equals(stack.peekItem())) {
				if (StackType.O.equals(type))
					throw new NotSupportedException(
							"Casting delegates to object types is not supported");
				else if (!StackType.D.equals(type))
					throw new NotSupportedException(
							"Casting delegates to other types is not supported");
			}
			stack.pop(type);
			stack.push(type);
		}
	}

	/**
	 * Pops the int32 length; D elements give a DA array and anything else gives O.
	 */
	private static class NewArrModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			stack.pop(StackType.int32);
			StackType type = resolver.resolveType(instruction.getArgAsInt());
			if (StackType.D.equals(type))
				stack.push(StackType.DA);
			else
				stack.push(StackType.O);
		}
	}

	/**
	 * Pops the index, then the array without a type check; a DA array yields DR and any other
	 * yields R.
	 */
	private static class LdelemaModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			stack.pop(StackType.int32);
			if (stack.popItem().equals(StackType.DA))
				stack.push(StackType.DR);
			else
				stack.push(StackType.R);
		}
	}

	/**
	 * O arrays give O elements and DA arrays give D elements; anything else, NULL included,
	 * throws.
	 */
	private static class LoadArrModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			stack.pop(StackType.int32);
			StackType type = stack.peekItem();
			if (StackType.O.equals(type)) {
				stack.pop(StackType.O);
				stack.push(StackType.O);
			} else if (StackType.DA.equals(type)) {
				stack.pop(StackType.DA);
				stack.push(StackType.D);
			} else {
				throw new IllegalStateException("Illegal array on the stack: " + type);
			}
		}
	}

	/**
	 * The stack holds array, index and value, with the value on top, so the third-last item is the
	 * array. O arrays take an O value and DA arrays take a D value.
	 */
	private static class StoreArrModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			StackType topStack = stack.peekThirdLast();
			if (StackType.O.equals(topStack))
				stack.pop(StackType.O, StackType.int32, StackType.O);
			else if (StackType.DA.equals(topStack))
				stack.pop(StackType.DA, StackType.int32, StackType.D);
			else
				throw new IllegalStateException("Unexpected array type: " + topStack);
		}
	}

	/**
	 * An R address loads an O; anything else must be DR and loads a D.
	 */
	private static class LoadIndModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			if (StackType.R.equals(stack.peekItem())) {
				stack.pop(StackType.R);
				stack.push(StackType.O);
			} else {
				stack.pop(StackType.DR);
				stack.push(StackType.D);
			}
		}
	}

	private static class LoadObjModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			StackType type = resolver.resolveType(instruction.getArgAsInt());
			stack.pop(type.getReferenceType());
			stack.push(type);
		}
	}

	private static class StoreIndModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			// It assumed that if null is stored via store indirect, it is
			// object type. Hence, to detect whether it is object or delegate,
			// look at reference type in previous item.
			if (StackType.NULL.equals(stack.peekItem())) {
				StackType type = stack.peekNextToLast();
				if (StackType.R.equals(type))
					stack.peek(StackType.O);
				else if (StackType.DR.equals(type))
					stack.peek(StackType.D);
			}
			// After the refinement above, the value's type decides whether the address beneath it
			// must be R or DR.
			if (StackType.O.equals(stack.peekItem()))
				stack.pop(StackType.R, StackType.O);
			else if (StackType.D.equals(stack.peekItem()))
				stack.pop(StackType.DR, StackType.D);
			else
				throw new ConverterException("Invalid stack layout: " + stack);
		}
	}

	/**
	 * Pops the value and the address beneath it; for int32 it pops int32 and then R.
	 */
	private static class StoreObjModifier implements StackModifier {
		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			StackType type = resolver.resolveType(instruction.getArgAsInt());
			stack.pop(type.getReferenceType(), type);
		}
	}

	/**
	 * Always throws, naming the unsupported operation.
	 */
	private static class NotSupportedModifier implements StackModifier {
		private final String operation;

		public NotSupportedModifier(String operation) {
			this.operation = operation;
		}

		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			throw new NotSupportedException("Use of unsupported " + operation + " ");
		}
	}

	/**
	 * Pushes the address of an argument or local: DR when its declared type is D, R otherwise. The
	 * index is the instruction's one-byte argument.
	 */
	private abstract static class LoadLocArgAddress implements StackModifier {
		abstract StackType getType(Method method, int index);

		public void modify(Stack stack, Method context, Instruction instruction,
				Resolver resolver) {
			if (getType(context, instruction.getArgAsInt()).equals(StackType.D))
				stack.push(StackType.DR);
			else
				stack.push(StackType.R);
		}
	}

	private static class LoadArgAddress extends LoadLocArgAddress {

		@Override
		StackType getType(Method method, int index) {
			return method.getArg(index);
		}
	}

	private static class LoadLocAddress extends LoadLocArgAddress {

		@Override
		StackType getType(Method method, int index) {
			return method.getLocalVar(index);
		}
	}

	/**
	 * Each supported opcode with its value, its argument byte count (-1 for switch) and its stack
	 * effect. Entries without a modifier decode fine but make the analysis throw
	 * NotSupportedException.
	 */
	enum InstructionSet {
		nop(0x00, NOP), 
		xbreak(0x01), // 'break' is keyword in Java
		ldarg_0(0x02, Arg.push.useIndex(0)), 
		ldarg_1(0x03, Arg.push.useIndex(1)), 
		ldarg_2(0x04, Arg.push.useIndex(2)), 
		ldarg_3(0x05, Arg.push.useIndex(3)), 
		ldloc_0(0x06, Loc.push.useIndex(0)), 
		ldloc_1(0x07, Loc.push.useIndex(1)), 
		ldloc_2(0x08, Loc.push.useIndex(2)), 
		ldloc_3(0x09, Loc.push.useIndex(3)), 
		stloc_0(0x0A, Loc.pop.useIndex(0)), 
		stloc_1(0x0B, Loc.pop.useIndex(1)), 
		stloc_2(0x0C, Loc.pop.useIndex(2)), 
		stloc_3(0x0D, Loc.pop.useIndex(3)), 
		ldarg_s(0x0E, 1, Arg.push.useInstrArg()), 
		ldarga_s(0x0F, 1, new LoadArgAddress()), 
		starg_s(0x10, 1, Arg.pop.useInstrArg()), 
		ldloc_s(0x11, 1, Loc.push.useInstrArg()), 
		ldloca_s(0x12, 1, new LoadLocAddress()), 
		stloc_s(0x13, 1, Loc.pop.useInstrArg()), 
		ldnull(0x14, Operation.push.useType(StackType.NULL)), 
		ldc_i4_m1(0x15, Operation.push.useType(StackType.int32)), 
		ldc_i4_0(0x16, Operation.push.useType(StackType.int32)), 
		ldc_i4_1(0x17, Operation.push.useType(StackType.int32)), 
		ldc_i4_2(0x18, Operation.push.useType(StackType.int32)), 
		ldc_i4_3(0x19, Operation.push.useType(StackType.int32)), 
		ldc_i4_4(0x1A, Operation.push.useType(StackType.int32)), 
		ldc_i4_5(0x1B, Operation.push.useType(StackType.int32)), 
		ldc_i4_6(0x1C, Operation.push.useType(StackType.int32)), 
		ldc_i4_7(0x1D, Operation.push.useType(StackType.int32)), 
		ldc_i4_8(0x1E, Operation.push.useType(StackType.int32)), 
		ldc_i4_s(0x1F, 1, Operation.push.useType(StackType.int32)), 
		ldc_i4(0x20, 4, Operation.push.useType(StackType.int32)), 
		ldc_i8(0x21, 8, Operation.push.useType(StackType.int64)), 
		ldc_r4(0x22), 
		ldc_r8(0x23), 
		dup(0x25, Operation.dup()), 
		pop(0x26, Operation.pop.anyType()), 
		jmp(0x27), 
		call(0x28, 4, new CallModifier()), 
		calli(0x29), 
		/**
		 * Pops the return value unless the method is void; anything left on the stack is an error.
		 */
		ret(0x2A, new StackModifier() {
			public void modify(Stack stack, Method context, Instruction instruction,
					Resolver resolver) {
				if (context.getReturnType() != null)
					stack.pop(context.getReturnType());
				if (!stack.isEmpty())
					throw new IllegalStateException(
							"Stack must be empty after Ret instruction, but contains: " + stack);
			}
		}), 
		br_s(0x2B, 1, NOP), 
		brfalse_s(0x2C, 1, Operation.pop.anyType()), 
		brtrue_s(0x2D, 1, Operation.pop.anyType()), 
		beq_s(0x2E, 1, Pop2same.any), 
		bge_s(0x2F, 1, Pop2same.numeric), 
		bgt_s(0x30, 1, Pop2same.numeric), 
		ble_s(0x31, 1, Pop2same.numeric), 
		blt_s(0x32, 1, Pop2same.numeric), 
		bne_un_s(0x33, 1, Pop2same.any), 
		bge_un_s(0x34, 1, Pop2same.numeric), 
		bgt_un_s(0x35, 1, Pop2same.numeric), 
		ble_un_s(0x36, 1, Pop2same.numeric), 
		blt_un_s(0x37, 1, Pop2same.numeric), 
		br(0x38, 4, NOP), 
		brfalse(0x39, 4, Operation.pop.anyType()), 
		brtrue(0x3A, 4, Operation.pop.anyType()), 
		beq(0x3B, 4, Pop2same.any), 
		bge(0x3C, 4, Pop2same.numeric), 
		bgt(0x3D, 4, Pop2same.numeric), 
		ble(0x3E, 4, Pop2same.numeric), 
		blt(0x3F, 4, Pop2same.numeric), 
		bne_un(0x40, 4, Pop2same.any), 
		bge_un(0x41, 4, Pop2same.numeric), 
		bgt_un(0x42, 4, Pop2same.numeric), 
		ble_un(0x43, 4, Pop2same.numeric), 
		blt_un(0x44, 4, Pop2same.numeric), 
		/**
		 * Pops the int32 selector; the case targets come from getSwitchTargetIndices.
		 */
		xswitch(0x45, -1, Operation.pop.useType(StackType.int32)), 
		ldind_i1(0x46, Operation.pop.useType(StackType.R), Operation.push.useType(StackType.int32)), 
		ldind_u1(0x47, Operation.pop.useType(StackType.R), Operation.push.useType(StackType.int32)), 
		ldind_i2(0x48, Operation.pop.useType(StackType.R), Operation.push.useType(StackType.int32)), 
		ldind_u2(0x49, Operation.pop.useType(StackType.R), Operation.push.useType(StackType.int32)), 
		ldind_i4(0x4A, Operation.pop.useType(StackType.R), Operation.push.useType(StackType.int32)), 
		ldind_u4(0x4B, Operation.pop.useType(StackType.R), Operation.push.useType(StackType.int32)), 
		ldind_i8(0x4C, Operation.pop.useType(StackType.R), Operation.push.useType(StackType.int64)), 
		ldind_i(0x4D), 
		ldind_r4(0x4E), 
		ldind_r8(0x4F), 
		ldind_ref(0x50, new LoadIndModifier()), 
		stind_ref(0x51, new StoreIndModifier()), 
		stind_i1(0x52, Operation.pop.useType(StackType.R, StackType.int32)), 
		stind_i2(0x53, Operation.pop.useType(StackType.R, StackType.int32)), 
		stind_i4(0x54, Operation.pop.useType(StackType.R, StackType.int32)), 
		stind_i8(0x55, Operation.pop.useType(StackType.R, StackType.int64)), 
		stind_r4(0x56), 
		stind_r8(0x57), 
		add(0x58, new Pop2Push1Num()), 
		sub(0x59, new Pop2Push1Num()), 
		mul(0x5A, new Pop2Push1Num()), 
		div(0x5B, new Pop2Push1Num()), 
		div_un(0x5C, new Pop2Push1Num()), 
		rem(0x5D, new Pop2Push1Num()), 
		rem_un(0x5E, new Pop2Push1Num()), 
		and(0x5F, new Pop2Push1Num()), 
		or(0x60, new Pop2Push1Num()), 
		xor(0x61, new Pop2Push1Num()), 
		shl(0x62, new PopInt32PeekNum()), 
		shr(0x63, new PopInt32PeekNum()), 
		shr_un(0x64, new PopInt32PeekNum()), 
		neg(0x65, new PeekNum()), 
		not(0x66, new PeekNum()), 
		conv_i1(0x67, CONV_32), 
		conv_i2(0x68, CONV_32), 
		conv_i4(0x69, CONV_32), 
		conv_i8(0x6A, CONV_64), 
		conv_r4(0x6B), 
		conv_r8(0x6C), 
		conv_u4(0x6D, CONV_32), 
		conv_u8(0x6E, CONV_64), 
		callvirt(0x6F, 4, new CallModifier()), 
		cpobj(0x70), 
		ldobj(0x71, 4, new LoadObjModifier()), 
		ldstr(0x72, 4, Operation.push.useType(StackType.R)), 
		newobj(0x73, 4, new NewObjModifier()), 
		castclass(0x74, 4, new CastModifier()), 
		isinst(0x75, 4, new CastModifier()), 
		conv_r_un(0x76), 
		unbox(0x79, new NotSupportedModifier("unboxing")), 
		// 'throw' is keyword in Java
		xthrow(0x7A, Operation.pop.useType(StackType.O)),
		/**
		 * Two-byte opcode with no tracked stack effect; its name does not match the
		 * unconditional-transfer pattern.
		 */
		rethrow(0xFE1A, NOP),
		ldfld(0x7B, 4, PushFld.inst), 
		ldflda(0x7C, 4, PushFldAddress.inst), 
		stfld(0x7D, 4, PopFld.inst), 
		ldsfld(0x7E, 4,  PushFld.stat), 
		ldsflda(0x7F, 4, PushFldAddress.stat), 
		stsfld(0x80, 4, PopFld.stat), 
		stobj(0x81, 4, new StoreObjModifier()), 
		conv_ovf_i1_un(0x82, CONV_32), 
		conv_ovf_i2_un(0x83, CONV_32), 
		conv_ovf_i4_un(0x84, CONV_32), 
		conv_ovf_i8_un(0x85, CONV_64), 
		conv_ovf_u1_un(0x86, CONV_32), 
		conv_ovf_u2_un(0x87, CONV_32), 
		conv_ovf_u4_un(0x88, CONV_32), 
		conv_ovf_u8_un(0x89, CONV_64), 
		conv_ovf_i_un(0x8A), 
		conv_ovf_u_un(0x8B), 
		box(0x8C, new NotSupportedModifier("boxing")), 
		newarr(0x8D, 4, new NewArrModifier()), 
		ldlen(0x8E, Operation.pop.useType(StackType.O), Operation.push.useType(StackType.int32)), 
		ldelema(0x8F, 4, new LdelemaModifier()), 
		ldelem_i1(0x90, Operation.pop.useType(StackType.O, StackType.int32), Operation.push.useType(StackType.int32)), 
		ldelem_u1(0x91, Operation.pop.useType(StackType.O, StackType.int32), Operation.push.useType(StackType.int32)), 
		ldelem_i2(0x92, Operation.pop.useType(StackType.O, StackType.int32), Operation.push.useType(StackType.int32)), 
		ldelem_u2(0x93, Operation.pop.useType(StackType.O, StackType.int32), Operation.push.useType(StackType.int32)), 
		ldelem_i4(0x94, Operation.pop.useType(StackType.O, StackType.int32), Operation.push.useType(StackType.int32)), 
		ldelem_u4(0x95, Operation.pop.useType(StackType.O, StackType.int32), Operation.push.useType(StackType.int32)), 
		ldelem_i8(0x96, Operation.pop.useType(StackType.O, StackType.int32), Operation.push.useType(StackType.int64)), 
		ldelem_i(0x97), 
		ldelem_r4(0x98), 
		ldelem_r8(0x99), 
		ldelem_ref(0x9A, new LoadArrModifier()), 
		stelem_i(0x9B), 
		stelem_i1(0x9C, Operation.pop.useType(StackType.O, StackType.int32, StackType.int32)), 
		stelem_i2(0x9D, Operation.pop.useType(StackType.O, StackType.int32, StackType.int32)), 
		stelem_i4(0x9E, Operation.pop.useType(StackType.O, StackType.int32, StackType.int32)), 
		stelem_i8(0x9F, Operation.pop.useType(StackType.O, StackType.int32, StackType.int64)), 
		stelem_r4(0xA0), 
		stelem_r8(0xA1), 
		stelem_ref(0xA2, new StoreArrModifier()), 
		/**
		 * Its argument length is known, so decoding passes, but no modifier is given.
		 */
		ldelem(0xA3, 4), 
		stelem(0xA4, 4), 
		unbox_any(0xA5), 
		conv_ovf_i1(0xB3, CONV_32), 
		conv_ovf_u1(0xB4, CONV_32),
		conv_ovf_i2(0xB5, CONV_32),
		conv_ovf_u2(0xB6, CONV_32),
		conv_ovf_i4(0xB7, CONV_32),
		conv_ovf_u4(0xB8, CONV_32),
		conv_ovf_i8(0xB9, CONV_64),
		conv_ovf_u8(0xBA), 
		refanyval(0xC2), 
		ckfinite(0xC3), 
		mkrefany(0xC6), 
		ldtoken(0xD0, 4, Operation.push.useType(StackType.O)), 
		conv_u2(0xD1, CONV_32), 
		conv_u1(0xD2, CONV_32), 
		conv_i(0xD3), 
		conv_ovf_i(0xD4, CONV_NATIVE),
		conv_ovf_u(0xD5), 
		add_ovf(0xD6, new Pop2Push1Num()), 
		add_ovf_un(0xD7, new Pop2Push1Num()),
		mul_ovf(0xD8, new Pop2Push1Num()), 
		mul_ovf_un(0xD9, new Pop2Push1Num()),
		sub_ovf(0xDA, new Pop2Push1Num()), 
		sub_ovf_un(0xDB, new Pop2Push1Num()), 
		endfinally(0xDC, CLEAR), 
		leave(0xDD, 4, CLEAR), 
		leave_s(0xDE, 1, CLEAR), 
		stind_i(0xDF), 
		conv_u(0xE0, CONV_NATIVE), //XXX: should be 64-bit on 64-bit...
		/**
		 * Compare two operands of one type and push an int32 result.
		 */
		ceq(0xFE01, Pop2same.any, Operation.push.useType(StackType.int32)), 
		cgt(0xFE02, Pop2same.numeric, Operation.push.useType(StackType.int32)), 
		cgt_un(0xFE03, Pop2same.any, Operation.push.useType(StackType.int32)), 
		clt(0xFE04, Pop2same.numeric, Operation.push.useType(StackType.int32)), 
		clt_un(0xFE05, Pop2same.numeric, Operation.push.useType(StackType.int32)), 
		ldftn(0xFE06, 4, Operation.push.useType(StackType.int32)), 
		ldvirtftn(0xFE07, 4, Operation.pop.useType(StackType.O), Operation.push.useType(StackType.int32));

		private final short opcode;
		private final int additionalByteCount;
		private final StackModifier stackModifier;
		private final boolean isBranch;
		private final boolean isUnconditionalControlTransfer;
		/**
		 * The enum name with underscores turned into dots and a leading x removed: ldc_i4_s gives
		 * ldc.i4.s and xswitch gives switch. Field initializers run before the constructor body,
		 * so the value is ready there.
		 */
		private final String name = name().replace('_', '.').replaceAll("^x", "");

		/**
		 * Opcode lookup for getByCode, filled once all constants exist.
		 */
		private static final Map<Short, InstructionSet> Instructions;

		static {
			Instructions = new HashMap<Short, InstructionSet>();
			for (InstructionSet in : InstructionSet.values()) {
				Instructions.put(in.opcode, in);
			}
		}

		/**
		 * No argument bytes and no modifier.
		 */
		private InstructionSet(int opcode) {
			this(opcode, 0, (StackModifier) null);
		}

		private InstructionSet(int opcode, int additionalByteCount) {
			this(opcode, additionalByteCount, (StackModifier) null);
		}

		private InstructionSet(int opcode, StackModifier... stackModifiers) {
			this(opcode, 0, stackModifiers);
		}

		private InstructionSet(int opcode, int additionalByteCount, StackModifier... stackModifiers) {
			// Narrowing turns 0xFE01 into a negative short, matching the same cast applied during
			// decoding.
			this.opcode = (short) opcode;
			this.additionalByteCount = additionalByteCount;
			this.stackModifier = Combiner.combine(stackModifiers);
			// Uses the Java name: only names starting with b and then g, r, l, e or n count, so
			// leave and leave.s contribute no branch targets.
			this.isBranch = name().matches("b(g|r|l|e|n).*");
			// Uses the dotted name and exact matches only, so rethrow and brtrue are not included.
			this.isUnconditionalControlTransfer = name.matches("(br\\.s|br)|ret|jmp|leave|leave\\.s|throw|end(filter|catch|finally)");
		}

		public int getAdditionalByteCount() {
			return additionalByteCount;
		}

		public static InstructionSet getByCode(short opcode) {
			InstructionSet result = Instructions.get(opcode);
			if (result == null) {
				// 0xF0 gets its own message; any other unknown value throws ConverterException
				// with its hex code.
				if (opcode == 0xF0)
					throw new NotSupportedException("Float is not supported.");
				throw new ConverterException(String.format("Unknown bytecode 0x%02X", opcode));
			}

			return result;
		}

		/**
		 * Throws for opcodes declared without a modifier.
		 */
		public StackModifier getStackModifier() {
			if (stackModifier == null)
				throw new NotSupportedException(
						"Stack modification is not specified for CIL instruction '" + name + "'");
			return stackModifier;
		}

		public boolean isBranch() {
			return isBranch;
		}

		public boolean isUnconditionalControlTransfer() {
			return isUnconditionalControlTransfer;
		}
	}

}
