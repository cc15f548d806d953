/*
 * Reference type named by a fully qualified class name, with shared constants for well-known
 * classes. java.lang.Object and System.Object both count as the root: each prints as r and they
 * are equal to each other. Whether the type is a delegate is decided at call time by looking the
 * class up in Repository.instance. That lookup sets its stack type and its printed prefix, d:
 * rather than r:.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.StackType;

public final class ClazzType extends Type
{

    public static final ClazzType OBJECT_T = new ClazzType("java.lang.Object");
    
    public static final String MOTE_SYSTEM_NAMESPACE = "com.ibm.saguaro.system";

    public static final ClazzType MOTE_UTIL_CLASS = new ClazzType(
	    MOTE_SYSTEM_NAMESPACE + ".Util" );

    public static final ClazzType MOTE_CSR_CLASS = new ClazzType(
	    MOTE_SYSTEM_NAMESPACE + ".csr" );

    public static final ClazzType MOTE_RUNTIME_EXCEPTION = new ClazzType(
	    MOTE_SYSTEM_NAMESPACE + ".MoteException" );

    public static final ClazzType PARENT_RUNTIME_EXCEPTION = new ClazzType(
	    "java.lang.RuntimeException" );

    public static final ClazzType DELEGATE_ROOT_CLASS_JAVA = new ClazzType(
	    "com.ibm.saguaro.system.Delegate" );

    public final String clazzName;

    private static final String CLI_ROOT_CLAZZ_NAME = "System.Object";

    public ClazzType(final String name)
    {
        super( 'L', 144 );
        this.clazzName = name;
    }

    public String getShortName()
    {
        final int lastIndex = clazzName.lastIndexOf( '.' );
        // Returns the part after the last dot, so "a.b.C" gives C; a name without a dot is
        // returned whole.
        return lastIndex == -1 ? clazzName : clazzName.substring( lastIndex + 1 );
    }

    public String getPackageName()
    {
        final int lastIndex = clazzName.lastIndexOf( '.' );
        // Returns the part before the last dot, so "a.b.C" gives a.b; a name without a dot gives
        // null.
        return lastIndex == -1 ? null : clazzName.substring( 0, lastIndex );
    }
    @Override
    public String toString()
    {
        if ( isRoot() )
        {
            return "r";
        }
        // Goes through toStackType and its repository lookup, so the printed prefix depends on
        // which classes are loaded.
        if ( !toStackType().equals( StackType.dd ) )
        {
            return "r:" + clazzName;
        } 
        return "d:" + clazzName;
    }
    
    public boolean isRoot() {
        return OBJECT_T.getClazzName().equals( clazzName ) || CLI_ROOT_CLAZZ_NAME.equals( clazzName );
    }

    @Override
    public boolean equals( final Object obj )
    {
        if ( this == obj )
        {
            return true;
        }
        if ( !super.equals( obj ) )
        {
            return false;
        }
        if ( getClass() != obj.getClass() )
        {
            return false;
        }
        final ClazzType other = ( ClazzType ) obj;   
        // Names must match, except that the two root names are equal to each other.
        return clazzName.equals( other.clazzName ) || isRoot() && other.isRoot();
    }

    public String getClazzName()
    {
        return clazzName;
    }

    @Override
    public int hashCode()
    {
        return 31 * super.hashCode() + clazzName.hashCode();
    }
    
    @Override
    public StackType toStackType()
    {
    	// A class not found in the repository, or one that is not a delegate, falls back to Type's
    	// stack type.
    	final Clazz c = Repository.instance.lookupClazz( this );
    	if (c != null && c.isDelegate()) {
    		return StackType.dd;
    	}
    	return super.toStackType();
    }
}
