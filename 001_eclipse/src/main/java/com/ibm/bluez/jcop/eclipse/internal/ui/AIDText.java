/*
 * Text field for application identifiers that validates the input on each check, shows the parsed
 * bytes through HexText and colours the text. The erroneous tail is shown in red, and a leading
 * span is shown in dark green when the parser reports offsets. The byte bounds passed to HexText
 * play no part, because validate(String) is overridden here.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.util.Pointer;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

public class AIDText extends HexText
{
	private ColorManager	colMan;
	private boolean			allowEmpty;


	public AIDText( Composite parent, int style )
	{
		this( parent, style, false );
	}


	public AIDText( Composite parent, int style, boolean allowEmpty )
	{
		// The super constructor is told not to validate, because colMan and allowEmpty are not yet
		// set at that point; validation runs once both are assigned.
		super( parent, style, 0, -1, false );
		this.colMan	= new ColorManager( this );
		this.allowEmpty	= allowEmpty;
		validate();
	}


	public IAID getAID()
	{
		// The AID is built from the current text without consulting the validation state.
		return new AID( getText() );
	}


	public void setAID( IAID aid )
	{
		setText( (aid == null) ? "" : aid.getString() );
	}


	protected void validate( String raw )
	{
		// Empty input is accepted only when allowEmpty is set; otherwise it goes to AID.parse like
		// any other text.
		if( (raw.length() == 0) && allowEmpty )
		{
			setOK();
			setHexData( null );
			return;
		}

		byte[]	ba	= null;
		Pointer	p	= new Pointer();
		StyledText tw = getTextWidget();

		try
		{
		    // validate and set data (set incomplete data even if parsing fails)
			ba	= AID.parse( raw, p );
		    //clear error highlight
			tw.setStyleRanges(new StyleRange[0]);
			setHexData( ba );
			setOK();
		}
		catch( AID.AIDParseException e )
		{
			String etext	= errorText( e, raw );
			setError( UIUtil.msg( "aidtext.errors.invalid", etext ) );
			// The partially parsed bytes are still shown in the hex label when parsing fails.
			ba  = e.getPartial();
			setHexData( ba );
			//highlight the erroneous part in red
			tw.setStyleRanges(new StyleRange[] {new StyleRange(e.getOffset(), tw.getText().length()-e.getOffset(), colMan.getColor(ColorManager.RED), null)});
		}

		// AID.parse may fill the pointer with offsets; offs[5] is used as the length of the green
		// prefix, hence the length check. When the pointer was never filled, the null check skips
		// the green span.
		int[]	offs	= (int[])p.pointsTo();
		if( (offs != null) && (offs.length > 5) )
		{
			tw.setStyleRange(new StyleRange(0, offs[5], colMan.getColor(ColorManager.DARK_GREEN), null));
		}
	}


	private static String errorText( AID.AIDParseException e, String raw )
	{
		// Each known parser error code maps to a message; -2 quotes the single character at the
		// error offset, and unknown codes get a generic text.
		switch( e.getErrorCode() )
		{
			case -3:
				return JCPlugin.getString( "hex.errors.unexpectedEOS" );

			case -2:
				return UIUtil.msg( "hex.errors.unexpectedChar",	raw.substring( e.getOffset(), e.getOffset()+1 ) );

			case -11:
				return JCPlugin.getString( "aid.errors.shortRID" );

			case -12:
				return JCPlugin.getString( "aid.errors.longAID" );

			default:
				return JCPlugin.getString( "common.NoFurtherInfo");
		}
	}
}
