package com.ibm.bluez.mZc.code;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * State of the stack that is to be stored for branching. When snapshot of the
 * stack has been made, branch can continue on it even if original stack has
 * been changed. This class provides constant view of stack snapshot.
 */
public class StackState implements Iterable<StackType> {
	private final List<StackType> stack;

	private final int base;

	/**
	 * Creates new stack state from passed stack.
	 * 
	 * @param toClone
	 *            Stack to snaphot.
	 * @param baseIndex
	 *            Index of the element on stack regarded as base stack.
	 */
	public StackState(Collection<StackType> toClone,
			int baseIndex) {
		// Copying first and wrapping unmodifiable keeps the snapshot fixed when the source stack
		// changes later.
		stack = Collections
				.unmodifiableList(new ArrayList<StackType>(toClone));
		base = baseIndex;
	}

	/**
	 * Gets iterator over the stack of this state.
	 * 
	 * @return Iterator over the stack.
	 */
	@Override
	public Iterator<StackType> iterator() {
		return stack.iterator();
	}

	/**
	 * Gets the stack represented by this state.
	 * 
	 * @return List of elements that are on the stack.
	 */
	public List<StackType> getStack() {
		return stack;
	}

	/**
	 * Gets the element on the top of the snapshoted stack.
	 * 
	 * @return Element on top of the stack.
	 */
	public StackType last() {
		return stack.get(stack.size() - 1);
	}

	/**
	 * Converts stack to string for dump and debug.
	 * 
	 * @return String representation of the stack.
	 */
	@Override
	public String toString() {
		// The base is printed only when it is non-zero.
		return stack + (base == 0 ? "" : base + " + ");
	}

	/**
	 * Gets the index of the base element of the snapshoted stack.
	 * 
	 * @return Base index.
	 */
	public int getBase() {
		return base;
	}
}
