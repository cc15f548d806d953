package com.ibm.bluez.mZc.code;

import com.ibm.bluez.mZc.ConverterException;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for all stack manipulating instructions.
 */
public abstract class StackInstr extends Instruction {

	static {
		// The static block ties each listed category to this class, so the mapping exists once the
		// class is loaded.
		registerContainer(StackInstr.class, Category.dup, Category.dup2,
				Category.dupx, Category.pop, Category.pop2, Category.swap,
				Category.swap2);
	}

	/**
	 * Constructs representation of an instruction.
	 *
	 * @param instruction Type of the instruction.
	 */
	public StackInstr(InstructionSet instruction) {
		super(instruction);
	}

	/* (non-Javadoc)
	 * @see com.ibm.bluez.mZc.code.Instruction#getArgsAsString()
	 */
	@Override
	public String getArgsAsString() {
		return "";
	}

	/**
	 * Instruction that swaps the top most slots on the stack.
	 */
	public static class Swap extends StackInstr {
		private final int slotCnt;

		/**
		 * @param slotCnt Number of slots to swap. Can be either 1 or 2.
		 */
		public Swap(int slotCnt) {
			super(chooseInstruction(slotCnt));
			this.slotCnt = slotCnt;
		}

		/**
		 * Chooses instruction that will swap passed number of slots.
		 * 
		 * @param slotCnt Number of slots on the stack to swap.
		 * @return Instruction that swaps at most number of slots passed as slotCnt.
		 */
		private static InstructionSet chooseInstruction(int slotCnt) {
			if (slotCnt == 1)
				return InstructionSet.swap;
			if (slotCnt == 2)
				return InstructionSet.swap2;
			throw new IllegalArgumentException("Unable to swap " + slotCnt
					+ " stack slots with one instruction.");
		}

		/* (non-Javadoc)
		 * @see com.ibm.bluez.mZc.code.StackInstr#modify(com.ibm.bluez.mZc.code.Stack)
		 */
		@Override
		public void modify(Stack stack) {
			// The top group is popped first; pushing it back first leaves it below the second
			// group, which swaps them.
			StackType[] fst = popSlots(stack, slotCnt);
			StackType[] snd = popSlots(stack, slotCnt);
			stack.push(fst);
			stack.push(snd);
		}
	}

	/**
	 * Handy function that pops specified number of slots. If the specified
	 * number of slots cant be popped exactly the exception is thrown.
	 * 
	 * @param stack Stack from which to pop the data.
	 * @param slotCnt Number of slots to pop from the stack.
	 * @return List of types of slots. Bottom most slot is first in the array.
	 */
	private static StackType[] popSlots(Stack stack, int slotCnt) {
		List<StackType> popped = new ArrayList<StackType>();
		int i = 0;
		// The counter advances by each item's slot width, not by one, so a two-slot type counts as
		// two slots.
		for (; i < slotCnt;) {
			if (stack.isEmpty())
				throw new ConverterException("Can't pop " + slotCnt
						+ " slots from the stack");
			// Peeking before popping reads the width of the item about to be removed.
			StackType item = stack.peekItem();
			i += item.getSlots();
			StackType type = stack.popItem();
			// Inserting at index 0 keeps the bottom-most popped item first, so the array can be
			// pushed back in its original order.
			popped.add(0, type);
		}
		// An item wider than the remaining count overshoots, e.g. asking for 1 slot with dd on top
		// gives i = 2, so the pop is rejected.
		if (i != slotCnt)
			throw new ConverterException("Can't pop exactly " + slotCnt
					+ " slots from the stack: " + popped);
		return popped.toArray(new StackType[popped.size()]);
	}

	/**
	 * Duplicates topmost number of slots on the stack. Number of slots is
	 * provided at creation.
	 */
	public static class Dup extends StackInstr {
		private final int slotCnt;

		/**
		 * Creates instruction that will duplicate passed number of slots.
		 * 
		 * @param slotCnt Number of slots to duplicate. Can be either 1 (uses
		 *            dup instruction) or 2 (uses dup2 instruction).
		 */
		public Dup(int slotCnt) {
			super(chooseInstruction(slotCnt));
			this.slotCnt = slotCnt;
		}

		/**
		 * Choosed instruction that will duplicate passed number of slots.
		 * 
		 * @param slotCnt How many slots to duplicate with one instruction.
		 * @return Instruction that duplicates at most passed number of slots.
		 */
		private static InstructionSet chooseInstruction(int slotCnt) {
			if (slotCnt == 1)
				return InstructionSet.dup;
			if (slotCnt == 2)
				return InstructionSet.dup2;
			throw new IllegalArgumentException("Unable to dup " + slotCnt
					+ " stack slots with one instruction.");
		}

		/**
		 * Duplicates propper number of topmost slots on the stack that were
		 * provided at construction time.
		 * @see com.ibm.bluez.mZc.code.StackInstr#modify(com.ibm.bluez.mZc.code.Stack
		 *      )
		 */
		@Override
		public void modify(Stack stack) {
			StackType[] popped = popSlots(stack, slotCnt);
			// The same array is pushed twice; the group appears twice in the same order.
			stack.push(popped);
			stack.push(popped);
		}

		/**
		 * Gets number of slots that this instruction duplicates.
		 * 
		 * @return How many stack slots are duplicated.
		 */
		public int getSlotCnt() {
			return slotCnt;
		}
	}

	/**
	 * Instruction that duplicates the topmost slot and inserts new one M slots
	 * down the stack.
	 */
	public static class DupNM extends StackInstr {
		private int n;

		private int m;

		/**
		 * Creates instruction that duplicates the topmost slot and  inserts new one M slots
		 * down the stack.
		 * 
		 * @param n Depth where the original slot can be found on the stack.
		 * @param m Where to insert the duplicated slot on the stack.
		 */
		public DupNM(int n, int m) {
			super(InstructionSet.dupx);
			this.n = n;
			this.m = m;
			// The middle group holds n - m slots, so n below m would give it a negative size.
			if (n < m)
				throw new IllegalArgumentException(MessageFormat.format(
						"N must be >= M for DupX instruction. N = {0}, M = {1}.", n, m));
			if (m <= 0)
				throw new IllegalArgumentException(
						"M must be greater than zero for DupX instruction. M = "
								+ m);
		}

		/**
		 * Gets arguments of the instruction printed..
		 * 
		 * @return Arguments for this instruction.
		 * @see com.ibm.bluez.mZc.code.Instruction#getArgsAsString()
		 */
		@Override
		public String getArgsAsString() {
			// Prints m before n, the reverse of the constructor's argument order.
			return m + ", " + n;
		}

		/**
		 * Modifies the stack as this instruction would.
		 * 
		 * @see com.ibm.bluez.mZc.code.StackInstr#modify(com.ibm.bluez.mZc.code.Stack)
		 */
		@Override
		public void modify(Stack stack) {
			// Takes the top m slots, then the n - m slots under them, and pushes the top group
			// below the middle group as well as back on top. For example, n = 3 and m = 1 on [a,
			// b, c, d] gives [a, d, b, c, d].
			StackType[] modified = popSlots(stack, m);
			StackType[] middle = popSlots(stack, n - m);
			stack.push(modified);
			stack.push(middle);
			stack.push(modified);
		}
	}

	/**
	 * Instruction that pops the topmost number slots from the stack. Number of
	 * slots that are poped is provided at construction time.
	 */
	public static class Pop extends StackInstr {
		private final int slotCnt;

		/**
		 * Creates instruction that will pop specified number of stack slots.
		 * 
		 * @param slotCnt How many slots to pop.
		 */
		public Pop(int slotCnt) {
			super(chooseInstruction(slotCnt));
			this.slotCnt = slotCnt;
		}

		/**
		 * Choosed instruction that will pop passed number of slots.
		 * 
		 * @param slotCnt How many slots to pop with one instruction.
		 * @return Instruction that pops at most passed number of slots.
		 */
		private static InstructionSet chooseInstruction(int slotCnt) {
			if (slotCnt == 1)
				return InstructionSet.pop;
			if (slotCnt == 2)
				return InstructionSet.pop2;
			// The message says "dup" although this chooses a pop instruction.
			throw new IllegalArgumentException("Unable to dup " + slotCnt
					+ " stack slots with one instruction.");
		}

		/**
		 * Pops propper number of slots on the stack.
		 * @see com.ibm.bluez.mZc.code.StackInstr#modify(com.ibm.bluez.mZc.code.Stack
		 *      )
		 */
		@Override
		public void modify(Stack stack) {
			popSlots(stack, slotCnt);
		}

		/**
		 * Gets number of slots that this instruction pops.
		 * 
		 * @return How many stack slots are poped.
		 */
		public int getSlotCnt() {
			return slotCnt;
		}
	}

	/**
	 * Finds proper duplicate instruction depending on types of types on the
	 * stack. For instance if the Dup instruction requires one slot duplication
	 * and DD type is on top of the stack, Dup2 instruction will be found. 
	 */
	public static class DupFlex extends Dup implements FlexStackInstr {

		/**
		 * Creates flexible duplicate instruction that duplicates passed number
		 * of slots.
		 * 
		 * @param slotCnt How many slots to duplicate at most.
		 */
		public DupFlex(int slotCnt) {
			super(slotCnt);
		}

		/**
		 * Find dup instruction(Dup or Dup2) to duplicate passed number od slots
		 * in this flex dup instruction.
		 * 
		 * @param stackBefore State of the stack before this instruction.
		 * @param stackAfter State of the stack after this instruction.
		 * @return Dup2 instruction if one slot is to be duplicated and dd is on
		 *         top of the stack, null otherwise.
		 * @see com.ibm.bluez.mZc.code.FlexStackInstr#getInstructions(StackState, StackState)
		 */
		@Override
		public Instruction[] getInstructions(StackState stackBefore,
				StackState stackAfter) {
			if (getSlotCnt() == 1) {
				// Reading the top requires a non-empty snapshot; an empty one makes last() throw.
				StackType topSlot = stackBefore.last();
				// A one-slot dup cannot copy a two-slot dd, so a two-slot Dup takes its place.
				if (topSlot.equals(StackType.dd))
					return new Instruction[] { new Dup(2) };
			}
			// Null here means no substitute instruction is needed.
			return null;
		}

		/**
		 * Duplicates the dd type from the top most position of the stack when
		 * one slot is to be duplicated. Otherwise the number of slots passed at
		 * construction time will be duplicated.
		 * 
		 * @param stack Stack to modify to match this instruction.
		 * @see com.ibm.bluez.mZc.code.StackInstr.Dup#modify(com.ibm.bluez.mZc.code.Stack)
		 */
		@Override
		public void modify(Stack stack) {
			// A one-slot request with dd on top copies the whole dd item instead of calling
			// popSlots, which would reject the two-slot item.
			if (getSlotCnt() == 1 && stack.peekItem().equals(StackType.dd))
				stack.push(stack.peek());
			else
				super.modify(stack);
		}
	}

}
