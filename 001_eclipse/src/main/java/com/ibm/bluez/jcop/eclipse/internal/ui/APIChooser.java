/*
 * Composite offering two radio modes for choosing the APIs to compile against. In one mode the
 * user picks a predefined card configuration from a single-select table, and that configuration's
 * APIs are shown as ticks in the API table; in the other, the user ticks APIs freely to form a
 * custom configuration. optListener drives mode changes: it enables or disables the configuration
 * table, remembers the selected row when leaving configuration mode and restores it on return,
 * updates status and notifies registered listeners. Ticking any API while in configuration mode
 * switches to custom mode and keeps the ticks currently shown. getConfiguration reads whichever
 * mode is active.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.builder.CardAPI;
import com.ibm.bluez.jcop.eclipse.internal.builder.CardConfigManager;
import com.ibm.bluez.jcop.eclipse.internal.builder.CardConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.builder.CustomCardConfiguration;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * A composite to choose the <em>API</em> to compile against.
 * 
 */
public class APIChooser extends Composite
{
	/**
	 * These fields are package-visible so the anonymous listeners below can use them.
	 */
	Button optCardConfig, optCustomAPIs;
	Table lstCardConfigs;
	private Table lstCardAPIs;
	/**
	 * Row i of lstCardConfigs matches configs[i], and row i of lstCardAPIs matches apis[i]; both
	 * orders are fixed at construction.
	 */
	CardConfiguration[] configs;
	private CardAPI[] apis;
	SelectionListener optListener;
	private Set listeners;
	SimpleStatus status;

	public APIChooser( Composite parent )
	{
		super( parent, SWT.NONE );
		Font font	= parent.getFont();
		status		= new SimpleStatus();

		configs	= CardConfigManager.getAvailableCardConfigs();
		apis	= CardConfigManager.getAvailableAPIs();

		ImageManager iman	= new ImageManager( this );

		setLayout( UIUtil.gridLayout( 1, 0 ,0 ) );

		optCardConfig	= new Button( this, SWT.RADIO );
		optCardConfig.setText( JCPlugin.getString( "ui.apichooser.cardConfigs" ) );
		optCardConfig.setLayoutData( UIUtil.gridData( GridData.FILL_HORIZONTAL ) );
		optCardConfig.setFont( font );

		lstCardConfigs	= new Table( this, SWT.BORDER | SWT.RADIO | SWT.SINGLE );
		lstCardConfigs.setLayoutData( UIUtil.gridData( GridData.FILL_HORIZONTAL,
			1, 1, -1, 100 ) );
		lstCardConfigs.setFont( font );

		for( int i=0; i<configs.length; i++ )
		{
			// Inserting at index i keeps table rows aligned with the arrays.
			TableItem ti	= new TableItem( lstCardConfigs, 0, i );
			ti.setText( configs[i].getName() );
			ti.setImage( iman.getImage( configs[i].getIcon() ) );
		}

		optCustomAPIs	= new Button( this, SWT.RADIO );
		optCustomAPIs.setText( JCPlugin.getString( "ui.apichooser.customApis" ) );
		optCustomAPIs.setLayoutData( UIUtil.gridData( GridData.FILL_HORIZONTAL ) );
		optCustomAPIs.setFont( font );

		lstCardAPIs		= new Table( this, SWT.BORDER | SWT.CHECK | SWT.MULTI | SWT.HIDE_SELECTION );
		lstCardAPIs.setLayoutData( UIUtil.gridData( GridData.FILL_HORIZONTAL,
			1, 1, -1, 100 ) );
		lstCardAPIs.setFont( font );

		for( int i=0; i<apis.length; i++ )
		{
			TableItem ti	= new TableItem( lstCardAPIs, 0, i );
			ti.setText( apis[i].getName() );
			ti.setImage( iman.getImage( apis[i].getIcon() ) );
		}

		optListener	= new SelectionAdapter()
		{
			// idx starts at 0, so the first switch into configuration mode selects configs[0]
			// whenever any configuration exists.
			int idx;

			public void widgetSelected( SelectionEvent e )
			{
				if( optCardConfig.getSelection() )
				{
					lstCardConfigs.setEnabled( true );
					// The checks are cleared first because checkoff only ever sets ticks, never
					// clears them.
					clearchecks();
					if( (idx >= 0) && (idx < configs.length) )
					{
						lstCardConfigs.setSelection( idx );
						checkoff( configs[idx].getAPIs() );
						status.setOK();
					}
					else
					{
						lstCardConfigs.deselectAll();
						setStatusNoAPISelected();
					}
				}
				else
				{
					lstCardConfigs.setEnabled( false );
					// The row is saved before deselecting so that returning to configuration mode
					// restores it; -1 means no row was selected.
					idx	= lstCardConfigs.getSelectionIndex();
					lstCardConfigs.deselectAll();
					status.setOK();
				}

				notifyListeners();
			}
		};

		// The listener is attached only to optCardConfig; SWT sends a radio button a selection
		// event both when it gains and when it loses selection, so this one listener sees switches
		// in both directions.
		optCardConfig.addSelectionListener( optListener );

		lstCardConfigs.addSelectionListener
			( new SelectionAdapter()
				{
					public void widgetSelected( SelectionEvent e )
					{
						int idx	= lstCardConfigs.getSelectionIndex();

						if( idx >= 0 )
						{
							clearchecks();
							checkoff( configs[idx].getAPIs() );
							status.setOK();
						}
						else
						{
							lstCardConfigs.deselectAll();
							setStatusNoAPISelected();
						}

						notifyListeners();
					}
				}
			);

		lstCardAPIs.addSelectionListener
			( new SelectionAdapter()
				{
					public void widgetSelected( SelectionEvent e )
					{
						// The CHECK detail separates ticking a box from merely selecting a row.
						if( (e.detail & SWT.CHECK) != 0 )
						{
							if( optCardConfig.getSelection() )
							{
								// Setting the selection in code fires no event, so the mode
								// listener is called directly; its custom-mode branch does not
								// clear ticks, which keeps the user's new tick.
								optCardConfig.setSelection( false );
								optCustomAPIs.setSelection( true );
								optListener.widgetSelected( e );
							}
							else
							{
								notifyListeners();
							}
						}
					}
				}
			);

		listeners	= new HashSet();
	}


   /**
	* Initialize the <tt>APIChooser</tt>.
	* 
	* @param configuration
	*            The intitial <tt>CardConfiguration</tt>.
	*/
	public void init( CardConfiguration configuration )
	{
		if( configuration != null )
		{
			// Any id other than the custom one selects configuration mode, and the row with a
			// matching id is selected.
			if( !"com.ibm.bluez.jcop.eclipse.cardconfigs.custom".equals( configuration.getId() ) )
			{
				optCardConfig.setSelection( true );
				optCustomAPIs.setSelection( false );
				optListener.widgetSelected( null );
				
				for( int i=0; i<configs.length; i++ )
				{
					if( configs[i].getId().equals( configuration.getId() ) )
					{
						lstCardConfigs.setSelection( i );
					}
				}
				clearchecks();
			}
			else
			{
				optCardConfig.setSelection( false );
				optCustomAPIs.setSelection( true );
				optListener.widgetSelected( null );
			}

			// In both branches, the configuration's API ids are then ticked.
			checkoff( configuration.getAPIs() );
		}
		else
		{
			// With no configuration, configuration mode is used with the remembered row, which is
			// the first one on first use.
			optCardConfig.setSelection( true );
			optCustomAPIs.setSelection( false );
			optListener.widgetSelected( null );
		}
	}

	public void checkoff( String[] capis )
	{
		// Ids not found in apis are ignored; each id ticks only the first matching row.
		for( int i=0; i<capis.length; i++ )
		{
			for( int j=0; j<apis.length; j++ )
			{
				if( apis[j].getId().equals( capis[i] ) )
				{
					lstCardAPIs.getItem( j ).setChecked( true );
					break;
				}
			}
		}
	}


	public void clearchecks()
	{
		for( int i=0; i<apis.length; i++ )
		{
			lstCardAPIs.getItem( i ).setChecked( false );
		}
	}


   /**
	* Gets the chosen <tt>CardConfiguration</tt>.
	* 
	* @return the  chosen <tt>CardConfiguration</tt>.
	*/
	public CardConfiguration getConfiguration()
	{
		if( optCardConfig.getSelection() )
		{
			int idx = lstCardConfigs.getSelectionIndex();
			// In configuration mode with no row selected, an empty custom configuration is
			// returned rather than null.
			if (idx >= 0)
				return configs[idx];
			else
				return new CustomCardConfiguration(new String[0]);				
		}
		else
		{
			List apilist	= new ArrayList();
			TableItem[] tis	= lstCardAPIs.getItems();
			for( int i=0; i<tis.length; i++ )
			{
				if( tis[i].getChecked() )
				{
					// Row i of the table corresponds to apis[i], so a ticked row yields that API's
					// id.
					apilist.add( apis[i].getId() );	
				}
			}

			String[] apilistarr = (String[])Helpers.toArray(apilist, String.class);
			return new CustomCardConfiguration( apilistarr );
		}
	}


	public void addSelectionListener( SelectionListener listener )
	{			
		listeners.add( listener );			
	}


	public void removeSelectionListener( SelectionListener listener )
	{		
		listeners.remove( listener );			
	}

	final void notifyListeners()
	{
		if (!listeners.isEmpty())
		{
			// A single event is shared by all listeners; HashSet iteration order is unspecified,
			// and a listener added twice is stored and called once.
			SelectionEvent se = new SelectionEvent( UIUtil.newEvent( this, SWT.Selection ) );
			
			Iterator it = listeners.iterator();
			while(it.hasNext())
			{
				SelectionListener  sl = (SelectionListener) it.next();
				sl.widgetSelected( se );									
			}
		}		
	}

   /**
	* Getter for <tt>status</tt>.
	* 
	* @return the status
	*/
	public IStatus getStatus()
	{
		return status;
	}

	final void setStatusNoAPISelected()
	{
		status.setError( JCPlugin.getString( "ui.apichooser.errors.noSelect" ) );
	}

}
