/*
 * Tree of string-valued settings kept in a launch configuration. Each node has an id without '/',
 * an ordered list of children also indexed by id, and a map of keys to string values. dump writes
 * each node's map as an attribute named by its slash-joined path from the root, plus a directory
 * attribute, the root id followed by "/__dir__entries", listing every path written. create reads
 * that directory back and rebuilds the tree, making missing intermediate nodes along the way. Int
 * and boolean values are stored as strings.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class ConfigurationNode {
private static final char SEP = '/';
private static final String DIR = "__dir__entries";	//$NON-NLS-1$
/**
 * Keeping '/' out of ids lets dumped paths be split back into their segments.
 */
private final String id; // cannot contain '/'

private List children; // List of ConfigurationNode
private Map childrenMap; // indexed by id

private Map values; // Map<String,String>

public ConfigurationNode (String id) {
	if (id.indexOf(SEP) != -1)
		throw new IllegalArgumentException("id cannot contain separator "+SEP); //$NON-NLS-1$
	// A child of the root with this name would get the same attribute name as the directory list.
	if (DIR.equals(id))
		throw new IllegalArgumentException("id cannot have special name" + DIR); //$NON-NLS-1$
	this.id = id;
	children = new ArrayList();
	childrenMap = new HashMap();
	values = new HashMap();
}
public void addChild(ConfigurationNode child)
{ // an existing child with the same id as the newly added child is replaced
	// A replaced child is removed and the new one appended at the end, so children a, b, c
	// followed by a new b give a, c, b.
	ConfigurationNode old = (ConfigurationNode) childrenMap.get(child.id);
	if (old != null)
		children.remove(old);

	children.add(child);
	childrenMap.put(child.id, child);
}

/**
 * Creates a new child with the given id and adds to this node.
 * If a child with the given id exists it will be replaced.
 */
public ConfigurationNode newChild(String id) {
	ConfigurationNode child = new ConfigurationNode(id);
	addChild(child);
	return child;
}
public ConfigurationNode getChild (String id)
{ return (ConfigurationNode) childrenMap.get(id); }

public List getChildren()
{ return Collections.unmodifiableList(children); }

public void setValue (String key, String value) {
	// A null value removes the key, so the map never holds null.
	if (value == null)
		values.remove(key);
	else
		values.put(key,value);
}

public String getValue (String key) { return (String)values.get(key); }
public boolean getValue (String key, boolean def) {
	String s = getValue(key);
	// Only a missing key gives def; any text other than "true", ignoring case, gives false, so
	// "yes" reads as false.
	return (s == null) ? def : Boolean.valueOf(s).booleanValue();
}
public int getValue (String key, int def)
{
	String s = getValue(key);
	try {
		// Text that does not parse, such as "12x", also gives def.
		return (s == null) ? def : Integer.valueOf(s).intValue();
	} catch (NumberFormatException e) {
		return def;
	}
}

public void setValue (String key, int value)
{ setValue(key, Integer.toString(value)); }

public void setValue (String key, boolean value)
{ setValue(key, Boolean.toString(value)); }

public Map getValuesMap()
{ return Collections.unmodifiableMap(values); }

/**
 * Merges the given entries, overwriting keys that already exist.
 */
public void putValuesMap (Map map)
{ values.putAll (map); }

public void getAllValues(List destination)
{ Helpers.addAllSorted (values,destination); }

public void setAllValues (List vlist) {
	// Stores the items under the keys "0", "1" and so on. Keys beyond the new size are left
	// untouched, so writing two items after three keeps the old key "2".
	int i, n = vlist.size();
	for (i = 0; i <  n; i++)
		values.put(Integer.toString(i), vlist.get(i));
}

public void dump (ILaunchConfigurationWorkingCopy conf) {
	List dir = new ArrayList();
	dump (conf,"", dir); //$NON-NLS-1$
	// The directory is written after the recursion, so it lists every path. A root cfg with child
	// a, which has child b, gives cfg, cfg/a and cfg/a/b.
	conf.setAttribute(id+SEP+DIR,dir);
}

private void dump (ILaunchConfigurationWorkingCopy conf, String prefix, List dir) {
	prefix = prefix + id;
	dir.add (prefix);
	conf.setAttribute(prefix,values);
	prefix = prefix +SEP;
	Iterator it = children.iterator();
	while (it.hasNext())
		((ConfigurationNode)it.next()).dump(conf,prefix,dir);
}

/**
 * Walks or builds one child per segment from idx onward; once idx reaches the end, this node
 * itself is the target.
 */
private ConfigurationNode findOrCreateChild (String [] path, int idx) {
	if (idx < path.length) {
		ConfigurationNode child = (ConfigurationNode) childrenMap.get(path[idx]);
		if (child == null) {
			child = new ConfigurationNode (path[idx]);
			addChild (child);
		}

		return child.findOrCreateChild (path,idx+1);
	} else
		return this;
}

public static ConfigurationNode create (ILaunchConfiguration conf, String id) {
	List dir; // List of Strings

	try {
		// A missing attribute or a read failure leaves dir null, and the result is then an empty
		// root holding only the id.
		dir = (List) conf.getAttribute(id+SEP+DIR, (List) null);
	} catch (CoreException e) {
		dir = null;
	}

	ConfigurationNode root = new ConfigurationNode (id);

	if (dir != null) {
		Iterator it = dir.iterator();

		while (it.hasNext()) {
			String path = (String) it.next();
			String []segments = Helpers.split (path, SEP);
			if (id.equals(id))
			try {

				// Index 1 skips the first segment, which dump wrote as the root id. The root's own
				// path has one segment, so its values land on the root itself.
				ConfigurationNode node = root.findOrCreateChild(segments,1);
				// Any failure while restoring one path is ignored, and that node keeps whatever
				// values it already had.
				node.values.putAll(conf.getAttribute(path, Collections.EMPTY_MAP));
			} catch (Exception e) {}

		}
	}

	return root;
}
}
