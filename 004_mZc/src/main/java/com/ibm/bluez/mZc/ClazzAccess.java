/*
 * Class access flags as bit masks paired with the keywords they print as. flagsToString turns a
 * combined flags value into text by testing each constant's bit.
 */
package com.ibm.bluez.mZc;

public enum ClazzAccess
{
    ACC_PUBLIC( 0x0001, "public" ), ACC_FINAL( 0x0010, "final" ), ACC_INTERFACE(
	    0x0200, "interface" ), ACC_ABSTRACT( 0x0400, "abstract" ), ACC_ANNOTATION(
	    0x2000, "annotation" ), ACC_ENUM( 0x4000, "enum" ), ACC_PROTECTED( 0x0004,
	    "protected" ), ACC_DELEGATE( 0x8000 );

    private final int value;
    private final String textRepresentation;

    /**
     * Used by ACC_DELEGATE, whose empty text keeps it out of flagsToString output.
     */
    private ClazzAccess( final int value )
    {
	this.value = value;
	this.textRepresentation = "";
    }

    private ClazzAccess( final int value, final String textRepresentation )
    {
	this.value = value;
	this.textRepresentation = textRepresentation;
    }

    public final int getValue()
    {
	return value;
    }

    public final String getTextRepresentation()
    {
	return textRepresentation;
    }

    public static String flagsToString( final int flags )
    {
	final StringBuilder sb = new StringBuilder();
	// Output follows declaration order, not bit order, and ends with a space: 0x0401 gives "public
	// abstract ", and zero gives "".
	for ( final ClazzAccess ca : ClazzAccess.values() )
	{
	    if ( ( ca.getValue() & flags ) != 0 && ca.getTextRepresentation().length() > 0 )
	    {
		sb.append( ca.getTextRepresentation() ).append( ' ' );
	    }
	}
	return sb.toString();
    }

}
