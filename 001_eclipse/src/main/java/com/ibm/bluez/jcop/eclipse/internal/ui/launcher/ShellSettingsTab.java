/*
 * Provides a launch-configuration tab that edits two shell settings: a clear-buffer checkbox and
 * an ordered list of workspace folders to search for scripts. createControl builds the widgets and
 * wires the listeners. Each edit to the list goes through addFolder, then updatePathListButtons
 * and validate, which update the move and remove buttons and tell the dialog that the settings
 * changed. The table itself holds the list state: each row carries its IPath under KEY_ITEM, and
 * getCurrentList reads these back as strings in row order. initializeFrom fills the widgets from a
 * ConfigurationNode tree, and performApply writes the checkbox and list back as a new tree.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.launcher;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ConfigurationNode;
import com.ibm.bluez.jcop.eclipse.internal.ui.ImageManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTab;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.dialogs.ElementTreeSelectionDialog;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class ShellSettingsTab extends AbstractLaunchConfigurationTab {
    /**
     * Key under which each table row stores its IPath, so the path can be read back without
     * parsing the row text.
     */
    private static final String KEY_ITEM = "com.ibm.bluez.jcop.eclipse.item";

    private Button chkClear;

    private Button cmdUp, cmdDown, cmdRemove;

    /**
     * The rows, in order, are the search path; no separate list is kept, so the table is the only
     * place the folders live between load and apply.
     */
    Table lstFolders;

    private ImageManager iman;

    public void createControl(Composite parent) {
        Composite co = new Composite(parent, SWT.NONE);
        co.setLayout(UIUtil.gridLayout(1));

        Group grpGeneral = new Group(co, SWT.NONE);
        grpGeneral.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        grpGeneral.setText(JCPlugin.getString("launcher.tabs.shell2.general"));
        grpGeneral.setLayout(UIUtil.gridLayout(1));

        chkClear = new Button(grpGeneral, SWT.CHECK);
        chkClear.setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL));
        chkClear.setText(JCPlugin.getString("launcher.tabs.shell2.clearBuffer"));

        Group grpPath = new Group(co, SWT.NONE);
        grpPath.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL));
        grpPath.setText(JCPlugin.getString("launcher.tabs.shell2.scriptSearchPath"));
        grpPath.setLayout(UIUtil.gridLayout(2));

        UIUtil.label(grpPath, "launcher.tabs.shell2.searchFolders").setLayoutData(UIUtil.gridData(GridData.HORIZONTAL_ALIGN_FILL, 2, 2));
        lstFolders = new Table(grpPath, SWT.BORDER | SWT.MULTI);
        lstFolders.setLayoutData(UIUtil.gridData(GridData.FILL_BOTH, 1, 4, -1, 80));
        iman = new ImageManager(lstFolders);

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

        // The label provider, content provider and workspace root are created once per listener
        // and reused each time the dialog opens.
        cmdAdd.addSelectionListener(new SelectionAdapter() {
            private ILabelProvider lp = new WorkbenchLabelProvider();

            private ITreeContentProvider cp = new WorkbenchContentProvider();

            private IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();

            public void widgetSelected(SelectionEvent e) {
                ElementTreeSelectionDialog dialog = new ElementTreeSelectionDialog(getShell(), lp, cp);
                dialog.setTitle(JCPlugin.getString("launcher.tabs.shell2.spDlgTitle"));
                dialog.setMessage(JCPlugin.getString("launcher.tabs.shell2.spDlgMsg"));
                dialog.setInput(root);
                // only projects and folders can be chosen as script folders
                dialog.addFilter(new ViewerFilter() {
                    public boolean select(Viewer viewer, Object parentElement, Object element) {
                        if (element instanceof IResource) {
                            int type = ((IResource) element).getType();
                            if (type == IResource.PROJECT || type == IResource.FOLDER)
                                return true;
                        }
                        return false;
                    }
                });
                if (dialog.open() == Window.OK) {
                    Object[] result = dialog.getResult();
                    // A null result is skipped. Each chosen resource is appended through
                    // addFolder, so a folder that is already listed is silently dropped.
                    if (result != null)
                        for (int i = 0; i < result.length; i++) {
                            // The cast holds because the filter above only lets IResource elements
                            // be shown.
                            addFolder(((IResource) result[i]).getFullPath(), -1);
                            updatePathListButtons();
                            validate();
                        }
                }
            }
        });
        cmdUp.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // The Up button is enabled only for a single selection, so this is the one
                // selected row.
                int idx = lstFolders.getSelectionIndex();
                if (idx > 0) {
                    IPath path = (IPath) lstFolders.getItem(idx).getData(KEY_ITEM);
                    // The row is removed before it is reinserted, so addFolder's duplicate check
                    // does not reject it. For example, with rows A, B, C and C selected (index 2),
                    // removing C and inserting at index 1 gives A, C, B, with C selected.
                    lstFolders.remove(idx);
                    addFolder(path, idx - 1);
                }
                updatePathListButtons();
                validate();
            }
        });
        cmdDown.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                int idx = lstFolders.getSelectionIndex();
                // Inserting at idx + 1 after the removal moves the row down by one. For example, A
                // selected in A, B, C becomes B, A, C.
                if (idx < lstFolders.getItemCount() - 1) {
                    IPath path = (IPath) lstFolders.getItem(idx).getData(KEY_ITEM);
                    lstFolders.remove(idx);
                    addFolder(path, idx + 1);
                }
                updatePathListButtons();
                validate();
            }
        });
        cmdRemove.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // All selected rows are removed at once, which is why Remove, unlike Up and Down,
                // stays enabled for a multi-selection.
                lstFolders.remove(lstFolders.getSelectionIndices());
                updatePathListButtons();
                validate();
            }
        });
        // Selection changes only refresh the buttons. They do not call validate, since the stored
        // settings are unchanged.
        lstFolders.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                updatePathListButtons();
            }
        });
        chkClear.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                validate();
            }
        });
        // initOnce disables the buttons before any row exists, because the table starts with no
        // selection.
        initOnce();
        setControl(co);
    }

    /**
     * Up and Down work on a single row, so they are enabled only when exactly one row is selected
     * and it is not already at the top or bottom edge. Remove needs at least one selected row.
     */
    final void updatePathListButtons() {
        int[] idx = lstFolders.getSelectionIndices();
        if (idx.length == 0) {
            cmdUp.setEnabled(false);
            cmdDown.setEnabled(false);
            cmdRemove.setEnabled(false);
        } else {
            cmdRemove.setEnabled(true);
            if (idx.length == 1) {
                int x = idx[0];
                cmdUp.setEnabled(x > 0);
                cmdDown.setEnabled(x < lstFolders.getItemCount() - 1);
            } else {
                cmdUp.setEnabled(false);
                cmdDown.setEnabled(false);
            }
        }
    }

    /**
     * Inserts the path at pos, or appends it when pos is -1, then selects the new row so that the
     * buttons and a later move act on it.
     */
    final void addFolder(IPath path, int pos) {
        // Duplicates are found by comparing path strings against the current rows, so the same
        // folder is never listed twice. This scan runs for every insert.
        if (getCurrentList().contains(path.toString()))
            return;
        if (pos == -1)
            pos = lstFolders.getItemCount();
        TableItem ti = new TableItem(lstFolders, SWT.NONE, pos);
        ti.setData(KEY_ITEM, path);
        ti.setText(path.toString());
        ti.setImage(iman.getImage(JCPlugin.getImage("icons/obj16/scriptfolder.gif")));
        lstFolders.setSelection(pos);
    }

    /**
     * Returns the row paths as strings in table order. The same list serves the duplicate check
     * and is what performApply saves.
     */
    private List getCurrentList() {
        TableItem[] items = lstFolders.getItems();
        List list = new ArrayList(items.length);
        for (int i = 0; i < items.length; i++)
            list.add(items[i].getData(KEY_ITEM).toString());
        return list;
    }

    private void initOnce() {
        updatePathListButtons();
    }

    /**
     * Writes a ConfigurationNode under the "lcc.shell" name with clearbuf set to true.
     */
    public void setDefaults(ILaunchConfigurationWorkingCopy configuration) {
        ConfigurationNode root = new ConfigurationNode(
                "com.ibm.bluez.jcop.eclipse.lcc.shell");
        root.setValue("clearbuf", true);
        root.dump(configuration);
    }

    /**
     * Reads the "lcc.shell2" node. When clearbuf is absent the checkbox defaults to checked, and
     * when there is no scriptpath child the list stays empty.
     */
    public void initializeFrom(ILaunchConfiguration configuration) {
        ConfigurationNode root = ConfigurationNode.create(configuration, "com.ibm.bluez.jcop.eclipse.lcc.shell2");
        chkClear.setSelection(root.getValue("clearbuf", true));
        // The table is cleared first, so reloading a configuration replaces the rows instead of
        // adding to them.
        lstFolders.removeAll();
        ConfigurationNode paths = root.getChild("scriptpath");
        if (paths != null) {
            List list = new ArrayList();
            paths.getAllValues(list);
            for (Iterator it = list.iterator(); it.hasNext();) {
                String path = (String) it.next();
                // Stored strings go back through addFolder, so any repeated entries collapse to
                // one row and the order is kept.
                addFolder(new Path(path), -1);
            }
        }
        updatePathListButtons();
        validate();
    }

    /**
     * Builds a fresh node tree each time rather than editing the loaded one, so removed folders do
     * not survive an apply.
     */
    public void performApply(ILaunchConfigurationWorkingCopy configuration) {
        ConfigurationNode root = new ConfigurationNode("com.ibm.bluez.jcop.eclipse.lcc.shell2");
        root.setValue("clearbuf", chkClear.getSelection());
        // The scriptpath child holds every folder string in table order. An empty table still
        // writes an empty child.
        root.newChild("scriptpath").setAllValues(getCurrentList());
        root.dump(configuration);
    }

    public String getName() {
        return JCPlugin.getString("launcher.tabs.shell2.name");
    }

    /**
     * No input here can be invalid, so any earlier error is cleared. The dialog is then refreshed
     * so that it can re-read the tab state and update its buttons.
     */
    final void validate() {
        setErrorMessage(null);
        this.updateLaunchConfigurationDialog();
    }

    /**
     * iman is null until createControl has run, so the tab shows no icon when it is asked for one
     * before its controls exist.
     */
    public Image getImage() {
        if (iman != null) {
            return iman.getImage(JCPlugin.getImage("icons/obj16/shell_settings.gif"));
        }
        return null;
    }

}
