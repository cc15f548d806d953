/*
 * Text field that parses its content as hex, shows the parsed bytes in a label as "Hex: ..." and
 * reports errors when the byte count falls outside min and max. A max of -1 means there is no
 * upper bound. ValidatedText calls validate(String); subclasses can pass callValidate false to
 * postpone the first validation until their own fields are set.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.util.Hex;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class HexText extends ValidatedText
{
	private int min, max;
	private Label lblHex;


	public HexText( Composite parent, int style, int min, int max )
	{
		this( parent, style, min, max, true );
	}


	public HexText( Composite parent, int style, int min, int max, boolean callValidate )
	{
		super( parent, style, JFaceResources.getTextFont(), false );
		this.min = min;
		this.max = max;

		UIUtil.label( this, null );

		lblHex = new Label( this, 0 );
		lblHex.setLayoutData( UIUtil.gridData( GridData.FILL_HORIZONTAL ) );

		if( callValidate )
		{
			validate();
		}
	}


	protected void validate( String text )
	{
		try
		{
			byte[] ba = Hex.toByteArray( text, null );
			setHexData( ba );

			// With min 2 and max 4, for example, input of five bytes fails because 5 > 4 and
			// reports the both-bounds message. A min of -1 never fails, since a length is never
			// negative.
			if( (ba.length < min) || (max != -1 && ba.length > max) )
			{
				setError( UIUtil.msg
						  (
						  	(max == -1) ? "ui.hextext.boundLower"
						  	: ((min == -1)? "ui.hextext.boundUpper"	: "ui.hextext.boundBoth"),
						  	Integer.toString( min ), Integer.toString( max )
						  )
						);
			}
			else
			{
				setOK();
			}
		}
		catch( Hex.HexParseException e )
		{
			// The partially parsed bytes are shown alongside the parser's error message.
			setHexData( e.getPartial() );
			setError( e.getMessage() );
		}
	}


   /**
	* Gets the recognized hexadecimal bytes.
	*
	* @return the recognized bytes
	* @throws HexParseException
	*/
	public byte[] getHex() throws Hex.HexParseException
	{
		// The text is parsed again on each call, so this throws on invalid input regardless of the
		// shown validation state.
		return Hex.toByteArray( getText(), null );
	}


   /**
	* Sets the recognized hexadecimal bytes.
	*
	* @param data the recognized data bytes
	*/
	protected void setHexData( byte[] data )
	{
		// Null or empty data clears the label.
		if( (data == null) || (data.length == 0) )
		{
			lblHex.setText( "" );
		}
		else
		{
			lblHex.setText( new StringBuffer( "Hex: " ).append( Hex.toString( data, 0,
						data.length, 3 ) ).toString() );
		}
	}


	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		// The hex label follows the field's enabled state.
		lblHex.setEnabled( enabled );
	}
}
