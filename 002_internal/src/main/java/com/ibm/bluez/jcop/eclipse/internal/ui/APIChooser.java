/*
 * Builds a panel with a checkable table of every available card API and two radio buttons that
 * choose between the simulation card configuration's API set and a hand-picked set. Choosing the
 * simulation option resets the checks to that configuration's APIs, and checking any row while it
 * is chosen switches to the custom option. Radio and check changes end in notifyListeners, which
 * sends a synthesized SWT.Selection event to registered listeners. getConfiguration returns either
 * the fixed simulation configuration or a new CustomCardConfiguration built from the checked rows.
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * A selector UI component for choosing the allowed card APIs.
 */
public class APIChooser extends Composite{

	private static final String SIMUL_CONFIG_ID = "com.ibm.bluez.jcop.eclipse.cardconfigs.njcop";
	Button optSimulAPIs;
	Button optCustomAPIs;
	Table lstCardAPIs;

	CardConfiguration config;
	/**
	 * Row i of lstCardAPIs is built from apis[i], and checkoff, clearchecks and getConfiguration
	 * all rely on that index match.
	 */
	private CardAPI[] apis;

	SelectionListener optListener;
	private Set listeners;

	SimpleStatus status;

	public APIChooser(Composite parent){
		super(parent, SWT.NONE);
		Font font = parent.getFont();

		status = new SimpleStatus();

		config = CardConfigManager.getCardConfig(SIMUL_CONFIG_ID);
		apis = CardConfigManager.getAvailableAPIs();
		ImageManager iman = new ImageManager(this);

		setLayout(UIUtil.gridLayout(1, 0, 1));

		lstCardAPIs = new Table(this, SWT.CHECK | SWT.MULTI | SWT.BORDER | SWT.HIDE_SELECTION);
		lstCardAPIs.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 1, 1, -1, 150));
		lstCardAPIs.setFont(font);
		for (int i = 0; i < apis.length; i++){
			TableItem ti = new TableItem(lstCardAPIs, SWT.NONE, i);
			ti.setText(apis[i].getName());
			ti.setImage(iman.getImage(apis[i].getIcon()));
		}
		
		new Label(this, SWT.NONE);

		optSimulAPIs = new Button(this, SWT.RADIO);
		optSimulAPIs.setText(JCPlugin.getString("ui.apichooser.cardConfigs"));
		optSimulAPIs.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		optSimulAPIs.setFont(font);

		optCustomAPIs = new Button(this, SWT.RADIO);
		optCustomAPIs.setText(JCPlugin.getString("ui.apichooser.customApis"));
		optCustomAPIs.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		optCustomAPIs.setFont(font);

		// Registered only on optSimulAPIs, but also called directly from init and the table
		// listener, sometimes with a null event, which the body never reads; the status is set to
		// OK on every call.
		optListener = new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				if (optSimulAPIs.getSelection()){
					clearchecks();
					lstCardAPIs.deselectAll();
					checkoff(config.getAPIs());
				}
				status.setOK();
				notifyListeners();
			}
		};

		optSimulAPIs.addSelectionListener(optListener);

		lstCardAPIs.addSelectionListener(new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e) {
				// detail carries SWT.CHECK only when a checkbox is toggled, so merely selecting a
				// row notifies nobody.
				int x = e.detail;
				if ((x & SWT.CHECK) != 0){
					if (optSimulAPIs.getSelection()){
						// Setting the selection in code fires no SWT selection event, so
						// optListener is called by hand; with the custom option now chosen it
						// keeps the checks and only resets the status and notifies.
						optSimulAPIs.setSelection(false);
						optCustomAPIs.setSelection(true);
						optListener.widgetSelected(e);
					} else {
						notifyListeners();
					}
				}
			}
		});

		listeners = new HashSet();
	}

	public void init(CardConfiguration configuration){
		if (configuration != null){
			// This id marks the custom configuration; any other id is shown as the simulation
			// option, whose listener first resets the checks to the simulation APIs before the
			// given APIs are checked on top.
			if ("com.ibm.bluez.jcop.eclipse.cardconfigs.custom".equals(configuration.getId())){
				optSimulAPIs.setSelection(false);
				optCustomAPIs.setSelection(true);
				optListener.widgetSelected(null);			
			} else {
				optSimulAPIs.setSelection(true);
				optCustomAPIs.setSelection(false);
				optListener.widgetSelected(null);			
			}
			checkoff(configuration.getAPIs());
		} else {
			optSimulAPIs.setSelection(true);
			optCustomAPIs.setSelection(false);
			optListener.widgetSelected(null);			
		} 
	}

	/**
	 * Checks the first row whose API id equals each given id; unknown ids are skipped and no row
	 * is ever unchecked, so callers clear first when they need an exact set.
	 */
	public void checkoff(String[] capis){
		for (int i = 0; i < capis.length; i++){
			for (int j = 0; j < apis.length; j++){
				if (apis[j].getId().equals(capis[i])){
					lstCardAPIs.getItem(j).setChecked(true);
					break;
				}
			}
		}
	}

	public void clearchecks(){
		for (int i = 0; i < apis.length; i++){
			lstCardAPIs.getItem(i).setChecked(false);
		}
	}

	/**
	 * With rows 0 and 2 checked, the custom result holds the ids of apis[0] and apis[2] in that
	 * order; with none checked it holds an empty array.
	 */
	public CardConfiguration getConfiguration(){
		if (optSimulAPIs.getSelection()){
			return config;
		}
		// custom
		List apilist = new ArrayList();
		TableItem[] tis = lstCardAPIs.getItems();
		for (int i = 0; i < tis.length; i++){
			if (tis[i].getChecked()){
				apilist.add(apis[i].getId());
			}
		}
		return new CustomCardConfiguration((String[])Helpers.toArray(apilist, String.class));
	}

	/** 
	 * Returns the status of the current selection.
	 */
	public IStatus getStatus() {
		return status;
	}

	/**
	 * Adds a selection listener. The listener will be invoked when the
	 * selection changes (SWT.Selection)
	 */
	public void addSelectionListener(SelectionListener listener){
		listeners.add(listener);
	}

	public void removeSelectionListener(SelectionListener listener){
		listeners.remove(listener);
	}

	/**
	 * The event is built only when someone is registered; the Set stores a listener added twice
	 * only once, and HashSet gives no fixed call order.
	 */
	final void notifyListeners(){
		if (!listeners.isEmpty()){
			SelectionEvent se = new SelectionEvent(UIUtil.newEvent(this, SWT.Selection));
			Iterator it = listeners.iterator();
			while (it.hasNext()){
				((SelectionListener)it.next()).widgetSelected(se);
			}
		}
	}
}
