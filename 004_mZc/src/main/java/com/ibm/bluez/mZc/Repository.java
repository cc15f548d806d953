/*
 * Process-wide registry of Assemblies, reached through its single instance. Lookups scan
 * assemblies in the order they were added and return the first one whose findClazz finds the type,
 * recording that assembly in a set of used ones. lookup and lookupClazz return null on a miss,
 * while get and getClazz throw RuntimeException. checkClassNameDuplications and prepare walk every
 * registered assembly.
 */
package com.ibm.bluez.mZc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Repository {
    /**
     * Search order: when two assemblies hold the same class type, the one added first wins.
     */
    private final List<Assembly> asms = new ArrayList<Assembly>();
    /**
     * Filled only by lookup on a hit, so it lists the assemblies that answered a query, including
     * queries made through get, getClazz and lookupClazz.
     */
    private final Set<Assembly> usedAssemblies = new HashSet<Assembly>();

    private Repository() {
    }

    public static final Repository instance = new Repository();

    public void add(Assembly asm) {
        asms.add(asm);
    }

    public Assembly lookup(ClazzType cType) {

        for (Assembly a : asms) {
            Clazz clazz = a.findClazz(cType);
            if (clazz != null) {
            	usedAssemblies.add( a );
            	return a;
            }
        }

        return null;
    }

    /**
     * Goes through get, so a missing class throws instead of returning null.
     */
    public Clazz getClazz( ClazzType cType ) {
    	Assembly a = get(cType);
    	return a.findClazz( cType );
    }
    public Clazz lookupClazz(ClazzType cType) {

        Assembly a = lookup(cType);


        if (a == null) {
            return null;
        } else {
            return a.findClazz(cType);
        }
    }

    /**
     * Builds a map from each class type to the names of the assemblies that define it. Example: a
     * type found in mscorlib and A gives {mscorlib, A}, size 2, which is tolerated. Adding a third
     * assembly B, or finding the type in A and B without mscorlib, prints the set to stderr and
     * throws. The same type appearing twice in one assembly adds the same name, so it never counts
     * as a duplicate.
     */
    public void checkClassNameDuplications() {
        HashMap<ClazzType,Set<String>> duplications = new HashMap<ClazzType, Set<String>>();
        for (Assembly asm : asms) {
            for (ArrayList<Clazz> clazzes : asm.getPackages().values()) {
                for (Clazz clazz : clazzes) {
                    ClazzType ct = clazz.getType();
                    if (!duplications.containsKey(ct)) {
                        duplications.put(ct, new HashSet<String>());
                    }
                    Set<String> duplicated = duplications.get(ct);
                    duplicated.add(asm.getName());
                    if (duplicated.size() > 1)
                    {
                    	if(duplicated.contains("mscorlib") && duplicated.size() == 2)
                    	{//ignore duplication of  mscorlib and other minor assmembly duplication
                    		
                    	}else
                    	{
                    		System.err.println(duplicated);
                    		throw new RuntimeException("Duplicated class found: " + ct.getClazzName());
                    	}
                    	
                    }
                        
                }
            }
        }
    }

    public Assembly get(ClazzType ctype) {
        Assembly a = lookup(ctype);
        if ( a == null ) {
            throw new RuntimeException("missing class "+ctype.getClazzName());
        }
        return a;
    }

    public void prepare() {
        for (Assembly asm : asms) {
            asm.prepare();
        }
    }

    /**
     * Returns the live set, which later lookups keep adding to.
     */
    public Set<Assembly> getUsedAssemblies() {
    	return usedAssemblies;
    }
}
