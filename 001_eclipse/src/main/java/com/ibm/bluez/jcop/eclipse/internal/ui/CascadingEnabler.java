/*
 * Composite whose setEnabled walks its descendants. When disabling, it records each control's own
 * enabled state in cachedState and then disables it; when enabling, it restores the recorded
 * states. Controls whose KEY_DO_NOT_CASCADE data is TRUE are still toggled themselves, but their
 * children are not visited. The composite marks itself with that key, so an enclosing
 * CascadingEnabler leaves its subtree for it to handle.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import java.util.HashMap;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Composite that disables/enables all of its child controls
 *
 */
public class CascadingEnabler extends Composite
{

	public static final String KEY_DO_NOT_CASCADE	
		= "com.ibm.bluez.jcop.eclipse.DO_NOT_CASCADE";

	public CascadingEnabler( Composite parent, int style  )
	{	
		super( parent, style );    
		setData( KEY_DO_NOT_CASCADE, Boolean.TRUE );
		cachedState	= new HashMap();
	}

	// Simple disable/enable entire container 
	public void setEnabled( boolean enabled )
	{
		// The early return keeps a repeated disable from overwriting the cache with all-false
		// states.
		if( getEnabled() == enabled )
		{
			return; // nothing changed
		}
		
		super.setEnabled( enabled );
		
		if( enabled )
		{
			enable( getChildren() );
		}
		else
		{
			disable( getChildren() );
		}
	} 

	
	// Disable/enable all children 
	private void enable( Control[] kids )
	{
		for( int i=0; i<kids.length; i++ )
		{
			// A child that was never recorded, such as one added while the composite was disabled,
			// reads as false and stays disabled.
			kids[i].setEnabled( getCached( kids[i] ) );
			if( kids[i] instanceof Composite && doCascade(kids[i]) )
			{
				enable( ((Composite)kids[i]).getChildren() );
			}
		}
	}


	private void disable( Control[] kids )
	{
		for( int i=0; i<kids.length; i++ )
		{
			setCached( kids[i] );
			kids[i].setEnabled( false );
			if( kids[i] instanceof Composite && doCascade(kids[i]) )
			{
				disable( ((Composite)kids[i]).getChildren() );
			}
		}
	}

	// Enabled field cache 
	private boolean getCached( Control c )
	{
		Boolean b	= (Boolean) cachedState.get( c );
		if( b == null )
		{
			return false;
		}
		else
		{
			return b.booleanValue();
		}
	}

	private void setCached( Control c )
	{
        // Each disable overwrites the previous entry for the control, with the boolean autoboxed.
        cachedState.put( c, c.getEnabled() )	;	
	}

	// Check for cascade do not disturb flag
	private boolean doCascade( Control c )
	{
		Object o = c.getData( KEY_DO_NOT_CASCADE );
		if( o instanceof Boolean )
		{
			// Only a Boolean TRUE stops descent; any other value, or no value, means descend.
			return ! ( ( (Boolean) o).booleanValue() );
		}
		else
		{
			return true;
		}
	}

	
	private HashMap cachedState;
}
