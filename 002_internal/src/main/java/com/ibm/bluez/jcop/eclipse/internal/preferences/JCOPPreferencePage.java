package com.ibm.bluez.jcop.eclipse.internal.preferences;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.CascadingEnabler;
import com.ibm.bluez.jcop.eclipse.internal.ui.ImageManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class JCOPPreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static final String KEY_ITEM = "com.ibm.bluez.jcop.eclipse.preferences.pathitem";
	private Button cmdUp;
	private Button cmdDown;
	private Button cmdRemove;
	private BooleanFieldEditor bEditor;
	Table scriptFileList;
	private ImageManager iman;
	private Composite coList;

	public JCOPPreferencePage() {
		super(GRID);
		setDescription(JCPlugin.getString("preferences.general.set"));
		IPreferenceStore s = JCPlugin.getDefault().getPreferenceStore();
		setPreferenceStore(s);
		s.setDefault(JCPlugin.getString("preferences.shell.define.path"), false); //$NON-NLS-1$
		s.setDefault(JCPlugin.getString("preferences.shell.script.count"), 0); //$NON-NLS-1$
	}
	
	protected void createFieldEditors() {
		Font f = getFieldEditorParent().getFont();
		
		// Add header row
		
	    createSpace();
		
		Label l = new Label(getFieldEditorParent(), SWT.WRAP);
		l.setText(JCPlugin.getString("preferences.shell.script.desc"));
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 3;
		gd.widthHint = convertWidthInCharsToPixels(60);
		l.setLayoutData(gd);
		l.setFont(f);
		
		// create rest of fields editor

	    createSpace();
		
		bEditor = new BooleanFieldEditor(
			JCPlugin.getString("preferences.shell.define.path"), 
			JCPlugin.getString("preferences.shell.script.checkbox"), 
			getFieldEditorParent());
		addField(bEditor);
		
		createJCShellSelect();
		
		getPreferenceStore().addPropertyChangeListener(this);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
	 */
	public void init(IWorkbench workbench) {
	}


	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#dispose()
	 */
	public void dispose() {
		getPreferenceStore().removePropertyChangeListener(this);
	}

	protected void initialize() {
		super.initialize();
		
		// read persistent store for folder list
	      
		IPreferenceStore s = getPreferenceStore();
		int n = s.getInt(JCPlugin.getString("preferences.shell.script.count"));
		// The stored count bounds the loop; an entry key is the "script.pos" string with the index
		// appended, so with a count of 3 the keys end in 0, 1 and 2, matching what
		// storeAppliedValues writes.
		for (int i = 0; i < n; i++) {
			String name = s.getString(JCPlugin.getString("preferences.shell.script.pos") + i); //$NON-NLS-1$
			// Each path goes in at index i in stored order; addFolder skips a path already listed,
			// so a duplicate in the store shows once and later indices must still fit the table
			// size.
			addFolder(new Path(name), i);
		}
		// Runs after super.initialize() has loaded the checkbox, so the list's enabled state
		// follows the stored value.
		select();
	}
	
	public void propertyChange(PropertyChangeEvent event) {
		
		// Only a checkbox value change toggles the list; every other property goes on to the
		// page's own handling.
		if (event.getProperty().equals(FieldEditor.VALUE)) {
			if(bEditor != null) {
				// The new value is cast to Boolean, which holds because the page's one field
				// editor is a BooleanFieldEditor.
				coList.setEnabled(((Boolean)event.getNewValue()).booleanValue());
			}
		} else {
			super.propertyChange(event);
		}
	}

	private void select() {
		coList.setEnabled(bEditor.getBooleanValue());
	}
	
	protected void performDefaults() {
		IPreferenceStore s = getPreferenceStore();
		
		initScriptFileList(s);
		
		super.performDefaults();
	}
	
	private void initScriptFileList(IPreferenceStore s) {
	    int k = scriptFileList.getItemCount();
	    // Clears rows 0 to k-1; the count written below is the default, so the table and the
	    // stored count agree until the page is saved.
	    scriptFileList.remove(0, k-1);
		int num = s.getDefaultInt(JCPlugin.getString("preferences.shell.script.count"));
		s.setValue(JCPlugin.getString("preferences.shell.script.count"), num); //$NON-NLS-1$
	}

	public boolean performOk() {
		storeAppliedValues();
		return super.performOk();
	}
	
	private void storeAppliedValues() {
		IPreferenceStore s = getPreferenceStore();
		
		s.setValue(JCPlugin.getString("preferences.shell.define.path"), bEditor.getBooleanValue()); //$NON-NLS-1$

		// The count is written before the entries, and only indices below it are read back, so
		// entries left over from a longer earlier list are never loaded.
		s.setValue(JCPlugin.getString("preferences.shell.script.count"), scriptFileList.getItemCount()); //$NON-NLS-1$
		for (int i = 0; i < scriptFileList.getItemCount(); i++) {
			s.setValue(JCPlugin.getString("preferences.shell.script.pos") + i, scriptFileList.getItem(i).getText()); //$NON-NLS-1$
		}
	}	

	private void createJCShellSelect() {
		Composite co = new Composite(getFieldEditorParent(), SWT.NONE);
		co.setLayout(UIUtil.gridLayout(1));
		
		//-- script search path group
		coList = new CascadingEnabler(co, 0);
		coList.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		coList.setLayout(UIUtil.gridLayout(3, 0, 0));
		
		Group grpPath = new Group(coList, SWT.NONE);
		grpPath.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
		grpPath.setText(JCPlugin.getString("preferences.shell.scriptSearchPath"));
		grpPath.setLayout(UIUtil.gridLayout(2));
		UIUtil.label(grpPath, "preferences.shell.searchFolders").setLayoutData(
			UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 2));
		
		scriptFileList = new Table(grpPath, SWT.BORDER | SWT.MULTI);
		scriptFileList.setLayoutData(UIUtil.gridData(GridData.VERTICAL_ALIGN_CENTER, 1, 4, 300, 100));
		iman = new ImageManager(scriptFileList);
		
		Button cmdAdd = new Button(grpPath, SWT.PUSH);
		cmdAdd.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
		cmdAdd.setText(JCPlugin.getString("common.Add"));
		
		cmdUp = new Button(grpPath, SWT.PUSH);
		cmdUp.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
		cmdUp.setText(JCPlugin.getString("common.Up"));
		
		cmdDown = new Button(grpPath, SWT.PUSH);
		cmdDown.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
		cmdDown.setText(JCPlugin.getString("common.Down"));
		
		cmdRemove = new Button(grpPath, SWT.PUSH);
		cmdRemove.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING));
		cmdRemove.setText(JCPlugin.getString("common.Remove"));
		
		cmdAdd.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent ev) {
				String[] filter = { "*.jcsh", "*.rc", "*.*" }; //$NON-NLS-1$ //$NON-NLS-2$
				FileDialog fd = new FileDialog(getShell());
				try {
					fd.setFileName("");
					fd.setFilterExtensions(filter);
					fd.setText(JCPlugin.getString("preferences.shell.spDlgTitle"));
				} catch (Exception e) {
				}
				String strs = fd.open();
				if (strs != null) {
					IPath path = new Path(strs);
					addFolder(path, -1);
					updatePathListButtons();
					validate();
				}
			}
		});
		
		cmdUp.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent e) {
				int idx = scriptFileList.getSelectionIndex();
				if (idx > 0) {
					// The stored IPath is read back before the row is removed, then reinserted one
					// slot higher; addFolder's duplicate check passes because the row is already
					// gone.
					IPath path = (IPath) scriptFileList.getItem(idx).getData(KEY_ITEM);
					scriptFileList.remove(idx);
					addFolder(path, idx - 1);
				}
				updatePathListButtons();
				validate();
			}
		});
		
		cmdDown.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent e) {
				int idx = scriptFileList.getSelectionIndex();
				// With no selection idx is -1, which also passes this test; the Down button is
				// only enabled for exactly one selected row that is not the last.
				if (idx < scriptFileList.getItemCount() - 1) {
					IPath path = (IPath) scriptFileList.getItem(idx).getData(KEY_ITEM);
					scriptFileList.remove(idx);
					// Reinserted at idx + 1 after removal, which moves the row one place down and
					// selects it there.
					addFolder(path, idx + 1);
				}
				updatePathListButtons();
				validate();
			}
		});
		
		cmdRemove.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent e) {
				scriptFileList.remove(scriptFileList.getSelectionIndices());
				updatePathListButtons();
				validate();
			}
		});
		
		scriptFileList.addSelectionListener(new SelectionAdapter() { 
			public void widgetSelected(SelectionEvent e) {
				updatePathListButtons();
			}
		});
		
		initOnce();
	}

	final void addFolder(IPath path, int pos) {
		// Comparison is by path string, so adding the same file twice leaves one entry.
		if (getCurrentList().contains(path.toString()))
			return;
		// -1 means append after the last row.
		if (pos == -1)
			pos = scriptFileList.getItemCount();
		createNewTableItem(pos, path);
		// The new row is selected so the move buttons act on it next.
		scriptFileList.setSelection(pos);
	}

	/**
	 * Adds a new entry onto the path list.
	 */
	private void createNewTableItem(int pos, IPath path) {
		TableItem ti = new TableItem(scriptFileList, SWT.NONE, pos);
		ti.setData(KEY_ITEM, path);
		ti.setText(path.toString());
		
		// every entry uses the script folder icon
		ti.setImage(iman.getImage(JCPlugin.getImage("icons/obj16/scriptfolder.gif"))); //$NON-NLS-1$
	}

	/**
	 * Returns the paths of the table's current items as strings.
	 */
	private List getCurrentList() {
		TableItem items[] = scriptFileList.getItems();
		List list = new ArrayList(items.length);
		for (int i = 0; i < items.length; i++) {
			// Uses the IPath stored under KEY_ITEM rather than the row text; every row gets that
			// data in createNewTableItem.
			list.add(items[i].getData(KEY_ITEM).toString());
		}
		return list;
	}

	private void initOnce() {
	  
		updatePathListButtons();
	}

	final void updatePathListButtons() {
		int idx[] = scriptFileList.getSelectionIndices();

		// Up and Down only work on a single selection; any selection allows Remove.
		if (idx.length == 0) {
			cmdUp.setEnabled(false);
			cmdDown.setEnabled(false);
			cmdRemove.setEnabled(false);
		} else {
			cmdRemove.setEnabled(true);
			if (idx.length == 1) {
				int x = idx[0];

				// The first row cannot move up and the last row cannot move down.
				cmdUp.setEnabled(x > 0);
				cmdDown.setEnabled(x < scriptFileList.getItemCount() - 1);
			} else {
				cmdUp.setEnabled(false);
				cmdDown.setEnabled(false);
			}
		}
	}

	final void validate() {

	}

	private void createSpace() {
	  
		Label label = new Label(getFieldEditorParent(), SWT.NONE);
		GridData gd = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		gd.horizontalSpan = 3;
		label.setLayoutData(gd);
	}
}
