package com.ibm.bluez.jcop.eclipse.internal.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map which contains sets (of objects) as values
 */
public class SetMap {

    private Map map;
    
    /**
     * Create new SetMap
     */
    public SetMap() {
        map = new HashMap();
    }

    /**
     * Add object to a set
     */
    public void put(Object key, Object value) {
        // The set is created the first time a key is used; duplicate values for a key are stored
        // once.
        getSet(key,true).add(value);
    }
    
    /**
     * Get the set for the specified key, or an empty set if there is none
     */
    public Set get(Object key) {
        return getSet(key,false);
    }

    /**
     * Get the set for the specified key. If insert is true, create set
     * if not already there
     */
    private Set getSet(Object key, boolean insert) {
        // A stored set is never removed, so even a set that has become empty still stays in the
        // map.
        Set set = (Set) map.get(key);
        if (set == null) {
        	if (insert) {
	            set = new HashSet();
	            map.put(key,set);
        	} else
        		set = Collections.EMPTY_SET;
        }
        return set;
    }
    
    /**
     * Get an iterator for all sets in this map
     */
    public Iterator iterator() {
        return map.values().iterator();
    }
}
