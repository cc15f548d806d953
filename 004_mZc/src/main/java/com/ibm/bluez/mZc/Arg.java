/*
 * Holds one argument of a signature: a required type, a name that may stay null until set, and
 * optional documentation text. Equality and hash code depend on the type alone, so two arguments
 * that differ only in name or doc compare equal, and toString prints just the type.
 */
package com.ibm.bluez.mZc;

public class Arg {

    private String name = null;
    private final Type type;
    private String doc;

    public Arg(Type type) {
	this.type = type;
	if (type == null) {
	    throw new IllegalArgumentException("Argument type must not be null " + name);
	}
    }

    public Arg(String name, Type type) {
	this.name = name;
	this.type = type;
	if (type == null) {
	    throw new IllegalArgumentException("Argument type must not be null " + name);
	}
    }

    public String getName() {
	return name;
    }

    public Type getType() {
	return type;
    }

    public String getDoc() {
	return doc;
    }

    public void setDoc(String doc) {
	this.doc = doc;
    }

    @Override public String toString() {
	return type.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Arg arg = (Arg) o;

        return type != null ? type.equals(arg.type) : arg.type == null;

    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        return result;
    }

    /**
     * Unlike the one-argument constructor, which leaves the name null, this setter rejects null,
     * so once an argument is named it stays named.
     */
    public void setName(String name) {
    	if (name == null) {
    	    throw new IllegalArgumentException("Argument name can't be set to null.");
    	}
    	this.name = name;
        }

}
