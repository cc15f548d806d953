/*
 * Shows memory profiling figures for the debug target picked in the workbench selection, as a
 * two-column table of label and value. Selecting a debug element registers this view with the
 * plugin's debug event manager for that target. Each suspend event then asks the target VM's
 * VmProfiling class for an entry count and, for each index, a key and an integer value, which fill
 * currentList. Other events store their code in currentState. Every event ends with an
 * asynchronous redraw that rebuilds the table from currentState and currentList, mapping keys to
 * labels contributed through an extension point.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.meminfo;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.launcher.DebugEventManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.LicensedViewPart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IValue;
import org.eclipse.jdt.debug.core.IJavaClassType;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaFieldVariable;
import org.eclipse.jdt.debug.core.IJavaPrimitiveValue;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaType;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jface.viewers.ColumnLayoutData;
import org.eclipse.jface.viewers.ColumnPixelData;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableLayout;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

public class MemInfoView extends LicensedViewPart implements ISelectionListener, DebugEventManager.Listener {
    private static String[] columnLabels =
	new String[] { JCPlugin.getString("views.meminfo.property"), //$NON-NLS-1$
		       JCPlugin.getString("views.meminfo.value") }; //$NON-NLS-1$

    /**
     * Extension point whose fieldkey elements supply display labels for profiling keys.
     */
    private static final String EXPOINT_MEMFIELDKEYS = "com.ibm.bluez.jcop.eclipse.profilingMemFieldKeys";
    private static final String ELEMENT_FIELDKEY = "fieldkey";
    private static final String ATTR_KEY = "key";
    private static final String ATTR_LABEL = "label";
    

    // Name of profiling class, its fields and method signatures
    private static final String VMP_CLASS = "VmProfiling"; //$NON-NLS-1$

    /**
     * Static int field on VmProfiling giving the entry count; indices 0 to count-1 are queried.
     */
    private static final String VMP_MEMFIELD_COUNT = "memFieldCount"; //$NON-NLS-1$
    
    private static final String VMP_MEMFIELD_KEY_FUNC = "memFieldKey"; //$NON-NLS-1$
    /**
     * JVM method descriptor: takes an int index and returns a String key.
     */
    private static final String VMP_MEMFIELD_KEY_SIG = "(I)Ljava/lang/String;"; //$NON-NLS-1$

    private static final String VMP_MEMFIELD_VALUE_FUNC = "memFieldValue"; //$NON-NLS-1$
    /**
     * Takes an int index and returns an int value.
     */
    private static final String VMP_MEMFIELD_VALUE_SIG = "(I)I"; //$NON-NLS-1$

    

    private Table table;
    private Display disp;
    private RedrawRunnable redraw;

    /**
     * These share currentState with the codes passed to handleDebugEvent and are case labels in
     * RedrawRunnable.run, so their values must differ from those codes or the switch will not
     * compile.
     */
    private static final int STATE_VALID = 10;
    private static final int STATE_NO_INFO = 11;

    private IJavaDebugTarget currentTarget;
    /**
     * Filled in place by readMemoryInformation and read by RedrawRunnable, which holds this same
     * List instance, so the field must not be reassigned after the redraw runnable is created.
     */
    private List currentList;
    private int currentState;

    /**
     * Maps profiling key to display label; filled once in the constructor.
     */
    private final Map fields = new HashMap();
    public MemInfoView() {
	super();

	IConfigurationElement[] fks = Platform.getExtensionRegistry().getConfigurationElementsFor(EXPOINT_MEMFIELDKEYS);
	for (int i = 0; i < fks.length; i++) {
	    if (fks[i].getName().equals(ELEMENT_FIELDKEY)) {
		String key = fks[i].getAttribute(ATTR_KEY);
		String lbl = fks[i].getAttribute(ATTR_LABEL);
		// Elements lacking either attribute are skipped; for a repeated key the later element
		// wins, since put replaces the earlier label.
		if (key == null || lbl == null) {
		    continue;
		} else {
		    fields.put(key, lbl);
		}
	    }
	}
    }

    
    public void __createPartControl(final Composite parent) {
	GridLayout gl = new GridLayout(1, true);
	gl.marginHeight = 0;
	gl.marginWidth = 0;
	parent.setLayout(gl);
	
	// create table
	table = new Table(parent, SWT.SINGLE);
	GridData gd = new GridData();
	
	gd.grabExcessHorizontalSpace = true;
	gd.grabExcessVerticalSpace = true;
	gd.horizontalAlignment = GridData.FILL;
	gd.verticalAlignment = GridData.FILL;
	table.setLayoutData(gd);
	
	table.setLinesVisible(true);
	table.setHeaderVisible(true);

	addColumns();

	currentTarget = null;
	currentList = new ArrayList();

	disp = parent.getDisplay();
	// Must come after table and currentList are set, because RedrawRunnable copies both references
	// in its constructor.
	redraw = new RedrawRunnable(this);
	
	// Listeners are registered last, once everything that handleDebugEvent and the redraw use
	// exists.
	JCPlugin.getDebugEventManager().addListener(this);
	getSite().getPage().addSelectionListener(this);
    }

    private void addColumns()
    {
	TableColumn[] columns = table.getColumns();
	for (int i = 0; i < columnLabels.length; i++) {
	    String string = columnLabels[i];
	    
	    if (string != null) {
		TableColumn column;
		// Existing columns are relabeled rather than duplicated; only missing ones are created,
		// and null labels leave their column untouched.
		if (i < columns.length) {
		    column = columns[i];
		} else {
		    column= new TableColumn(table, SWT.NONE);
		}
		column.setText(string);
	    }
	}

	// Fixed pixel widths for the label and value columns, both resizable by the user.
	ColumnLayoutData c1Layout = new ColumnPixelData(180, true);
	ColumnLayoutData c2Layout = new ColumnPixelData(100, true);

	TableLayout layout= new TableLayout();
	layout.addColumnData(c1Layout);
	layout.addColumnData(c2Layout);
	table.setLayout(layout);
    }
    
    public void setFocus() {
	table.setFocus();
    }
    
    public void selectionChanged(IWorkbenchPart part, ISelection selection) {
	if (!(selection instanceof IStructuredSelection))
	    return;
	Object obj = ((IStructuredSelection)selection).getFirstElement();
	if (!(obj instanceof IDebugElement))
	    return;

	IDebugElement el = (IDebugElement)obj;
	IDebugTarget dt = el.getDebugTarget();
	// Selections from targets that are not Java debug targets are ignored, leaving the previous
	// target in place.
	if ((dt instanceof IJavaDebugTarget)) {
	    currentTarget = (IJavaDebugTarget)dt;
	    JCPlugin.getDebugEventManager().setTarget(this, currentTarget);
	}
    }

    public static int readMemoryInformation(IJavaDebugTarget target, IJavaThread thread, List list)
    {
	// The list is cleared first, so an early return leaves it empty.
	list.clear();
	
	IJavaType[] type;
	try {
	    type = target.getJavaTypes(VMP_CLASS);
	} catch (DebugException e) {
	    type = null;
	    JCPlugin.log(e);
	}
	
	if (type == null || type.length == 0) {
	    return STATE_NO_INFO;
	} else if (type[0] instanceof IJavaClassType) {
	    IJavaClassType vmprofiling = (IJavaClassType)type[0];
	    
	    // A missing or non-primitive field, or a debug error, yields 0; the loop then runs zero
	    // times and the result is STATE_VALID with an empty list.
	    int nf = getIntValue(vmprofiling, VMP_MEMFIELD_COUNT);

	    for (int j = 0; j < nf; j++) {
		KeyValuePair pair = getKeyValuePair(target, vmprofiling, thread, j);
		// An index whose remote calls failed is skipped: with a count of 3 and index 1 failing,
		// the list holds entries for 0 and 2.
		if (pair != null) {
		    list.add(pair);
		}
	    }
	    return STATE_VALID;
	} else {
	    return STATE_NO_INFO;
	}
	    
    }



    private void updateDisplay() {
	// asyncExec queues the redraw on the display thread, so the table is only touched there,
	// whichever thread delivered the event.
	disp.asyncExec(redraw);
    }

    private static int getIntValue(IJavaClassType type, String fieldname)
    {
	try {
	    IJavaFieldVariable field = type.getField(fieldname);
	    if (field != null) {
		IValue val = field.getValue(); 
		if (val instanceof IJavaPrimitiveValue) {
		    return ((IJavaPrimitiveValue)val).getIntValue();
		}
	    }
	} catch (DebugException e) {
	    JCPlugin.log(e);
	}
	return 0;
    }

    private static KeyValuePair getKeyValuePair(IJavaDebugTarget target, IJavaClassType type, IJavaThread thread, int n)
    {
	String key;
	int val;

	try {
	    // Both calls run the static methods inside the target VM on the suspended thread, passing
	    // the index as a VM int value.
	    IJavaValue ret = type.sendMessage(VMP_MEMFIELD_KEY_FUNC, VMP_MEMFIELD_KEY_SIG,
					      new IJavaValue[] { target.newValue(n) }, thread);
	    key = ret.getValueString();

	    ret = type.sendMessage(VMP_MEMFIELD_VALUE_FUNC, VMP_MEMFIELD_VALUE_SIG,
					      new IJavaValue[] { target.newValue(n) }, thread);
	    val = ((IJavaPrimitiveValue)ret).getIntValue();

	} catch (DebugException e) {
	    // A failure in either call drops the whole pair.
	    JCPlugin.log(e);
	    return null;
	}
	    
	return new KeyValuePair(key, val);
    }

    private String label(String key)
    {
	String s;
	// Keys without a contributed label are shown as they are.
	if ( (s = (String)fields.get(key)) == null) {
	    return key;
	} else {
	    return s;
	}
    }

    private static class KeyValuePair {
	public final String key;
	public final int value;

	public KeyValuePair(String key, int value) {
	    this.key = key;
	    this.value = value;
	}
    }

    
    public void dispose() {
	// Both listeners are removed before super.dispose, so no further events reach a disposed view.
	getSite().getPage().removeSelectionListener(this);	    
	JCPlugin.getDebugEventManager().removeListener(this);
	super.dispose();
    }

    private static class RedrawRunnable implements Runnable {
	private MemInfoView view;
	private Table table;
	private List list;

	public RedrawRunnable(MemInfoView view) {
	    this.view = view;
	    this.table = view.table;
	    this.list = view.currentList;
	}
	public void run() {
	    
	    // A redraw queued before the view closed can still run after the table is disposed.
	    if (table.isDisposed()) {
		return;
	    }
	    
	    // Rows are rebuilt from scratch on every redraw.
	    table.removeAll();
	    
	    if (view.currentTarget == null) {
		view.setContentDescription(""); //$NON-NLS-1$
		return;
	    }

	    // The header shows the launch configuration's name, or nothing if the launch has no
	    // configuration.
	    ILaunchConfiguration config = view.currentTarget.getLaunch().getLaunchConfiguration();
	    if (config != null) {
		view.setContentDescription(config.getName());
	    } else {
		view.setContentDescription(""); //$NON-NLS-1$
	    }

	    switch (view.currentState) {
	    case STATE_VALID:
		{
		    // iterate list
		    Iterator it = list.iterator();
		    while (it.hasNext()) {
			KeyValuePair pair = (KeyValuePair)it.next();
			TableItem item = new TableItem(table, SWT.NONE);
			// Column 0 gets the label and column 1 the value.
			item.setText(view.label(pair.key));
			item.setText(1, Integer.toString(pair.value));
		    }
		}
		break;
	    case STATE_NO_INFO:
		{
		    TableItem item = new TableItem(table, SWT.NONE);
		    item.setText(JCPlugin.getString("views.meminfo.noInfo"));
		}
		break;
	    case STATE_NOT_SUSPENDED: // not suspended
		{
		    TableItem item = new TableItem(table, SWT.NONE);
		    item.setText(JCPlugin.getString("views.meminfo.notSuspended"));
		}
		break;
	    case STATE_TERMINATED: // terminated
		{
		    TableItem item = new TableItem(table, SWT.NONE);
		    item.setText(JCPlugin.getString("views.meminfo.terminated"));
		}
		break;
	    // Any unrecognized code shows the same no-info message.
	    default:
		{
		    TableItem item = new TableItem(table, SWT.NONE);
		    item.setText(JCPlugin.getString("views.meminfo.noInfo"));
		}
	    }
	}
    }
    
    public void handleDebugEvent(int state, IJavaThread suspendedThread) {
	// Removing the launch only forgets the target; currentState keeps its old value, but the
	// redraw returns early on a null target and leaves an empty table.
	if (state == STATE_LAUNCHREMOVED) { // target gone
	    currentTarget = null;
	} else if (state == STATE_SUSPENDED) { // suspended
	    // Only a suspend reads from the VM, since the remote method calls need the suspended
	    // thread.
	    currentState = readMemoryInformation(currentTarget, suspendedThread, currentList);
	} else {
	    currentState = state;
	}
	updateDisplay();
    }
}
