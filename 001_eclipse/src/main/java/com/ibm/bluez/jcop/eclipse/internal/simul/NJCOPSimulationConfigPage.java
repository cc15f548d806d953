/*
 * Wizard page that lets the user choose whether the simulator listens on a random port or on its
 * default port, stored as a string under KEY_DEFAULTPORT in a caller-supplied map. createControl
 * must run before initialize, because initialize sets the radio buttons that createControl builds.
 * performFinish writes the choice back into the same map that initialize received, and
 * NJCOPSimulation reads that flag when launching.
 */
package com.ibm.bluez.jcop.eclipse.internal.simul;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.launcher.ISimulationConfigurationPage;

import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class NJCOPSimulationConfigPage extends WizardPage 
	implements ISimulationConfigurationPage
{
	public NJCOPSimulationConfigPage()
	{
		super( "com.ibm.bluez.jcop.eclipse.simulconfigpages.njcop" );
		
	}

	/**
	 * NJCOPSimulation also reads this key, through the simulconfig configuration node.
	 */
	protected static final String KEY_DEFAULTPORT 	= "useDefPort";
	private   Map 				  values		  	= null;
	private	  Button			  optRandomPort   	= null;
	private   Button			  optDefaultPort  	= null;
		
	public void initialize( Object values )
	{
		this.values = (Map)values;
		
		// A missing value, or anything other than "true" (case-insensitive), gives false and so
		// selects the random-port option.
		String dp = (String)this.values.get( KEY_DEFAULTPORT );
		boolean useDefault = Boolean.valueOf(dp).booleanValue();
						
		optRandomPort.setSelection( !useDefault );
		optDefaultPort.setSelection( useDefault );				
	}

	public Object performFinish()
	{						
		// The map is cleared first so that a random-port choice leaves the key absent rather than
		// "false"; any other entries are dropped as well.
		values.clear();		
		
		if (optDefaultPort.getSelection())
		{
			values.put( KEY_DEFAULTPORT, Boolean.toString(true) );
		}
		
		// The result is always null because the choice is written into the map in place.
		return null;
	}
	
	public void createControl( Composite parent )
	{
		Composite co = new Composite( parent, SWT.NONE );
		co.setLayout( UIUtil.gridLayout( 1 ) );						
		
		optRandomPort = new Button(co,SWT.RADIO);
		optRandomPort.setLayoutData( UIUtil.gridData( GridData.FILL_HORIZONTAL ) );
		optRandomPort.setText(JCPlugin.getString( "simulconfig.njcop.listenRandom" ));					

		optDefaultPort = new Button(co,SWT.RADIO);
		optDefaultPort.setLayoutData( UIUtil.gridData( GridData.FILL_HORIZONTAL ) );
		optDefaultPort.setText(JCPlugin.getString( "simulconfig.njcop.listenDefault" ));
		
		setControl( co );
	}
		
	public String getInfoLabel( Map values )
	{
		return null;
	}
}
