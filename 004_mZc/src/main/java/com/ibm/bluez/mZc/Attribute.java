/*
 * Named, valued attributes attached to classes and members. Each Attribute pairs a value object
 * with one of the name constants below, and equality and hashing use both. Subclasses fix the name
 * for their kind and wrap the matching value: an initial value, thrown exception types, a slot
 * number, a signature type, a source file name or a local-variable offset. Lookups such as
 * Clazz.findAttribute match on the name string, so a subclass's name constant is what makes its
 * attributes findable. The ...ATTRIBUTE_CLAZZ strings are fully qualified class names built from
 * one shared package prefix.
 */
package com.ibm.bluez.mZc;

public class Attribute
{
    public static final String INIT_VALUE = "ConstantValue";
    public static final String EXCEPTIONS = "Exceptions";
    public static final String SLOT = "Slot";
    public static final String IMMUTABLE = "Immutable";
    public static final String SIGNATURE = "Signature";
    public static final String SOURCE_FILE = "SourceFile";
    public static final String LINE_NUMBER = "LineNumber";
    public static final String LOCAL_VAR = "LocalVar";
    public static final String DEPSOLETE = "DEPSOLETE";
    public static final String DIBOX = "DIBox";

    /**
     * Prefix joined to a short name to form the ...ATTRIBUTE_CLAZZ names below; for example,
     * SLOT_ATTRIBUTE_CLAZZ is this prefix followed by "Slot".
     */
    private static final String ATTR_NAMESPACE_PREF = "com.ibm.saguaro.system.";

    public static final String SLOT_ATTRIBUTE_CLAZZ = ATTR_NAMESPACE_PREF
	    + SLOT;
    public static final String IMMUTABLE_ATTRIBUTE_CLAZZ = ATTR_NAMESPACE_PREF
	    + IMMUTABLE;
    public static final String SIGNATURE_ATTRIBUTE_CLAZZ = ATTR_NAMESPACE_PREF
	    + SIGNATURE;
    public static final String GETTER_ATTRIBUTE_CLAZZ = ATTR_NAMESPACE_PREF
	    + "Getter";
    public static final String SETTER_ATTRIBUTE_CLAZZ = ATTR_NAMESPACE_PREF
    	    + "Setter";
    public static final String NON_VIRT_ATTRIBUTE_CLAZZ = ATTR_NAMESPACE_PREF
	    + "NonVirtual";
    public static final String DEPRECATED_ATTRIBUTE_CLAZZ = "java.lang.Deprecated";
    public static final String OBSOLETE_ATTRIBUTE_CLAZZ = "System.ObsoleteAttribute";

    /**
     * The payload, whose runtime type depends on the subclass: an Integer for Slot and LocalVar
     * offsets, a ClazzType array for Exceptions, and a String for SourceFile and LineNumber.
     */
    Object object;
    String name;

    /**
     * Callable only from subclasses and this package; each subclass passes its own name constant.
     */
    protected Attribute( final Object v, final String name )
    {
	this.object = v;
	this.name = name;
    }

    public String getName()
    {
	return name;
    }

    @Override
    public int hashCode()
    {
	// Mixes the same two fields that equals compares, so an equal name and value always give the
	// same hash.
	return name.hashCode() * 31 + object.hashCode();
    }

    @Override
    public boolean equals( final Object obj )
    {
	if ( this == obj )
	{
	    return true;
	}
	if ( obj == null )
	{
	    return false;
	}
	// Requires an exact class match, so a LocalVarStart and a LocalVarEnd with the same offset are
	// unequal even though they share name and value.
	if ( getClass() != obj.getClass() )
	{
	    return false;
	}
	final Attribute other = ( Attribute ) obj;
	return name.equals( other.name ) && object.equals( other.object );
    }

    public final Object value()
    {
	return object;
    }
    
    @Override
    public String toString()
    {
	// Prints only the value and not the name; LocalVarStart and LocalVarEnd override this with
	// their own forms.
	return object.toString();
    }

    /**
     * Holds a field's initial value. Clazz stores either an InitValue.Array of encoded string
     * bytes or its own growable init-data list here.
     */
    public static class InitValue extends Attribute
    {
	/**
	 * Renders the array once, at construction, as space-separated decimal elements in braces, e.g.
	 * {1 2 3}; an empty array gives {}.
	 */
	public static class Array
	{
	    private final String asString;

	    public Array( final int[] array )
	    {
		final StringBuilder sb = new StringBuilder( "{" );
		boolean first = true;
		for ( final int i : array )
		{
		    if ( first )
		    {
			first = false;
		    }
		    else
		    {
			sb.append( " " );
		    }
		    sb.append( Integer.toString( i ) );
		}
		asString = sb.append( '}' ).toString();
	    }

	    public Array( final byte[] array )
	    {
		final StringBuilder sb = new StringBuilder( "{" );
		boolean first = true;
		for ( final byte b : array )
		{
		    if ( first )
		    {
			first = false;
		    }
		    else
		    {
			sb.append( " " );
		    }
		    // Bytes print unsigned, so a byte of -1 appears as 255.
		    sb.append( Integer.toString( byteToInt( b ) ) );
		}
		asString = sb.append( '}' ).toString();
	    }

	    @Override
	    public String toString()
	    {
		return asString;
	    }

	}

	/**
	 * Maps a signed byte to 0..255: 5 stays 5, -128 becomes 256 + -128 = 128, and -1 becomes 255.
	 */
	private static int byteToInt( final byte b )
	{
	    final int i = b;
	    if ( i >= 0 )
	    {
		return ( short ) i;
	    }
	    return ( short ) ( 256 + i );
	}

	public InitValue( final Object v )
	{
	    super( v, INIT_VALUE );
	}
    }

    public static class Exceptions extends Attribute
    {
	public Exceptions( final ClazzType[] types )
	{
	    super( types, EXCEPTIONS );
	}

	/**
	 * Casts back the array given to the constructor, returning that same array object.
	 */
	public final ClazzType[] getTypes()
	{
	    return ( ClazzType[] ) object;
	}
    }

    public static class Slot extends Attribute
    {
	public Slot( final int i )
	{
	    super( i, SLOT );
	}

    }

    public static class Signature extends Attribute
    {
	public Signature( final Type signature )
	{
	    super( signature, SIGNATURE );
	}
    }

    public static class SourceFile extends Attribute
    {
	public SourceFile( final String name )
	{
	    super( name, SOURCE_FILE );
	    // The test comes after super() because Java requires the constructor call first; a null
	    // name still aborts construction with an exception.
	    if ( name == null )
	    {
		throw new IllegalArgumentException(
			"Source file name can't be null." );
	    }
	}
    }

    public static class LineNumber extends Attribute
    {
	public LineNumber( final String desc )
	{
	    super( desc, LINE_NUMBER );
	}
    }

    /**
     * Both local-variable markers share the LOCAL_VAR name and carry a code offset as their value;
     * the subclasses differ only in type and printed form.
     */
    public static abstract class LocalVar extends Attribute
    {
	public LocalVar( final int offset )
	{
	    super( offset, LOCAL_VAR );
	}
    }

    public static class LocalVarStart extends LocalVar
    {

	private final Type type;
	/**
	 * The variable's own name, kept separate from the inherited attribute name, which stays
	 * LOCAL_VAR.
	 */
	private final String name;

	public LocalVarStart( final Type type, final int offset,
		final String name )
	{
	    super( offset );
	    this.type = type;
	    this.name = name;
	}

	@Override
	public String toString()
	{
	    // For offset 4 and name count this prints .lvar 4,<type>,count, with the type in its own
	    // toString form.
	    return ".lvar " + value() + "," + type + "," + name;
	}
    }

    public static class LocalVarEnd extends LocalVar
    {
	public LocalVarEnd( final int offset )
	{
	    super( offset );
	}

	@Override
	public String toString()
	{
	    // Prints only the offset, e.g. .lvar 12, which keeps it apart from the start form that
	    // adds type and name.
	    return ".lvar " + value();
	}
    }

    public static class Immutable extends Attribute
    {
	public Immutable()
	{
	    // A fixed value makes these flag attributes: any two Immutable instances are equal, and
	    // only the name is matched when the flag is looked up.
	    super( "", IMMUTABLE );
	}

    }

    public static class Depsolete extends Attribute
    {
	public Depsolete()
	{
	    super( "", DEPSOLETE );
	}

    }

    public static class DIBox extends Attribute
    {
	public DIBox()
	{
	    super( "", DIBOX );
	}

    }

}
