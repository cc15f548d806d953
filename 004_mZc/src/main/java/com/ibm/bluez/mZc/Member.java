/*
 * Common base for class fields and methods. It holds the name, signature, access bits, attributes,
 * a doc string and an opaque cookie. The constructor rejects conflicting visibility bits and
 * String or String[] signatures, so every constructed Member has passed these checks. Access tests
 * mask the bits with MemberAccess values. Hashing combines access, name and signature; equals also
 * compares attributes and the declaring class.
 */
package com.ibm.bluez.mZc;

import java.util.ArrayList;

public abstract class Member {

	protected String name;
	protected Type signature;
	protected int access;
	protected ArrayList<Attribute> attributes;
  public Clazz clazz;
	/**
	 * Starts empty rather than null, so getDoc returns null only after setDoc stores null.
	 */
	private String doc = "";								// docs
	/**
	 * Set by the five-argument constructor or by setCookie; otherwise null.
	 */
	private Object cookie;

	protected Member(Clazz clazz, String name, Type signature, int access,
			Object cookie) {
		this(clazz, name, signature, access);
		this.cookie = cookie;
	}

	protected Member(Clazz clazz, String name, Type signature, int access) {
		this.clazz = clazz;
		this.name = name;
		this.signature = signature;
		this.access = access;
		attributes = new ArrayList<Attribute>();
		// check that we don't have both:
		// ACC_PUBLIC|ACC_PROTECTED, ACC_PUBLIC|ACC_PRIVATE,
		// ACC_PROTECTED|ACC_PRIVATE
		if( isPublic() && isProtected() )
			throw new IllegalArgumentException( "Member `"+name+"' must be either PUBLIC or PROTECTED, not both." );
		if( isPublic() && isPrivate() )
			throw new IllegalArgumentException( "Member `"+name+"' must be either PUBLIC or PRIVATE, not both." );
		if( isProtected() && isPrivate() )
			throw new IllegalArgumentException( "Member `"+name+"' must be either PROTECTED or PRIVATE, not both." );

		// Signatures are compared by their string form, so only exactly String and one-dimensional
		// String[] are rejected. substring(2) drops the first two characters of the class type's
		// text in the message.
		if(signature.toString().equals("r:java.lang.String[]")){
			throw new NotSupportedException("String[] is not supported for member "+ this.name + " in class "+ this.clazz.getType().toString().substring(2));
		} else if(signature.toString().equals("r:java.lang.String")){
			throw new NotSupportedException("String is not supported for member "+ this.name + " in class "+ this.clazz.getType().toString().substring(2));
		}
	}

	/** Returns the declaring class */
	public final Clazz getClazz() {
		return clazz;
	}
	
	/** Returns member's name, for fields and methods */
	public final String getName() {
		return name;
	}
	
	public Type getSignature() {
		return signature;
	}
	
	public final boolean isStatic() {
		return (access & MemberAccess.ACC_STATIC.getValue()) != 0;
	}
	
	public final boolean isVirtual() {
		return (access & MemberAccess.ACC_VIRTUAL.getValue()) != 0;
	}
	
	public final boolean isPrivate() {
		return (access & MemberAccess.ACC_PRIVATE.getValue()) != 0;
	}

	public final boolean isFinal() {
		return (access & MemberAccess.ACC_FINAL.getValue()) != 0;
	}

  public final boolean isPublic() {
		return (access & MemberAccess.ACC_PUBLIC.getValue()) != 0;
	}
	
	public final boolean isProtected() {
		return (access & MemberAccess.ACC_PROTECTED.getValue()) != 0;
	}
	
	public final boolean isNative() {
		return (access & MemberAccess.ACC_NATIVE.getValue()) != 0;
	}
	
	public final boolean isAbstract() {
		return (access & MemberAccess.ACC_ABSTRACT.getValue()) != 0;
	}
  
  /**
   * True only when none of the public, protected or private bits is set, e.g. access 0x0008, which
   * is static alone.
   */
  public final boolean isDefaultVisible() {
    return (access & (MemberAccess.ACC_PUBLIC.getValue() |
        MemberAccess.ACC_PROTECTED.getValue() | MemberAccess.ACC_PRIVATE.getValue())) == 0;
  }
  
  /** true if either public or protected */
  public final boolean isPackageExported() {
    return (access & (MemberAccess.ACC_PUBLIC.getValue() |
        MemberAccess.ACC_PROTECTED.getValue())) != 0;
  }
  /** true if neither public nor protected */
  public final boolean isPackageInternal() {
    // Private members and default-visibility members both count as internal, because only the
    // public and protected bits are tested.
    return (access & (MemberAccess.ACC_PUBLIC.getValue() |
        MemberAccess.ACC_PROTECTED.getValue())) == 0;
  }

	public final ArrayList<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * Linear search that returns the first attribute with the given name, or null if none matches.
	 */
	public final Attribute findAttribute(String name) {
		for (Attribute a : attributes) {
			if (a.getName().equals(name))
				return a;
		}
		return null;
	}

	public final void addAttribute(Attribute attr) {
		attributes.add(attr);
	}

	@Override
	public String toString() {
		return access + ", " + signature + ", " + name;
	}
	
	public String fullyQualified() {
		return clazz.getType().getClazzName() + "." + name;
	}

	/**
	 * The hash is computed once from access, name and signature and then reused. A later setAccess
	 * call does not change it.
	 */
	private Integer hashcode = null;
	
	@Override
	public int hashCode() {
		if (hashcode == null)
			hashcode = 31 * (31 * (31 * (1) + access) + name.hashCode()) +
					signature.hashCode();
		return hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Member other = (Member)obj;
		// Declaring classes are compared by identity. Attribute lists must match element by
		// element, in order.
		return (access == other.access &&
						attributes.equals(other.attributes) &&
						clazz == other.clazz &&
						name.equals(other.name) &&
						signature.equals(other.signature));
	}

	public int getAccess() {
		return access;
	}

	public void setAccess(int access) {
		this.access = access;
	}

	/**
	 * @return Returns the cookie. Returns <code>null</code> if no cookie is
	 * available.
	 */
	public final Object getCookie() {
		return cookie;
	}

	/**
	 * @param cookie
	 *            The cookie to set.
	 */
	public final void setCookie(Object cookie) {
		this.cookie = cookie;
	}

  public String getDoc() {
    return doc;
  }

  public void setDoc(String doc) {
    this.doc = doc;
  }
}
