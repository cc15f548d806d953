package com.ibm.bluez.jcop.eclipse.internal.util;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Associates any number of values with a key; equal values under one key count once. Values
 * come back in the order they were first associated.
 */
public class AssociativeHashCollection {

	private final Map map = new HashMap();

	public void associate(Object key, Object value) {
		Set set = (Set) map.get(key);
		if (set == null) {
			// A LinkedHashSet keeps first-insertion order and ignores duplicates.
			set = new LinkedHashSet();
			map.put(key, set);
		}
		set.add(value);
	}

	/**
	 * Removes the one value equal to the given one; a key left without values is dropped.
	 */
	public void disassociate(Object key, Object value) {
		Set set = (Set) map.get(key);
		if (set != null) {
			set.remove(value);
			// Dropping an emptied set means the map never holds empty sets.
			if (set.isEmpty())
				map.remove(key);
		}
	}

	/**
	 * Returns the values of the key, an empty array when there are none; with remove set they
	 * are taken out as well.
	 */
	public Object[] getAssociates(Object key, boolean remove) {
		Set set = (Set) (remove ? map.remove(key) : map.get(key));
		// The array is a copy; changing it does not change the collection.
		return (set == null) ? new Object[0] : set.toArray();
	}
}
