/*
 * A method signature as a Type: an ordered array of Arg entries and a return type, with the sum of
 * the argument types' slot counts worked out once when it is built. The Type-array constructors
 * wrap each type in an unnamed Arg. They refuse String arguments unless allowed, and String[]
 * arguments in every case, by matching each type's printed form. The Arg-array constructor takes
 * its array unchecked. toString prints "(args)return", and the equals variants compare either the
 * full signature or only the argument types, under the looser matches that Type provides.
 */
package com.ibm.bluez.mZc;

import java.util.Arrays;

public final class MethodType extends Type {
    /**
     * Shared signature with no arguments and a VOID_T return, so its argument slot count is 0.
     */
    public static final MethodType EMPTY = new MethodType( new Type[] {  }, Type.VOID_T );
    private final Type returnType;

    /**
     * Sum of getSlotCount over the arguments, set only by the constructors; setArgs leaves it
     * unchanged.
     */
    private final int argumentSlots;

    /**
     * Not final because setArgs replaces it; getArgs hands out this same array.
     */
    private Arg[] args;

    /**
     * Forwards with allowSting false, so a String argument throws NotSupportedException.
     */
    public MethodType(Type returnType, Type ... args) {
        this(args,returnType,false);
    }


    public MethodType(Type[] args, Type returnType) {
        this(args, returnType, false);
    }

    /**
     * Each check compares the type's toString with a fixed text. A type printing
     * "r:java.lang.String" is refused only when allowSting is false, while "r:java.lang.String[]"
     * is refused either way. Accepted types get an Arg with a null name.
     */
    public MethodType(Type[] args, Type returnType, boolean allowSting) {
        super('(', 0);
        this.args = new Arg[args.length];
        this.returnType = returnType;
        for (int i = 0; i < this.args.length; i++) {
            if ( !allowSting && args[i].toString().equals("r:java.lang.String") ) {
                throw new NotSupportedException("String is not supported ");
            }
            if ( args[i].toString().equals("r:java.lang.String[]") ) {
                throw new NotSupportedException("String[] is not supported ");
            }
            this.args[i] = new Arg(null, args[i]);
        }
        argumentSlots = calcSlots();
    }
    public MethodType (Arg[] args, Type returnType)
    {
    	super('(', 0);
        this.args = args;
        this.returnType = returnType;
      argumentSlots = calcSlots();
    }
    /**
     * Example: arguments whose types report 1 and 2 slots give 3.
     */
    public int calcSlots() {
        int r = 0;;
        for (Arg arg : args) {
            r += arg.getType().getSlotCount();
        }
        return r;
    }


    /**
     * A negative index selects the return type, so getType(-1) is the return type and getType(0)
     * the first argument; an index at or past the argument count throws
     * ArrayIndexOutOfBoundsException.
     */
    public Type getType(int i) {
        if (i < 0)
            return returnType;
        return args[i].getType();
    }


    public String toString() {
        return toString(true);
    }

    /**
     * With wRet true, two arguments where only the second is named x print as "(A,B x)R", using
     * the toString of each Arg and of the return type. With wRet false both the names and the
     * return type are left out, giving "(A,B)". Null and empty names are skipped.
     */
    public String toString(boolean wRet) {
        StringBuilder ret = new StringBuilder("(");
        boolean mark = true;
        for (Arg arg : args) {
            if (!mark)
                ret.append(",");
            else
                mark = false;
            ret.append(arg.toString());
            if (wRet && !"".equals(arg.getName()) && null != arg.getName())
            {
            	ret.append(" ").append(arg.getName  ());
            }
        }
        ret.append(')');
        if (wRet)
        	ret.append(returnType.toString());
        return ret.toString();
    }

    public Type getReturnType() {
        return returnType;
    }

    public final Arg[] getArgs() {
        return args;
    }

    public final void setArgs(Arg[] args) {
        this.args = args;
    }

    /**
     * Passes only if Type.equals accepts o first; then it needs the same class, element-wise equal
     * Arg arrays and equal return types.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;

        if (getClass() != o.getClass()) return false;

        MethodType that = (MethodType) o;

        return Arrays.equals(args, that.args)
                && returnType.equals(that.returnType);
    }
    /**
     * Argument types are compared position by position; Arg names and the return type play no
     * part.
     */
    public boolean equalsWOReturnType(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;

        if (getClass() != o.getClass()) return false;

        MethodType that = (MethodType) o;
        if(args.length!=that.args.length)
        	return false;
    for(int i=0;i<args.length;i++)
    	{
    		if(!args[i].getType().equals(that.args[i].getType()))
    			return false;
    	}
        
        return true;
    }
    /**
     *  Compares the argument types only, treating UC and SB as the same.
     */
    public boolean equalsWOReturnTypeUandSsame(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;

        if (getClass() != o.getClass()) return false;

        MethodType that = (MethodType) o;
        if(args.length!=that.args.length)
        	return false;
    for(int i=0;i<args.length;i++)
    	{
    		if(!Type.equalsUCandSBsame(args[i].getType(),that.args[i].getType()))
    			return false;
    	}
        
        return true;
    }
    /**
     *  Compares the argument types only, treating L and I as the same.
     */
    public boolean equalsWOReturnTypeIandSsame(Object o) {
        if (this == o) return true;
        if (!super.equals(o)) return false;

        if (getClass() != o.getClass()) return false;

        MethodType that = (MethodType) o;
        if(args.length!=that.args.length)
        	return false;
    for(int i=0;i<args.length;i++)
    	{
    		if(!Type.equalsLandIsame(args[i].getType(),that.args[i].getType()))
    			return false;
    	}
        
        return true;
    }
    /**
     * The cast cannot fail because the argument check already required the same class; the return
     * types are then matched under the same UC/SB rule.
     */
    public boolean equalsUCandSBsame(Object o)
    {
    	if(equalsWOReturnTypeUandSsame(o))
    	{
    		 MethodType that = (MethodType) o;
    		if (Type.equalsUCandSBsame(returnType, that.returnType))
    			return true;
    	}
    	return false;
    }
    public int getArgumentSlots() 
    {
        return argumentSlots;
    }


    
   
}
