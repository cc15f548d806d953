/*
 * In-memory model of one class: its type, superclass, access flags, interfaces, fields, methods
 * and attributes. Members enter through addFieldMember and addMethodMember, which reject
 * string-typed signatures except on immutable fields. Method and field lookups match by name and
 * type in this class; the virtual, interface and anySuper field lookups walk the superclass or
 * interface chain through Repository.instance. resolve() runs once, after all members are added:
 * it first inserts delegate-field initializers into constructors and then resolves each method.
 * The class also creates synthetic immutable array fields holding encoded string constants and
 * packed initial data for arrays.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.ReturnInst;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Clazz implements Comparable
{

    public ClazzType type;
    private ClazzType base;
    private int access;
    private String sourceFile;
    public String sourceLine = null;
    /**
     * Default when the no-argument constructor is used, so toString and findInterface have an
     * array to iterate until setInterfaces replaces it.
     */
    private ClazzType[] interfaces = new ClazzType[] {};
    private List<FieldMember> fields = new ArrayList<FieldMember>();
    private List<MethodMember> methods = new ArrayList<MethodMember>();

    /**
     * Searched by name in findAttribute; duplicates are kept, and the first one added is the one
     * found.
     */
    protected ArrayList<Attribute> attributes = new ArrayList<Attribute>();

    protected Clazz()
    {
    }

    protected Clazz( final ClazzType type, final ClazzType base,
	    final int access, final ClazzType[] iList )
    {
        this.type = type;
	this.base = base;
	this.access = access;
	this.interfaces = iList;
    }

    public int compareTo( Object o )
    {
        Clazz c = ( Clazz ) o;
        // Negates the name comparison, so sorting yields descending class-name order: "b.B" sorts
        // before "a.A".
        return ( this.type.clazzName.compareTo( c.type.clazzName ) * -1 );
    }

    @Override
    public String toString()
    {
	final StringBuilder sb = new StringBuilder();

    sb.append("\n");

	sb.append( access ).append( " class " ).append( type ).append( '(' )
        .append(base ).append( ')' ).append( '{' );
	sb.append( Arrays.toString( interfaces ) ).append( ';' );
	sb.append( fields ).append( ';' );
	sb.append( methods ).append( '}' );
	return sb.toString();
    }

    public final FieldMember addFieldMember( final FieldMember fm )
    {
	// A field whose type counts as a string type is accepted only if it already carries an
	// Immutable attribute, so that attribute must be attached before this call.
	if ( hasStrings( fm.getSignature() ) )
        {
	    if ( fm.findAttribute(Attribute.IMMUTABLE) == null ) {
		throw new NotSupportedException(fm.fullyQualified()
			+ ": string fields are not supported. Use string constants.");
	    }
        }
	fields.add( fm );
	return fm;
    }

    public final void addMethodMember( final MethodMember mm )
    {
	if ( hasStrings( mm.getSignature() ) )
	{
	    throw new NotSupportedException( mm.fullyQualified()
		+ ": strings in method signatures are not supported." );
	}
	methods.add( mm );
    }

    private static boolean hasStrings( final Type type )
    {
	// Compares by reference with the shared STRING_T constant rather than with equals.
	if ( type == ArrayType.STRING_T )
	{
	    return true;
	}
	// For a method type, the return type and then each argument type are checked recursively; any
	// other type yields false.
	if ( type instanceof MethodType )
	{
	    final MethodType mType = (MethodType) type;
	    if ( hasStrings( mType.getReturnType() ) )
	    {
		return true;
	    }
	    final Arg[] args = mType.getArgs();
	    for ( final Arg arg : args )
	    {
		if ( hasStrings( arg.getType() ) )
		{
		    return true;
		}
	    }
	}
	return false;
    }

    public final boolean isPublic()
    {
	return ( access & ClazzAccess.ACC_PUBLIC.getValue() ) != 0;
    }

    public boolean isDelegate()
    {
	return ( access & ClazzAccess.ACC_DELEGATE.getValue() ) != 0;
    }

    public final boolean isProtected()
    {
	return ( access & ClazzAccess.ACC_PROTECTED.getValue() ) != 0;
    }

    /**
     * Visible outside its package when either the public or the protected bit is set.
     */
    public final boolean isPackageExported()
    {
	return isPublic() || isProtected();
    }

    public final boolean isInterface()
    {
	return ( access & ClazzAccess.ACC_INTERFACE.getValue() ) != 0;
    }

    @Override
    public final int hashCode()
    {
	// Hashes only access and type, both of which equals also compares, so equal classes always
	// hash alike.
	return access * 31 + type.hashCode();
    }

    @Override
    public final boolean equals( final Object obj )
    {
	if ( this == obj )
	{
	    return true;
	}
	if ( obj == null )
	{
	    return false;
	}
	if ( obj.getClass() != getClass() )
	{
	    return false;
	}
	final Clazz other = ( Clazz ) obj;
	return access == other.access && attributes.equals( other.attributes )
		&& fields.equals( other.fields )
		&& Arrays.equals( interfaces, other.interfaces )
		&& methods.equals( other.methods ) && base.equals( other.base )
		&& type.equals( other.type );
	
    }

    public final int getAccess()
    {
	return access;
    }

    public final String getSourceFile()
    {
	return sourceFile;
    }

    public final Attribute findAttribute(final String name)
    {
	for ( final Attribute a : attributes )
	{
	    if ( a.getName().equals(name) )
	    {
		return a;
	    }
	}
	return null;
    }
    public final void addAttribute( final Attribute a )
    {
	attributes.add( a );
    }

    public final List<FieldMember> getFields()
    {
	return fields;
    }

    public final ClazzType[] getInterfaces()
    {
	return interfaces;
    }

    public final List<MethodMember> getMethods()
    {
	return methods;
    }

    public final ClazzType getSuper()
    {
	return base;
    }

    public final ClazzType getType()
    {
	return type;
    }
    
    public final Type getRuntimeType() {
	// A delegate class appears at runtime as a DelegateType wrapping its type, and every other
	// class as its plain type; each call builds a new wrapper.
	return isDelegate() ? new DelegateType( type ) : type;    	    
    }

    public final void setAccess( final int access )
    {
	this.access = access;
	// Rejects a value carrying both the protected and the public bit, since a class may have only
	// one of them.
	if ( ( access & ( MemberAccess.ACC_PROTECTED.getValue() | MemberAccess.ACC_PUBLIC
		.getValue() ) ) == ( MemberAccess.ACC_PROTECTED.getValue() | MemberAccess.ACC_PUBLIC
		.getValue() ) )
	{
	    throw new IllegalArgumentException(
		    "Class must be either PUBLIC or PROTECTED, not both." );
	}
    }

    public final void setSourceFile( final String sourceFile )
    {
	this.sourceFile = sourceFile;
    }

    public final void setInterfaces( final ClazzType[] interfaces )
    {
	this.interfaces = interfaces;
    }

    public final void setSuper( final ClazzType base )
    {
	this.base = base;
    }

    public final void setType( final ClazzType type )
    {
	this.type = type;
    }
    
    public final MethodMember findMethod( final String name,
	    final MethodType mType )
    {
	// Three passes, each requiring the same name and using, in order, the three MethodType
	// comparisons below. A method matching an earlier pass wins even when a method matching only a
	// later pass comes first in the list.
	for ( final MethodMember mm : methods )
	{
	    final MethodType sig = mm.getSignature();
	    if ( mm.getName().equals( name )
		    && mType.equalsWOReturnType( sig ) )
	    {
		return mm;
	    }
	}
	for ( final MethodMember mm : methods )
	{
	    final MethodType sig = mm.getSignature();
	    if ( mm.getName().equals( name )
		    && mType.equalsWOReturnTypeUandSsame( sig ) )
	    {
		return mm;
	    }
	}
	for ( final MethodMember mm : methods )
	{
	    final MethodType sig = mm.getSignature();
	    if ( mm.getName().equals( name )
		    && mType.equalsWOReturnTypeIandSsame( sig ) )
	    {
		return mm;
	    }
	}
	return null;
    }

    public MethodMember getMethod( final String name, final MethodType mType )
    {
	// Same search as findMethod, but a miss throws ConverterException naming the method, its
	// signature and this class.
	final MethodMember mm = findMethod( name, mType );
	if ( mm == null )
	{
	    throw new ConverterException( "Can't find method " + name + mType
		    + " in class " + type.getClazzName() );
	}
	return mm;
    }
  
    public MethodMember findVirtual( final String name,
	    final MethodType mType, final Clazz cc )
    {
	// Walks from this class up the superclass chain, loading each base through
	// Repository.instance. A null result means the chain ended without a match.
	Clazz clazz = this;
	for ( ;; )
	{
	    final MethodMember mm = clazz.findMethod( name, mType );
	    // Accepts a virtual or final, non-static method that is package exported or lives in cc's
	    // package. A same-named method failing this test does not stop the walk, which continues
	    // into the base class.
	    if ( mm != null && ( mm.isVirtual() || mm.isFinal() )
		    && !mm.isStatic()
		    && ( mm.isPackageExported() || mm.clazz.type
			    .getPackageName().equals(
				    cc.type.getPackageName() ) ) )
	    {
		return mm;
	    }
	    if ( clazz.base == null )
	    {
		return null;
	    }
	    clazz = Repository.instance.get( clazz.base ).getClazz(
		    clazz.base );
	}
    }
    
    public static MethodMember findTopVirtual( final MethodMember mm,
	    final Clazz cc )
    {
	MethodMember topVirtual = null;
	// Visits every superclass of mm's class up to the root and keeps the last qualifying match, so
	// the highest ancestor wins. For example, with C extends B extends A and each declaring a
	// qualifying virtual m, starting from C's m yields A's m; with no match, mm itself is
	// returned.
	Clazz clazz = mm.clazz;
	while (clazz.base != null)
	{
	    clazz = Repository.instance.get(clazz.base).getClazz(clazz.base);
	    
	    final MethodMember mmx = clazz.findMethod(mm.name, ( MethodType ) mm.signature);
	    // An ancestor's method qualifies when it is virtual and either it and its class are both
	    // package exported, or its class shares mm's package.
	    if (mmx != null && mmx != mm && mmx.isVirtual()
		    && ( mmx.isPackageExported() && mmx.clazz.isPackageExported()
		      || mmx.clazz.type.getPackageName().equals(mm.clazz.type.getPackageName()))) {
		topVirtual = mmx;
	    }
    	}

	return topVirtual == null ? mm : topVirtual;
    }
    
    public final MethodMember findInterface( final String name,
	    final MethodType mType, final Clazz cc, boolean includeOwn )
    {
	// With includeOwn (an interface call, and each superinterface searched), a method declared
	// on this class is returned first. Without it (hasSuperMethod), only superinterfaces are
	// searched.
	MethodMember mm = findMethod( name, mType );
	if (includeOwn && mm != null) {
	    return mm;
	}
	// Depth-first over the declared interfaces in order; each nested call includes that
	// interface's own methods, and the first match visible to cc is returned.
	for ( final ClazzType it : interfaces )
	{
	    mm = Repository.instance.get( it ).getClazz( it ).findInterface(
		    name, mType, cc, true );
	    if ( mm != null
		    && ( mm.isPackageExported() || mm.clazz.type
			    .getPackageName().equals(
				    cc.type.getPackageName() ) ) )
	    {
		return mm;
	    }
	}
	return null;
    }

    public final FieldMember findField( final String name,
	    final Type type )
    {
	// Two passes: an exact signature match first, then the looser UandSSame comparison, so an
	// exact match wins over a loose one that appears earlier.
	for ( final FieldMember fm : fields )
	{
	    if ( fm.getName().equals( name )
		    && fm.isSignatureEquals( type ) )
	    {
		return fm;
	    }
	}
	for ( final FieldMember fm : fields )
	{
	    if ( fm.getName().equals( name )
		    && fm.isSignatureEqualsUandSSame( type ) )
	    {
		return fm;
	    }
	}
	return null;
    }

    public final FieldMember findField( final String name,
	    final Type type, final boolean anySuper )
    {
	// Without anySuper only this class is searched. With it, the first class up the superclass
	// chain that declares a matching field wins, and null means none did.
	if ( !anySuper )
	{
	    return findField( name, type );
	}
	Clazz clazz = this;
	for ( ;; )
	{
	    final FieldMember fm = clazz.findField( name, type );
	    if ( fm != null )
	    {
		return fm;
	    }
	    if ( clazz.base == null )
	    {
		return null;
	    }
		clazz = Repository.instance.getClazz( clazz.base );
	}
    }

    /**
     * This field is used for storing documentation for the class.
     */
    private String doc;

    public String getDoc()
    {
	return doc;
    }

    public void setDoc( final String doc )
    {
	this.doc = doc;
    }

    private boolean resolved = false;

    public void resolve()
    {
	// A second call throws instead of rerunning the initializer insertion and each method's
	// resolve.
	if ( resolved )
	{
	    throw new IllegalStateException( "MethodMember.resolve() called twice: "
		    + type.getClazzName() );
	}
	// Runs before the method loop so that synthesized constructors, added to methods here, are
	// resolved along with the rest.
	addDelegateFieldsInitializers();
	for ( final MethodMember mm : methods )
	{
	    mm.resolve();
	}
	resolved = true;
    }


    /*
     * For each delegate field a constructor (or class initializer) is
     * synthesized if none of the matching kind is present, and every
     * constructor of the matching kind is given the field's initializer.
     */
    private void addDelegateFieldsInitializers()
    {
	// Scan for constructors and class initializers.
	final Map<Boolean, List<MethodMember>> ctors = new HashMap<Boolean, List<MethodMember>>();
	// Key false collects instance constructors and key true static initializers, matching
	// mm.isStatic(), so ctors.get(fm.isStatic()) selects the kind a field needs.
	ctors.put( false, new ArrayList<MethodMember>() );
	ctors.put( true, new ArrayList<MethodMember>() );
	for ( final MethodMember mm : methods )
	{
	    if ( mm.isConstructor() )
	    {
		ctors.get( mm.isStatic() ).add( mm );
	    }
	}

	// Process delegate fields.
	for ( final FieldMember fm : fields )
	{
	    // Only fields whose type is ArrayType.Implicit are handled as delegate fields here.
	    if ( fm.getSignature() instanceof ArrayType.Implicit )
	    {
		final List<MethodMember> ctorsForField = ctors.get( fm
			.isStatic() );
		// A synthesized constructor is added to this list, so later fields of the same kind reuse
		// it instead of creating another.
		if ( ctorsForField.isEmpty() )
		{
		    // No constructor, add a synthesized one that only returns.
		    final MethodMember defaultCtor = new MethodMember( this,
			    fm.isStatic() ? "<clinit>" : "<init>",
			    MethodType.EMPTY, fm.access );
		    // The body is a single void return, copied into an ArrayList rather than the
		    // fixed-size Arrays.asList view so the code list can grow.
		    defaultCtor
			    .setCode( new ArrayList<>(
				    Arrays.asList( new ReturnInst[]
				    { new ReturnInst( Type.VOID_T ) } ) ) );
		    ctorsForField.add( defaultCtor );
		    methods.add( defaultCtor );
		}

		for ( final MethodMember mx : ctorsForField )
		{
		    mx.addDelegateFieldsInitializer( fm );
		}
	    }
	}
    }

    // ----[ string constant support ]------------------------------------//
    private int counter = 0;

    /**
     * Names already given to string-constant fields; getName adds a counter to a candidate until
     * the name is not in this set.
     */
    private Set<String> stringFieldNames = new HashSet<String>();

    /**
     * Mappings for string constants, per encoding.
     */
    private Map<String, Map<String, FieldMember>> stringFields = new HashMap<String, Map<String, FieldMember>>();

    /**
     * Registers an existing field under UTF8 only, so a later getFieldForString(value, "UTF8")
     * returns that field instead of creating one.
     */
    public void addStringConst( final FieldMember fm, final String value )
    {
	if ( !stringFields.containsKey( "UTF8" ) )
	{
	    stringFields.put( "UTF8",
		    new HashMap<String, FieldMember>() );
	}
	stringFields.get( "UTF8" ).put( value, fm );
    }

    public FieldMember getFieldForString( final String str,
	    final String encoding )
    {
	// Caches one field per encoding and string. The first request encodes the string, builds an
	// immutable byte-array field holding those bytes and adds it to the class; later requests
	// return the same field.
	if ( !stringFields.containsKey( encoding ) )
	{
	    stringFields.put( encoding,
		    new HashMap<String, FieldMember>() );
	}
	final Map<String, FieldMember> fields = stringFields.get( encoding );
	if ( !fields.containsKey( str ) )
	{
	    final byte[] source;
	    try
	    {
		source = str.getBytes( encoding );
	    }
	    catch ( final UnsupportedEncodingException e )
	    {
		throw new NotSupportedException(
			"Encoding is not supported: " + e.getMessage() );
	    }
	    final FieldMember fm = new FieldMember( this, getName( str,
		    encoding ), ArrayType.BYTE_ARRAY_T,
		    MemberAccess.ACC_IMMUTABLE );
	    fm.addAttribute( new Attribute.Immutable() );
	    fm.addAttribute( new Attribute.InitValue(
		    new Attribute.InitValue.Array( source ) ) );
	    stringFieldNames.add( fm.getName() );
	    fields.put( str, fm );
	    addFieldMember( fm );
	}
	return fields.get( str );
    }

    private String getName( final String str, final String encoding )
    {
	// Builds name$enc from identifier forms of the string and encoding, e.g. "Hello world" in
	// "UTF-8" gives Hello_world$UTF_8. On a clash the class-wide counter is inserted
	// (Hello_world0$UTF_8, then Hello_world1$UTF_8), and a string with no letters becomes s.
	String name = toId( str );
	if ( name.length() == 0 )
	{
	    name = "s";
	}
	final String enc = toId( encoding );
	String retName = name + "$" + enc;
	while ( stringFieldNames.contains( retName ) )
	{
	    retName = name + counter++ + "$" + enc;
	}
	return retName;
    }

    private static String toId( final String str )
    {
	// Keeps ASCII letters, and digits once something is kept; each run of other characters after a
	// kept one becomes a single underscore, and trailing underscores are dropped. Leading digits
	// and symbols vanish, so "42 apples!" gives apples.
	final StringBuilder sb = new StringBuilder();
	boolean space = false;
	for ( final char c : str.toCharArray() )
	{
	    if ( 'a' <= c && c <= 'z' || 'A' <= c && c <= 'Z' || sb.length() > 0
		    && '0' <= c && c <= '9' )
	    {
		space = true;
		sb.append( c );
	    }
	    else if ( space )
	    {
		space = false;
		sb.append( '_' );
	    }
	}
	while ( sb.length() > 0 && sb.charAt( sb.length() - 1 ) == '_' )
	{
	    sb.delete( sb.length() - 1, sb.length() );
	}
	return sb.toString();
    }

    public boolean isVisible()
    {
	// This base version reports every class as visible.
	return true;
    }

    // ----[ init data for immutable arrays ]------------------------------//
    private int initDataCounter = 0;

    public FieldMember getInitDataHolder( final Type elemType,
	    final int[] codes )
    {
	// Each call adds a new field named init$N, with N from a per-class counter, initialized with
	// the given codes; unlike the shared per-type holder below, it is never reused.
	final Type t = normolize( elemType );
	final FieldMember fm = new FieldMember( this, "init$"
		+ initDataCounter++, new ArrayType( t ),
		MemberAccess.ACC_IMMUTABLE );
	fm.addAttribute( new Attribute.Immutable() );
	fm.addAttribute( new Attribute.InitValue( new InitData( codes ) ) );
	addFieldMember( fm );
	return fm;
    }

    /**
     * Keyed by the normalized element type's character code, giving one shared holder per element
     * type.
     */
    private final Map<Character, FieldMember> initData = new HashMap<Character, FieldMember>();
    

    public FieldMember getInitDataHolder( final Type elemType )
    {
    	final Type t = normolize( elemType );
	// The holder is created empty on first use and named init$ plus the type character; data is
	// appended later through getInitDataStartIndex.
	if ( !initData.containsKey( t.getType() ) )
	{
	    final FieldMember fm = new FieldMember( this, "init$"
		    + t.getType(), new ArrayType( t ),
		    MemberAccess.ACC_IMMUTABLE );
	    fm.addAttribute( new Attribute.Immutable() );
	    fm.addAttribute( new Attribute.InitValue( new InitData() ) );
	    addFieldMember( fm );
	    initData.put( t.getType(), fm );
	}
	return initData.get( t.getType() );
    }
    
    private Type normolize(Type t)
    {
	// USHORT_T is stored as SHORT_T and CHAR_T as BYTE_T, so a ushort array and a short array
	// share one holder and one element type.
	if (t.equals(Type.USHORT_T)) {
	    t = Type.SHORT_T;
	} else if (t.equals(Type.CHAR_T)) {
	    t = Type.BYTE_T;
	}
	return t;
    }

    /**
     * Returns start index in the array for the new data which should be added
     * at the end of the array.
     */
    public int getInitDataStartIndex( final FieldMember fm, final int[] data )
    {
	final Attribute attr = fm.findAttribute(Attribute.INIT_VALUE);
	// fm must come from getInitDataHolder, because its InitValue has to wrap InitData for this
	// cast. For example, with 3 values held and 2 appended, the result is 3 and the list grows to
	// 5.
	final int startIndex = ( ( InitData ) attr.value() ).data.size();
	for ( final int d : data )
	{
	    ( ( InitData ) attr.value() ).data.add( d );
	}
	return startIndex;
    }
    // --------------------------------------------------------------------//
    /**
     * Holder for the initial data of an immutable array field.
     */
    private static class InitData
    {
	/**
	 * A List of Object so that values can be appended after creation; toString prints it as {a b
	 * c}.
	 */
	private final List<Object> data = new ArrayList<Object>();

	private InitData()
	{
	}

	private InitData( final int[] data )
	{
	    for ( final int i : data )
	    {
		this.data.add( i );
	    }
	}

	@Override
	public String toString()
	{
	    final StringBuilder sb = new StringBuilder( "{" );
	    boolean first = true;
	    for ( final Object i : data )
	    {
		if ( first )
		{
		    first = false;
		}
		else
		{
		    sb.append( ' ' );
		}
		sb.append( i );
	    }
	    sb.append( "}" );
	    return sb.toString();
	}
    }

}
