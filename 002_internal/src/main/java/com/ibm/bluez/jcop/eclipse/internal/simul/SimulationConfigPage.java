/*
 * Base wizard page for setting up a card simulation: it offers a port choice, an optional debug
 * executable and, optionally, a list of modified fabkey files. The constructor reads two
 * environment switches that decide whether the debug and fabkey parts are active. A subclass
 * builds the widgets through createPortComposite, createDebugComposite and createFabEditComposite.
 * It then calls init, which copies the values map into those widgets and so needs them to exist.
 * finishConfig writes the widget state back into the same map. Fabkey variants are files named
 * prefix + "__" + suffix + ".dat" beside the plugin's current fabkey file, and the table shows
 * only their suffixes.
 */
package com.ibm.bluez.jcop.eclipse.internal.simul;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.SystemEnv;
import com.ibm.bluez.jcop.eclipse.internal.ui.CascadingEnabler;
import com.ibm.bluez.jcop.eclipse.internal.ui.FabSuffixInserDialog;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.launcher.ISimulationConfigurationPage;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public abstract class SimulationConfigPage extends WizardPage implements ISimulationConfigurationPage {

    /**
     * Key under which each table item stores its IPath with setData; Edit, Remove and
     * updateFabkeyFilename read the path back through it.
     */
    private static final String KEY_ITEM= "com.ibm.bluez.jcop.eclipse.simulation.config.fabkeyitem";    //$NON-NLS-1$
    /**
     * Together with FABKEY_EXT this forms variant names: with current fabkey "/sim/card.dat" the
     * prefix is "card", and the file "card__test.dat" appears in the table as "test".
     */
    public static final String FABKEY_DELIM= "__"; //$NON-NLS-1$
    public static final String FABKEY_EXT= ".dat"; //$NON-NLS-1$
    /**
     * Map keys used in values; each is stored as a String, so booleans are written as "true" or
     * "false".
     */
    public static final String KEY_DEFAULTPORT= "useDefPort"; //$NON-NLS-1$
	public static final String FABKEY_TEMP_ID= "default_config"; //$NON-NLS-1$
	public static final String JCOP_EXE_FILE= "useJcopExe"; //$NON-NLS-1$
	public static final String JCOP_FAB_FILE= "useModFabkey"; //$NON-NLS-1$
	
    /**
     * Both switches are set once in the constructor and decide which parts of the page are shown
     * and saved.
     */
    private boolean withJcopDebug= false;
    private boolean withFabkeyEdit= false;
    /**
     * Set to true by every call to setFabkeyTempFilename; no code in this class sets it back to
     * false.
     */
    protected boolean isFabkeyModified= false;
    
    /**
     * Configuration map passed to init and filled back in by finishConfig; its values are read
     * with casts to String.
     */
    protected Map values;
    protected Button optRandomPort;
    protected Button optDefaultPort;
    protected Text txtFile;
    protected Button optDebug;
    protected Composite coDebug;
    protected Label lblDebug;
    
    //members needed for fabkey dir navigation
    private String fabkeySuffix;
    /**
     * Filled by findModifiedFabkeys; getFabkeySuffix depends on it, so that method must run before
     * any row is added.
     */
    private String fabkeyPrefix;
    private String fabkeyTempFilename;
    Table fabkeyFileList;
	private Button cmdEdit;
    private Button cmdRemove;
	
    
	/**
	 * Each switch is on only when its environment variable is set and equal to "true", ignoring
	 * case, as Boolean.valueOf decides; an unset variable leaves the switch off.
	 */
	protected SimulationConfigPage(String pageName) {
        super(pageName);
        String value= SystemEnv.getEnvVar(JCPlugin.getString("simulconfig.njcop.debugEnvVar")); //$NON-NLS-1$
        if (value != null) {
            withJcopDebug= Boolean.valueOf(value).booleanValue();
            // Debug support is also turned off when NJCOPSimulation.checkJCOPDebugExt() returns
            // true.
            withJcopDebug= (withJcopDebug) && (!NJCOPSimulation.checkJCOPDebugExt());
        } else {
        	withJcopDebug= false; 
        }
        value= SystemEnv.getEnvVar(JCPlugin.getString("simulconfig.njcop.fabkeyEnvVar")); //$NON-NLS-1$
        if (value != null) {
        	withFabkeyEdit= Boolean.valueOf(value).booleanValue();
        } else {
        	withFabkeyEdit= false; 
        }
    }


    /**
     * A missing KEY_DEFAULTPORT gives Boolean.valueOf(null), which is false, so the random-port
     * option is selected.
     */
    protected void init(Object obj) {
        values= (Map)obj;
        boolean useDefault= Boolean.valueOf((String)values.get(KEY_DEFAULTPORT)).booleanValue();

        optRandomPort.setSelection(!useDefault);
        optDefaultPort.setSelection(useDefault);
        
        if (isWithJcopDebug()) {
        	if (values.get(JCOP_EXE_FILE)!=null) {
        		txtFile.setText((String)values.get(JCOP_EXE_FILE));
        	} else {
        		txtFile.setText(""); //$NON-NLS-1$
        	}
	        // The debug checkbox starts checked only when a non-empty executable path was stored.
	        optDebug.setSelection(isWithJcopDebug() && (txtFile.getText().length() > 0));
	        selectDebug();
	        validate();
        }
        
        if (isWithFabkeyEdit()) {
        	// Rebuilds the fabkey table from disk; this needs createFabEditComposite to have run
        	// already.
        	this.findModifiedFabkeys();
        }
        
    }

    protected void selectDebug() {
            // Visibility follows the environment switch, while the enabled state of the path
            // controls follows the checkbox.
            optDebug.setVisible(isWithJcopDebug());
            coDebug.setVisible(isWithJcopDebug());
        
        coDebug.setEnabled(optDebug.getSelection());
    }

    /**
     * Searches for modified fabkey files next to the current fabkey file
     * and fills the table with them.
     */
    protected void findModifiedFabkeys() {
        // Clearing first means repeated calls rebuild the table instead of appending to it.
        fabkeyFileList.removeAll();
        String s= JCPlugin.getFabkeyFileName();
        if (s != null) {
        	// For "/sim/card.dat" the prefix is "card" and fPath is "/sim/". Only '/' is treated
        	// as a separator, and the name needs a '.' after the last '/' or substring throws.
        	fabkeyPrefix= s.substring(s.lastIndexOf("/") + 1, s.lastIndexOf('.')); //$NON-NLS-1$
        	String fPath= s.substring(0, s.lastIndexOf("/") + 1); //$NON-NLS-1$
        	File file= new File(fPath);
        	FilenameFilter filter= new FabFileFilter(fabkeyPrefix);
        	// File.list returns null when the path is not a readable directory; the table then
        	// stays empty and the buttons are not updated.
        	String[] flist= file.list(filter);
        	if (flist != null) {
                for (int i= 0; i < flist.length; i++) {
            		File f= new File(fPath, flist[i]);
                	IPath path= new Path(f.getAbsolutePath());
                	// A position of -1 appends the row at the end.
                	addFolder(path, -1);
                }
                updatePathListButtons();
            }
        }
    }

    protected void validate() {
    	//let's see if we have to print an error message
    	if (optDebug != null && optDebug.getSelection() && txtFile.getText().length() == 0) {
            setErrorMessage(JCPlugin.getString("simulconfig.njcop.noExeLocation")); //$NON-NLS-1$
        } else {
        	setErrorMessage(null);
        }
    }

    public void finishConfig() {
        if (optDefaultPort.getSelection())
            values.put(KEY_DEFAULTPORT, Boolean.TRUE.toString());
        if (isWithJcopDebug()) {
            if (optDebug.getSelection())
                values.put(JCOP_EXE_FILE, txtFile.getText());
            else
                values.remove(JCOP_EXE_FILE);
        }
        if (isWithFabkeyEdit()) {
        	// The flag is stored as "true" or "false"; the temp fabkey path goes under the key the
        	// subclass returns from getFabkeyTempID.
        	values.put(JCOP_FAB_FILE, Boolean.toString(isFabkeyModified));
        	if (isFabkeyModified) {
        		values.put(this.getFabkeyTempID(values), fabkeyTempFilename);
        	} else {
        		values.remove(this.getFabkeyTempID(values));
        	}
        }
        
 	}
	
    /**
     * Creates the two port radio buttons; this must be called before init, which sets their
     * selection.
     */
    public void createPortComposite(Composite co, String txtGrp, String txtRandom, String txtDefault) {
        Group grp= new Group(co, SWT.NONE);
        grp.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        grp.setLayout(UIUtil.gridLayout(1));
        grp.setText(txtGrp);
        
        optRandomPort= new Button(grp, SWT.RADIO);
        optRandomPort.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        optRandomPort.setText(txtRandom);

        optDefaultPort= new Button(grp, SWT.RADIO);
        optDefaultPort.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        optDefaultPort.setText(txtDefault);
        
    }
    
    public void createDebugComposite(Composite co, String txtBt, String txtDebug) {
        optDebug= new Button(co, SWT.CHECK);
        optDebug.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 1));
        optDebug.setText(txtBt);

        coDebug= new CascadingEnabler(co, SWT.NONE);
        coDebug.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        coDebug.setLayout(UIUtil.gridLayout(3, 0, 0));
        
        txtFile= new Text(coDebug, SWT.BORDER);
        txtFile.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 2, 1));
        // The path field is read-only, so a path can only come from the Browse dialog; the Modify
        // listener below re-runs validate when Browse fills it in.
        txtFile.setEditable(false);
        Button cmdBrowse= new Button(coDebug, SWT.PUSH);
        cmdBrowse.setText(JCPlugin.getString("common.Browse")); //$NON-NLS-1$

        lblDebug= new Label(coDebug, SWT.NONE);
        lblDebug.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 1));
        lblDebug.setText(txtDebug);

        SelectionListener slistener= new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                selectDebug();
                validate();
            }
        };
        optDebug.addSelectionListener(slistener);

        Listener vlistener= new Listener() {
            public void handleEvent(Event event) {
                validate();
            }
        };
        this.txtFile.addListener(SWT.Modify, vlistener);

        
        cmdBrowse.addSelectionListener(new SelectionAdapter() {

            public void widgetSelected(SelectionEvent ev) {
                String[] filter= { "*.exe" }; //$NON-NLS-1$
                FileDialog fd= new FileDialog(getShell());
                // Errors while setting up the dialog are swallowed, so the dialog still opens with
                // whatever defaults it has.
                try {
                	 fd.setFileName("jcop.exe"); //$NON-NLS-1$
                	 fd.setFilterExtensions(filter);
                	 fd.setText(JCPlugin.getString("simulconfig.njcop.chooseExeLocation")); //$NON-NLS-1$
                } catch (Exception e) {
                	//can be ignored
                }
                String file= fd.open();
                // null when the dialog was cancelled
                if (file != null) {
                    txtFile.setText(file);
                }
            }

        });

    }


    public void createFabEditComposite(Composite parentComp) {

    	Composite co= new Composite(parentComp, SWT.NONE);
        co.setLayout(UIUtil.gridLayout(1));

        Composite coList= new CascadingEnabler(co, SWT.NONE);
        coList.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        coList.setLayout(UIUtil.gridLayout(1,0,0));
        
        Group grpFile= new Group(coList, SWT.NONE);
        grpFile.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        grpFile.setText(JCPlugin.getString("simulconfig.njcop.fabkey.filelist")); //$NON-NLS-1$
        grpFile.setLayout(UIUtil.gridLayout(2));
        
        fabkeyFileList = new Table(grpFile, SWT.BORDER | SWT.MULTI);
        fabkeyFileList.setLayoutData(UIUtil.gridData(GridData.VERTICAL_ALIGN_CENTER, 1, 4, 420, 100));
        fabkeyFileList.setToolTipText(JCPlugin.getString("simulconfig.njcop.fabkey.filelist.tip")); //$NON-NLS-1$
        
        Button cmdAdd= new Button(grpFile, SWT.PUSH);
        cmdAdd.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
        cmdAdd.setText(JCPlugin.getString("common.Add")); //$NON-NLS-1$
        cmdEdit= new Button(grpFile, SWT.PUSH);
        cmdEdit.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
        cmdEdit.setText(JCPlugin.getString("common.Edit")); //$NON-NLS-1$
        cmdRemove= new Button(grpFile, SWT.PUSH);
        cmdRemove.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
        cmdRemove.setText(JCPlugin.getString("common.Remove")); //$NON-NLS-1$
        
        // The same page is passed to the Add handler both as page and as adaptee.
        final SimulationConfigPage _this= this;
        
        cmdAdd.addSelectionListener(new AddSelectionAdapter(this, _this));
                  
        cmdEdit.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	// The table allows multiple selection, but Edit acts only on the first selected
            	// row.
            	int idx= fabkeyFileList.getSelectionIndex();
                if (idx >= 0) {
                    // This points the temp filename and the plugin's current fabkey file at the
                    // selected entry before FabkeyManager is built from
                    // JCPlugin.getFabkeyFileName(); passing null gives no new suffix.
                    updateFabkeyFilename();
            		configureEeprom(e, null);
                }
            }
        });

        cmdRemove.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
            	int idx= fabkeyFileList.getSelectionIndex();
                if (idx >= 0) {
                	IPath path= (IPath)fabkeyFileList.getItem(idx).getData(KEY_ITEM);
                	// The file is deleted from disk and the return value of delete is ignored; the
                	// row is removed either way.
                	path.toFile().delete();
                	fabkeyFileList.remove(idx);
                }
                updatePathListButtons();
                validate();
                // Lets the subclass reset the fabkey filename after the row is gone.
                initFabkeyFilename();
            }
        });
        
        
		fabkeyFileList.addSelectionListener(new SelectionAdapter() {
		    public void widgetSelected(SelectionEvent e) {
		        // Because this goes through setFabkeyTempFilename, selecting a row is enough to
		        // mark the fabkey as modified.
		        updateFabkeyFilename();
		        updatePathListButtons();
		    }
		});

		updatePathListButtons();
	}

	protected void updateFabkeyFilename() {
		int idx= fabkeyFileList.getSelectionIndex();
		if (idx >= 0) {
			IPath path= (IPath)fabkeyFileList.getItem(idx).getData(KEY_ITEM);
	        setFabkeyTempFilename(path.toFile().getAbsolutePath());
		}
	}


	/**
	 * Forces this class to initialise the fabkey filename corresponding to platform 
	 */
	protected abstract void initFabkeyFilename();


	public void setFabkeySuffix(String suffix) {
		fabkeySuffix= suffix;		
	}

	    
    /**
     * Rows are unique by suffix, so a path whose suffix is already listed is skipped; otherwise
     * the new row is inserted and selected, with -1 meaning the end.
     */
    private void addFolder(IPath path, int pos) {
		if (findSuffixInList(getFabkeySuffix(path))) {
			//do nothing here, just return
			return;
		}
		if(pos == -1) {
			pos = fabkeyFileList.getItemCount();
		}
		createNewTableItem(pos, path);
		fabkeyFileList.setSelection(pos);
    }


	/**
	 * Cuts the prefix, the delimiter and the extension from the name: with prefix "card" and file
	 * "card__test.dat", 4+2=6 and 14-4=10 give "test".
	 */
	private String getFabkeySuffix(IPath path) {
		String filename = path.toFile().getName();
		return filename.substring(
				fabkeyPrefix.length()+FABKEY_DELIM.length(),
				filename.length()-FABKEY_EXT.length()
				);
	}


	private void createNewTableItem(int pos, IPath path) {
		TableItem ti = new TableItem(fabkeyFileList,SWT.NONE, pos);
		ti.setData(KEY_ITEM, path);
		ti.setText(getFabkeySuffix(path));
    }

	/**
	 * Returns the row texts, which are suffixes, for duplicate checks.
	 */
	private List getCurrentList() {
		TableItem[] items = fabkeyFileList.getItems();
		List list = new ArrayList(items.length);
		for (int i = 0; i < items.length; i++) {
			list.add(items[i].getText());
		}
		return list;
	}
        
    private boolean findSuffixInList (String suffix) {
    	if (this.getCurrentList().contains(suffix)) {
    		return true;
    	}
    	
    	return false;
    }

    /**
     * Edit and Remove are enabled only while at least one row is selected.
     */
    final void updatePathListButtons() {
        int[] ind= fabkeyFileList.getSelectionIndices();
        cmdEdit.setEnabled(ind.length > 0);
        cmdRemove.setEnabled(ind.length > 0);
    }


	/**
	 * Builds a FabkeyManager from the plugin's current fabkey and address files. It shows a
	 * message box and returns Window.CANCEL when initialization fails. Otherwise it returns the
	 * code from the ManageFabkeyData dialog.
	 */
	final int configureEeprom(SelectionEvent ev, String nameSuffix) {
        FabkeyManager fabManager= null;
        int ret= Window.CANCEL;
        
    	fabManager= new FabkeyManager(JCPlugin.getFabkeyFileName(), JCPlugin.getAdressFileName(), nameSuffix );
    	try {
			fabManager.initialize();
		} catch (Exception e) {
            MessageBox box= new MessageBox(getShell());
            String fabFile= fabManager.getFabkeyFilename();
            String adrFile= fabManager.getAdressFilename();
            box.setMessage(new StringBuffer("Initialisation for \nFABKEY is: ").append(fabFile).append("\nAdressFile is: ").append(adrFile).append("\nfailed with: ").append(e.getClass().getName()).append(" >> ").append(e.getMessage()).toString()); //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            box.open();
            return ret;
		}
		
		ManageFabkeyData mgDialog= new ManageFabkeyData(getShell(), fabManager);
		ret = mgDialog.open();

		//update the eeprom filename with the one given from ManageFabkeyData, it points to the temp location
		if (ret == Window.OK) {
			// On OK the plugin's current fabkey file becomes the manager's filename, and the Add
			// handler then reads it back through JCPlugin.getFabkeyFile().
			setFabkeyTempFilename(fabManager.getFabkeyFilename());
		}
		return ret;
	}

   
	/**
	 * The subclass supplies the map key under which finishConfig stores or removes the temp fabkey
	 * path.
	 */
	protected abstract String getFabkeyTempID(Map values);


	public boolean isWithFabkeyEdit() {
		return withFabkeyEdit;
	}


	protected boolean isWithJcopDebug() {
		return withJcopDebug;
	}


	public String getFabkeyTempFilename() {
		return fabkeyTempFilename;
	}


	/**
	 * Besides storing the name, this repoints the plugin's current fabkey file and marks the
	 * configuration as modified.
	 */
	public void setFabkeyTempFilename(String fabkeyTempFilename) {
		this.fabkeyTempFilename = fabkeyTempFilename;
		//take the current fabkey file to the file navigator
		JCPlugin.setFabkeyFile(fabkeyTempFilename);
		this.isFabkeyModified = true;
	}
	
	
	/**
	 * Add flow: reset the suffix and ask for a new one in FabSuffixInserDialog. Duplicate suffixes
	 * are rejected. Otherwise configureEeprom runs with that suffix, and on OK the resulting file
	 * is appended to the table.
	 */
	private static class AddSelectionAdapter extends SelectionAdapter {
		
		final SimulationConfigPage page;
		SimulationConfigPage adaptee;

		public AddSelectionAdapter(SimulationConfigPage page, SimulationConfigPage adaptee) {
			super();
			this.page = page;
			this.adaptee= adaptee;
		}

		public void widgetSelected(SelectionEvent ev) {
			page.setFabkeySuffix(SimulationConfigPage.FABKEY_TEMP_ID);
			
			FabSuffixInserDialog dialog = new FabSuffixInserDialog(adaptee, page.getShell());
			dialog.setBlockOnOpen(true);
			int ret= dialog.open();
			if (ret == Window.OK) {
				// Compared without its leading delimiter characters, because the table rows hold
				// bare suffixes.
				if (page.findSuffixInList(page.fabkeySuffix.substring(FABKEY_DELIM.length()))) {
					MessageBox box= new MessageBox(page.getShell());
					box.setMessage("FabKey Configuration with this name exists! Please choose another name."); //$NON-NLS-1$
					box.open();
					return;
				}
				if (page.configureEeprom(ev, page.fabkeySuffix) == Window.OK) {
					IPath path= new Path(JCPlugin.getFabkeyFile());
					page.addFolder(path, -1);
					page.updatePathListButtons();
					page.validate();
			    }
			}
		}
	}


	/**
	 * Accepts names of the form prefix + "__" + anything + ".dat". String.valueOf turns a null
	 * prefix into "null".
	 */
	private class FabFileFilter implements FilenameFilter {

		String prefix;

		public FabFileFilter(String prefix) {
			this.prefix = new StringBuffer(String.valueOf(prefix)).append(FABKEY_DELIM).toString();
		}
		
		public boolean accept(File dir, String name) {
			if (name.startsWith(prefix) && name.endsWith(FABKEY_EXT)) {
				return true;
			} else {
				return false;
			}
		}
		
	}
}
