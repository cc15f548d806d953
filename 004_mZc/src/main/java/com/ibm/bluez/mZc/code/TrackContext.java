package com.ibm.bluez.mZc.code;

import java.util.ArrayList;

/**
 * Holds status and special parameters for tracking execution.
 */
public class TrackContext {
	/**
	 * Items and dsu grow together, so an id indexes both lists.
	 */
	final private ArrayList<StackType> items = new ArrayList<StackType>();

	private final ArrayList<Integer> dsu = new ArrayList<Integer>();

	private int count = 0;

	/**
	 * Creates a new member in the FIND + UNION relation.
	 * @param type	Type to associate with the item.
	 * @return Unique id of the item.
	 */
	public int add(StackType type) {
		items.add(type);
		// A new item starts as its own parent, which makes it a set of one.
		dsu.add(count);
		return count++;
	}
	
	/**
	 * Returns the type stored on the item's set root, which holds the merged type.
	 */
	public StackType get(int item) {
		return items.get(getParent(item));
	}

	/**
	 * Gets parent of the item.
	 * @param item	Item which parents to find.
	 * @return	Parent of the item.
	 */
	public int getParent(int item) {
		// Comparing an Integer with an int unboxes it, so the comparison is by value.
		Integer potParent = dsu.get(item);
		if (potParent != item) {
			// Recursion is as deep as the parent chain, so a long unflattened chain can overflow
			// the stack.
			potParent = getParent(potParent);
			// Re-pointing the item straight at its root flattens the path, and merge rechecks the
			// types.
			merge(item, potParent);
		}
		return potParent;
	}
	
	/**
	 * Joins two items which have compatible types.
	 * @param a	Item A.
	 * @param b	Item B.
	 * @return Always true; an exception is thrown if the types of a and b are not compatible.
	 */
	public boolean join(int a, int b) {
		// Linking the two roots means a failed type check throws without touching any non-root
		// item.
		return merge(getParent(a), getParent(b));
	}

	/**
	 * Merges two items. 
	 * This makes parent the parent of child in terms of DSU and merges two types of items.
	 * @param child Item that gets the new parent.
	 * @param parent Item that becomes the parent.
	 * @return True if the merge is succesfull.
	 */
	private boolean merge(int child, int parent) {
		// The parent link is written before the type check, so a thrown exception leaves the link
		// in place.
		dsu.set(child, parent);
		StackType chidlType = items.get(child);
		StackType parentType = items.get(parent);
		if (chidlType != parentType && !chidlType.isConvertibleTo(parentType)) {
			if (!parentType.isConvertibleTo(chidlType))
				throw new IllegalStateException(String.format("Type %s and %s are not stack-compatible.",chidlType, parentType));
			// When only the parent's type converts to the child's, the root takes the child's
			// type, e.g. root r joined with dd becomes dd.
			items.set(parent, chidlType);
		}
		return true;
	}
	
	public void prepare() {
		// Calling getParent on every id flattens all paths, so each item then points straight at
		// its root.
		for (int i = 0; i < count; i++)
			getParent(i);
	}
	
}
