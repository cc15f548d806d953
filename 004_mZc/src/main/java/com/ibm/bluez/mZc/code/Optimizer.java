/*
 * Rewrites one method's instruction list in place through a fixed series of peephole passes chosen
 * by the optimization level, then has the method recompute its stack. Call removal and
 * array-initialiser recognition run at every level; level 1 adds nop, label, push/pop and
 * allocate-then-pop removal; level 2 adds store/load, cast-test, receiver-load and
 * constant-merging rewrites. Most passes are replacers handed to one of two replace loops: one
 * offers each adjacent pair, the other a sliding window of three or more instructions. The array
 * pass relies on removeRedundantLabels both to prune labels and to report which surviving labels
 * it may step over.
 */
package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.ArrayType;
import com.ibm.bluez.mZc.Attribute;
import com.ibm.bluez.mZc.Clazz;
import com.ibm.bluez.mZc.ClazzType;
import com.ibm.bluez.mZc.ConverterException;
import com.ibm.bluez.mZc.FieldMember;
import com.ibm.bluez.mZc.MethodMember;
import com.ibm.bluez.mZc.MethodType;
import com.ibm.bluez.mZc.Repository;
import com.ibm.bluez.mZc.TryCatchBlock;
import com.ibm.bluez.mZc.Type;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class Optimizer {
	private static final int ROM_THRESHOLD = 5;
	private final MethodMember method;

	/**
	 * Each call builds a fresh Optimizer bound to the given method, so no state carries over from
	 * one method to the next.
	 */
	public static void optimze(int optimizationLevel, MethodMember method) {
		new Optimizer(method).optimize(optimizationLevel);
	}

	private Optimizer(MethodMember method)  {
		this.method = method;
	}
	/**
	 * The pass order is fixed, and recalcStack runs last because the rewrites change which values
	 * are pushed and popped.
	 */
	private void optimize(int optimizationLevel) {
		removeRedundantCalls();
		recognizeArrayInit();

		if (optimizationLevel > 0) {
			removeNops();
			removeRedundantLabels();
			removePushPops();
			removeNewaPops();
			if (optimizationLevel > 1) {
				replaceStLds();
				replaceAsInst();
				replaceLdfThis();
				replaceStfThis();
				replaceLdcLdcOr();
			}
		}

		method.recalcStack();
	}

	private void removeNops() {
		for (Iterator<Instruction> iter = method.getCode().iterator(); iter.hasNext();) {
			Instruction inst = iter.next();
			if (InstructionSet.nop.equals(inst.getSaguaroInstruction())) {
				iter.remove();
			}
		}
	}

	/**
	 * Matches the argument order that getArrayInitInstructions pushes: data holder, its start
	 * index, the new array, index 0 and the length; the unsigned short result is popped
	 * afterwards.
	 */
	private static final MethodType COPY_DATA_SIGNATURE = new MethodType(new Type[] {ClazzType.OBJECT_T, Type.USHORT_T, ClazzType.OBJECT_T, Type.USHORT_T, Type.USHORT_T}, Type.USHORT_T);

	/**
	 * Runs only in constructors (current or former) that store to some array-typed field. Each
	 * store to an Immutable, non-delegate array field is traced back to a constant-filled new
	 * array, and that whole run is replaced by the output of getArrayInitInstructions.
	 */
	private void recognizeArrayInit() {
		if (!method.isConstructor() && !method.wasConstructor()) {
			return;
		}

		boolean initsArrays = false;
		for (Instruction instruction : method.getCode()) {
			if ((instruction instanceof FieldInst.Store || instruction instanceof FieldInst.StoreFlex) && (((FieldInst) instruction).getField().getSignature() instanceof ArrayType)) {
				initsArrays = true;
				break;
			}
		}
		if (!initsArrays) {
			return;
		}

		// Prunes unreferenced labels first so they cannot break a pattern. The returned labels
		// survive only because they carry attributes, and the backward scan steps over them.
		Set<LabelInst> removedLabels = removeRedundantLabels();
		ListIterator<Instruction> iter = method.getCode().listIterator();
		while (iter.hasNext()) {
			Instruction instruction = iter.next();
			if (instruction instanceof FieldInst.Store || instruction instanceof FieldInst.StoreFlex) {
				FieldMember field = ((FieldInst) instruction).getField();
				if ((field.getSignature() instanceof ArrayType) && (field.findAttribute("Immutable") != null) && !field.getSignature().toString().substring(0, 2).equals("d:")) { //Don't support delegate arrays
					// Index just past the store; it measures the matched run and gives the restart
					// point when nothing matches.
					int startSize = iter.nextIndex();
					int[] inits = recognizeArrayInitPattern(iter, removedLabels);
					if (inits != null && (field.findAttribute("Immutable") != null || inits.length > ROM_THRESHOLD)) {
						if (!field.isStatic() && field.isFinal() && field.findAttribute("Immutable") != null) {
							throw new ConverterException("Final immutable field must be static: " + field.fullyQualified());
						}
						// The pattern scan leaves the iterator before the matched run, so diff
						// counts the matched instructions up to the store; this loop removes them
						// before the replacement is added.
						int diff = startSize - iter.nextIndex();
						for (int i = 0; i < diff; i++) {
							iter.next(); //move forward to start index
							iter.remove();
						}
						// For an instance field, the receiver pushed before the matched run is
						// still on the stack, because the removed run starts at the size constant;
						// popping it keeps the stack balanced.
						if (!field.isStatic()) {
							iter.add(new StackInstr.Pop(1));
						}
						Instruction[] replacement = getArrayInitInstructions(field, inits);
						for (Instruction replace : replacement) {
							iter.add(replace);
						}
					} else {
						// On no match the scan has moved the iterator backwards, so restart just
						// past this store; otherwise the same store would be visited again.
						iter = method.getCode().listIterator(startSize);
					}
				}
			}
		}
	}

	/**
	 * Walks backwards from the field store, accepting array stores through either a dup or a local
	 * that holds the array, and collects constant index/value pairs until a newarray with a
	 * constant size is reached. Returns the filled array, with unset slots 0, or null if no such
	 * newarray ends the run. On success the iterator is left just before the size constant.
	 * Example: ldc 3, newa, dup, ldc 0, ldc 7, array store, dup, ldc 2, ldc 9, array store, field
	 * store gives [7, 0, 9].
	 */
	private static int[] recognizeArrayInitPattern(ListIterator<Instruction> iter, Set<LabelInst> removedLabels) {
		SortedMap<Integer, Integer> values = new TreeMap<Integer, Integer>();
		boolean foundNew = false;

		Instruction check = iter.previous(); //go to instruction before array storing
		int arrayLocation = -1;
		int size = 0;
		// If a local load feeds the store, its slot identifies every later array access. Otherwise
		// arrayLocation stays -1 and only dup-based stores match.
		if (iter.hasPrevious()) {
			check = iter.previous();
			while (removedLabels.contains(check)) {
				check = iter.previous();
			}
			if (check instanceof LocInst.Load) {
				arrayLocation = ((LocInst) check).getSlot();
			} else {
				iter.next(); //Take back to ignore instruction
			}
		}

		while (iter.hasPrevious()) {
			check = iter.previous();
			while (removedLabels.contains(check)) {
				check = iter.previous();
			}
			// With a local, the run begins by storing the newarray result into that same slot, so
			// step past it to reach the newarray.
			if (check instanceof LocInst.Store) {
				if (((LocInst) check).getSlot() != arrayLocation || !iter.hasPrevious()) {
					break;
				}
				check = iter.previous();
				while (removedLabels.contains(check)) {
					check = iter.previous();
				}
			}
			if (check instanceof ClazzInstr.NewArray) {
				if (iter.hasPrevious()) {
					check = iter.previous();
					while (removedLabels.contains(check)) {
						check = iter.previous();
					}
					// Only a constant size counts as a match; a computed size leaves foundNew
					// false and the result null.
					foundNew = check instanceof LdcInst;
					if (foundNew) {
						size = ((LdcInst) check).getValue();
					}
				}
				break;
			} else if (check instanceof ArrayInst.Store) {
				// Three more instructions (array reference, index and value) must precede the
				// array store.
				if (iter.previousIndex() < 2) {
					break;
				}
				Instruction value = iter.previous();
				while (removedLabels.contains(value)) {
					value = iter.previous();
				}
				Instruction index = iter.previous();
				while (removedLabels.contains(index)) {
					index = iter.previous();
				}
				Instruction arrayRef = iter.previous();
				while (removedLabels.contains(arrayRef)) {
					arrayRef = iter.previous();
				}
				// Operands are pushed as reference, index, value, so they are read back in
				// reverse. Index and value must be constants, and the reference must be the dup or
				// the tracked local.
				if (!(value instanceof LdcInst) || !(index instanceof LdcInst) ||
					!(arrayRef instanceof StackInstr.Dup && arrayLocation < 0) &&
					!(arrayRef instanceof LocInst.Load && ((LocInst) arrayRef).getSlot() == arrayLocation)) {

					break;
				}
				int valInt = ((LdcInst) value).getValue();
				int indexInt = ((LdcInst) index).getValue();
				// A repeated index stops the scan before any newarray is seen, so the whole
				// pattern is rejected.
				if (values.containsKey(indexInt)) {
					break;
				}
				values.put(indexInt,  valInt);
			} else {
				break;
			}
		}

		int[] initArray = null;
		if (foundNew) {
			initArray = new int[size];
			for (int i = 0; i < size; i++) {
				// Indexes at or beyond size are dropped, and indexes never stored default to 0.
				initArray[i] = values.containsKey(i) ? values.get(i) : 0;
			}
		}
		return initArray;
	}

	/**
	 * There are three outcomes. Immutable fields that are public or not final get a shared data
	 * holder loaded straight into the field. Fields without Immutable get a fresh array filled
	 * from a holder through copyData. Non-public final Immutable fields get their contents as an
	 * InitValue attribute and no instructions.
	 */
	private Instruction[] getArrayInitInstructions(FieldMember arrayField, int[] inits) {
		Type type = ((ArrayType) arrayField.getSignature()).getElementType();
		if (arrayField.isPublic() || !arrayField.isFinal() || arrayField.findAttribute("Immutable") == null) {
			FieldMember initialHolder;
			if (arrayField.findAttribute("Immutable") != null) {
				initialHolder = method.getClazz().getInitDataHolder(type, inits);
				return new Instruction[] {
									new FieldInst.Load(initialHolder),
									new FieldInst.Store(arrayField, false)
								};
			} else {
				initialHolder = method.getClazz().getInitDataHolder(type);
				int startIndex = method.getClazz().getInitDataStartIndex(initialHolder, inits);
				Clazz util = Repository.instance.getClazz(ClazzType.MOTE_UTIL_CLASS);
				if (util != null) {
					MethodMember copyData = util.findMethod("copyData", COPY_DATA_SIGNATURE);
					if (copyData != null) {
						// Stack trace: the holder and start index are pushed, then the length
						// becomes a new array. The new array is duplicated so that one copy goes
						// into the field. Pushing 0 and the length completes the copyData
						// arguments, and the call's result is then popped.
						return new Instruction[] {
										new FieldInst.Load(initialHolder),
										new LdcInst.Short(startIndex),
										new LdcInst.Short(inits.length),
										new ClazzInstr.NewArray(type),
										new StackInstr.Dup(1),
										new FieldInst.Store(arrayField, false),
										new LdcInst.Short(0),
										new LdcInst.Short(inits.length),
										new CallInst(copyData, false),
										new StackInstr.Pop(1)
									};
					} else {
						throw new ConverterException("Unable to find utility method copyData " + ClazzType.MOTE_UTIL_CLASS.getClazzName());
					}
				} else {
					throw new ConverterException("Unable to find utility class " + ClazzType.MOTE_UTIL_CLASS.getClazzName());
				}
			}
		} else {
			//Non-public, final, immutable arrays keep their data as an init value attribute, so no
			//instructions are needed here
			arrayField.addAttribute(new Attribute.InitValue(new Attribute.InitValue.Array(inits)));
		}
		return new Instruction[] {};
	}

	/**
	 * Offers each adjacent pair to every replacer. On a match, the current instruction is removed,
	 * the cursor steps back to remove the previous one, and the replacement is inserted where they
	 * stood, leaving the cursor after it.
	 */
	private static void replace(List<Instruction> code, PairReplacer... replacers) {
		ListIterator<Instruction> iter = code.listIterator();
		Instruction last = null;
		while (iter.hasNext()) {
			Instruction instr = iter.next();
			if (last != null) {
				for (PairReplacer replacer : replacers) {
					Instruction[] replacement = replacer.getReplacement(last, instr);
					if (replacement != null) {
						iter.remove();
						iter.previous();
						iter.remove();
						for (Instruction replace : replacement) {
							iter.add(replace);
						}
					}
				}
			}
			last = instr;
		}
	}

	/**
	 * Replaces ld_r_0 followed directly by a call to a method whose doNothing() holds. The load
	 * and the call are dropped and one pop per argument is emitted instead.
	 */
	private void removeRedundantCalls() {
		replace(method.getCode(), new PairReplacer() {
			@Override
			public Instruction[] getReplacement(Instruction last, Instruction instr) {
				if (InstructionSet.ld_r_0.equals(last.getSaguaroInstruction()) && instr instanceof CallInst) {
					MethodMember method = ((CallInst) instr).getMethod();
					if (method.doNothing()) {
						// Static methods skip the first declared argument; instance methods pop
						// every argument.
						int offset = method.isStatic() ? 1 : 0;
						int signatureSize = method.getSignature().getArgs().length;
						Instruction[] instructions = new Instruction[signatureSize - offset];
						for (int i = offset; i < signatureSize; i++) {
							// Pops are stored in reverse order. For an instance method with two
							// arguments, argument 0 goes to instructions[1] and argument 1 to
							// instructions[0], so argument 1, which is on top, is popped first.
							instructions[signatureSize - i - 1] = new StackInstr.Pop(method.getSignature().getArgs()[i].getType().getSlotCount());
						}

						return instructions;
					}
				}
				return null;
			}
		});
	}

	/**
	 * A local load, constant or dup followed directly by a pop of the same slot count has no net
	 * effect, so both are removed.
	 */
	private void removePushPops() {
		replace(method.getCode(), new PairReplacer() {
			@Override
			public Instruction[] getReplacement(Instruction last, Instruction instr) {
				if (instr instanceof StackInstr.Pop) {
					// MIN_VALUE never equals a real slot count, so pops after any other
					// instruction are kept.
					int lastSlotCnt = Integer.MIN_VALUE;
					if (last instanceof LocInst.Load) {
						lastSlotCnt = ((LocInst) last).getType().getSlotCount();
					} else if (last instanceof LdcInst) {
						lastSlotCnt = ((LdcInst) last).getSlotCount();
					} else if (last instanceof StackInstr.Dup) {
						lastSlotCnt = ((StackInstr.Dup) last).getSlotCnt();
					}

					if (((StackInstr.Pop) instr).getSlotCnt() == lastSlotCnt) {
						return new Instruction[0];
					}
					return null;
				}
				return null;
			}
		});
	}

	/**
	 * A store to a slot followed at once by a load of that slot becomes dup then store: the local
	 * still receives the value and a copy stays on the stack, saving the reload.
	 */
	private void replaceStLds() {
		replace(method.getCode(), new PairReplacer() {
			@Override
			public Instruction[] getReplacement(Instruction last, Instruction instr) {
				if (last instanceof LocInst.Store && instr instanceof LocInst.Load && ((LocInst) last).getSlot() == ((LocInst) instr).getSlot()) {
					return new Instruction[] {
							new StackInstr.Dup(((LocInst) last).getType().getSlotCount()),
							last
					};
				}
				return null;
			}
		});
	}

	/**
	 * Compares each window position against a fixed opcode sequence and calls genReplacement only
	 * when every position matches.
	 */
	private static abstract class SimpleMultipleReplacer implements MultipleReplacer {
		private final InstructionSet[] pattern;

		protected SimpleMultipleReplacer(InstructionSet... pattern) {
			this.pattern = pattern;
		}

		@Override
		public int getPatternSize() {
			return pattern.length;
		}

		protected abstract Instruction[] genReplacement(Instruction[] input);

		@Override
		public Instruction[] getReplacement(Instruction[] input) {
			for (int i = 0; i < input.length; i++) {
				if (!pattern[i].equals(input[i].getSaguaroInstruction())) {
					return null;
				}
			}
			return genReplacement(input);
		}
	}

	/**
	 * getReplacement returning null means no match; an empty array deletes the whole window.
	 */
	private interface MultipleReplacer {
		public int getPatternSize();
		public Instruction[] getReplacement(Instruction[] input);
	}

	/**
	 * Returning null keeps the pair; an empty array deletes both instructions.
	 */
	private interface PairReplacer {
		public Instruction[] getReplacement(Instruction last, Instruction current);
	}

	/**
	 * Slides a window over the code. When the window is full and matches, its instructions are
	 * removed from the code and the replacement is inserted; otherwise the oldest entry is
	 * dropped. Inserted instructions never enter the window, so a replacement is not matched
	 * again, and scanning resumes after it with an empty window.
	 */
	private static void replace(List<Instruction> code, MultipleReplacer repl) {
		int size = repl.getPatternSize();
		if (size < 3) {
			throw new IllegalArgumentException("Fatal error. Wrong MultipleReplacer.");
		}
		LinkedList<Instruction> instructions = new LinkedList<Instruction>();
		ListIterator<Instruction> iter = code.listIterator();
		while (iter.hasNext()) {
			instructions.add(iter.next());
			if (instructions.size() == size) {
				Instruction[] replacement = repl.getReplacement(instructions.toArray(new Instruction[size]));
				if (replacement != null) {
					instructions.clear();
					iter.remove();
					for (int i = 1; i < size; i++) {
						iter.previous();
						iter.remove();
					}
					for (Instruction replace : replacement) {
						iter.add(replace);
					}
				} else {
					instructions.remove(0);
				}
			}
			// Invariant: after each step the window holds fewer than size entries.
			if (instructions.size() >= size) {
				throw new IllegalStateException("Fatal error in multiple-replacement optimization.");
			}
		}
	}

	/**
	 * Folds a checked cast compared against null into a single instance test. The cgt_r form maps
	 * directly, while the ceq_r form also gets a logical not to invert the result.
	 */
	private void replaceAsInst() {
		replace(method.getCode(), new SimpleMultipleReplacer(InstructionSet.asinst, InstructionSet.ldc_null, InstructionSet.cgt_r) {
			@Override
			protected Instruction[] genReplacement(Instruction[] input) {
				return new Instruction[] {
					new ClazzInstr.QueryInstr(InstructionSet.isinst, ((ClazzInstr)input[0]).getType())
				};
			}
		});

		replace(method.getCode(), new SimpleMultipleReplacer(InstructionSet.asinst, InstructionSet.ldc_null, InstructionSet.ceq_r) {
			@Override
			protected Instruction[] genReplacement(Instruction[] input) {
				return new Instruction[] {
					new ClazzInstr.QueryInstr(InstructionSet.isinst, ((ClazzInstr)input[0]).getType()),
					new ArithInstr.Short(InstructionSet.lnot)
				};
			}
		});
	}

	/**
	 * A constant followed by any newa variant and a pop allocates an array that is discarded at
	 * once, so all three are removed. Matching by name prefix covers every ldc and newa form.
	 */
	private void removeNewaPops() {
		replace(method.getCode(), new MultipleReplacer() {
			@Override
			public int getPatternSize() {
				return 3;
			}
			@Override
			public Instruction[] getReplacement(Instruction[] input) {
				// getSaguaroInstruction can return null, so it is checked before name() is called.
				if (input[0].getSaguaroInstruction() != null && input[0].getSaguaroInstruction().name().startsWith("ldc")
                    && input[1].getSaguaroInstruction() != null && input[1].getSaguaroInstruction().name().startsWith("newa")
                    && InstructionSet.pop.equals(input[2].getSaguaroInstruction())) {
					return new Instruction[0];
				}
				return null;
			}
		});
	}

	private void replaceStfThis() {
	}

	/* Optimization replacing ldcs OR'd together into longer ldcs */
	private void replaceLdcLdcOr() {
		replace(method.getCode(), new MultipleReplacer() {
			@Override
			public int getPatternSize() {
				return 3;
			}

			@Override
			public Instruction[] getReplacement(Instruction[] input) {
				if (input[0] instanceof LdcInst.Short && input[1] instanceof LdcInst.MaxStack &&
					InstructionSet.or.equals(input[2].getSaguaroInstruction())) {

					LdcInst.MaxStack max = (LdcInst.MaxStack) input[1];
					// Example: a short constant 0x40 followed by a max-stack constant with low
					// byte 0x03 and then or becomes one max-stack constant built from 0x43.
					return new Instruction[] {new LdcInst.MaxStack(max.getMethod(), max.getLowByte() | ((LdcInst) input[0]).getValue())};
				}
				return null;
			}
		});
	}

	/**
	 * Collapses ld_r_0 followed by a load of an instance field into one FieldInst.Load constructed
	 * with false. Loads of static fields are left alone.
	 */
	private void replaceLdfThis() {
		replace(method.getCode(), new PairReplacer() {
			@Override
			public Instruction[] getReplacement(Instruction last, Instruction instr) {
				if (InstructionSet.ld_r_0.equals(last.getSaguaroInstruction()) && instr instanceof FieldInst.Load) {
					FieldInst field = (FieldInst) instr;
					if (!field.getField().isStatic()) {
						return new Instruction[] {new FieldInst.Load(field.getField(), false)};
					}
					return null;
				}
				return null;
			}
		});
	}

	/**
	 * Keeps every label that a branch (including multi-target branches) or a try/catch block
	 * refers to, or that carries attributes at its position; all other labels are deleted. Returns
	 * the labels kept only for their attributes, which the array scan treats as transparent.
	 */
	private Set<LabelInst> removeRedundantLabels() {
		Set<LabelInst> removedLabels = new HashSet<LabelInst>();
		Set<LabelInst> usedLabels = new HashSet<LabelInst>();
		int i = 0;
		for (Instruction instruction : method.getCode()) {
			if (instruction instanceof BranchInst) {
				usedLabels.add(((BranchInst) instruction).getTarget());
				if (instruction instanceof BranchInst.MultipleTargets) {
					usedLabels.addAll(Arrays.asList(((BranchInst.MultipleTargets) instruction).getTargets()));
				}
			}
			// i tracks the code position because attributes are looked up by index.
			if (instruction instanceof LabelInst && method.getAttrs(i).size() > 0) {
				removedLabels.add((LabelInst) instruction);
			}
			i++;
		}
		for (TryCatchBlock catcher : method.getCatchers()) {
			usedLabels.add(catcher.getStart());
			usedLabels.add(catcher.getEnd());
			usedLabels.add(catcher.getHandler());
		}

		removedLabels.removeAll(usedLabels);
		// Merged back so that labels carrying attributes survive the removal loop below.
		usedLabels.addAll(removedLabels);

		for (ListIterator<Instruction> iter = method.getCode().listIterator(); iter.hasNext();) {
			Instruction check = iter.next();
			if (check instanceof LabelInst && !usedLabels.contains(check)) {
				iter.remove();
			}
		}
		return removedLabels;
	}
}
