/*
 * Shows the contents of the built CAP file for the Java package that holds the current workbench
 * selection, as a two-column tree of labels and sizes. Selection changes and post-build workspace
 * events both go through capInfoChanged, which hands the current package to the nested displayer
 * and queues it to run on the UI thread. The displayer rebuilds the tree only when the package
 * changes or the CAP file's modification time differs from the one last shown. Which top-level
 * items are collapsed is tracked per item key, saved to the plugin preferences on dispose and read
 * back when the displayer is created.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.capinfo;

import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.builder.BuilderUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.LicensedViewPart;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.jc.CapFile;
import com.ibm.jc.JCInfo;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Shows information about the CAP file built for the selected Java package.
 */
public class CapInfoView extends LicensedViewPart implements ISelectionListener, IResourceChangeListener {
  /**
   * The three column arrays are parallel by index, and addColumns loops over COL_LABELS, so the
   * other two must be at least as long; column 0 is unlabeled and column 1 holds right-aligned
   * sizes.
   */
  private static final String[] COL_LABELS = { "", JCPlugin.getString("views.capinfo.size") };
  private static final int[] COL_WIDTH = { 200, 60 };
  private static final int[] COL_STYLE = { SWT.NONE, SWT.RIGHT };

  private Tree fTree;
  /**
   * Package fragment currently shown, or null when the selection has no package.
   */
  private IPackageFragment fFragment;
  /**
   * Created in __createPartControl, so capInfoChanged and dispose depend on that method having run
   * first.
   */
  private CapInfoFileDisplayer updater;

  /**
   * Constructor.
   */
  public CapInfoView() {
    super();
  }

  /**
   * Creates the tree with its columns and registers the listeners.
   */
  public void __createPartControl(Composite parent) {
    
    GridLayout gl = new GridLayout(1, true);
    gl.marginHeight = 0;
    gl.marginWidth = 0;
    parent.setLayout(gl);
    
    fTree = new Tree(parent, SWT.SINGLE);
    
    GridData gd = new GridData();
    gd.grabExcessHorizontalSpace = true;
    gd.grabExcessVerticalSpace = true;
    gd.horizontalAlignment = SWT.FILL;
    gd.verticalAlignment = SWT.FILL;
    fTree.setLayoutData(gd);
    fTree.setLinesVisible(true);
    fTree.setHeaderVisible(true);
    addColumns();
    
    updater = new CapInfoFileDisplayer(this, fTree);
    fTree.addTreeListener(updater);
    
    // Only POST_BUILD events are received, so a rebuilt CAP file refreshes the view; the
    // displayer's timestamp check keeps repeated events from reparsing an unchanged file.
    ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_BUILD);
    getSite().getPage().addSelectionListener(this);
    // Fills the view once from the page's current selection; the part argument is not used by
    // selectionChanged.
    selectionChanged(null, getSite().getPage().getSelection());
  }

  /**
   * @see org.eclipse.ui.IWorkbenchPart#setFocus()
   */
  public void setFocus() {
    fTree.setFocus();
  }

  /**
   * @see org.eclipse.core.resources.IResourceChangeListener#resourceChanged(org.eclipse.core.resources.IResourceChangeEvent)
   */
  public void resourceChanged(IResourceChangeEvent event) {
    capInfoChanged();
  }

  /**
   * @see org.eclipse.ui.ISelectionListener#selectionChanged(org.eclipse.ui.IWorkbenchPart, org.eclipse.jface.viewers.ISelection)
   */
  public void selectionChanged(IWorkbenchPart part, ISelection selection) {
    IJavaElement element = null;
    
    // A text selection carries no element, so the file of the active editor stands in for it.
    if (selection instanceof ITextSelection) {
      IEditorPart editor = this.getSite().getPage().getActiveEditor();
      if (editor != null) {
        IEditorInput input = editor.getEditorInput();
        if (input instanceof IFileEditorInput) {
          IFile file = ((IFileEditorInput) input).getFile();
          element = JavaCore.create(file);
        }
      }
    } else if (selection instanceof IStructuredSelection) {
      IStructuredSelection ss = (IStructuredSelection) selection;
      Object o = ss.getFirstElement();
      if (o instanceof IResource) {
        IResource resource = (IResource) o;
        element = JavaCore.create(resource);
      }
      // If the first element is both a resource and a Java element, the Java element wins.
      if (o instanceof IJavaElement) {
        element = (IJavaElement) o;
      }
    }
    
    if (element != null) {
      // find a package fragment somewhere in the parent tree of this java element
      IPackageFragment fragment = null;
      // Walks up the parents, for example from a method through its compilation unit, to the first
      // package fragment; if none is found, fragment stays null.
      for ( ; element != null; element = element.getParent()) {
        if (element instanceof IPackageFragment) {
          fragment = (IPackageFragment)element;
          break;
        }
      }
      
      // set new package fragment
      if ((fFragment == null && fragment != null) ||
          (fFragment != null && !fFragment.equals(fragment)))
      {
        fFragment = fragment;
        capInfoChanged();
      }
    } else {
      fFragment = null;
      capInfoChanged();
    }
  }
  
  /**
   * Resource events may arrive off the UI thread, so the tree work is queued with asyncExec
   * instead of being run here.
   */
  public void capInfoChanged() {
    updater.setFragment(fFragment);
    fTree.getDisplay().asyncExec(updater);
  }
  
  /**
   * @see org.eclipse.ui.IWorkbenchPart#dispose()
   */
  public void dispose() {
    super.dispose();
    ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
    getSite().getPage().removeSelectionListener(this);
    // Runs last so the collapse states gathered during the view's life are written to preferences.
    updater.saveExpansionStates();
  }

  private void addColumns() {
    for (int i = 0; i < COL_LABELS.length; i++) {
      TreeColumn column = new TreeColumn(fTree, COL_STYLE[i]);
      column.setText(COL_LABELS[i]);
      column.setWidth(COL_WIDTH[i]);
    }
  }

  /**
   * Serves both as the queued UI job that rebuilds the tree and as the tree listener that records
   * expand and collapse events.
   */
  private static class CapInfoFileDisplayer implements Runnable, TreeListener {
    /**
     * Used both as the TreeItem data key holding an item's key and as the preference key for the
     * saved collapsed list.
     */
    private static final String EXPANSION_KEY = "com.ibm.bluez.jcop.eclipse.views.capinfo.expandstate";
    
    private Tree tree;
    private CapInfoView view;
    private IPackageFragment pkg; // currently selected java package
    /**
     * Modification time of the CAP file last displayed; -1 forces the next run to reparse.
     */
    private long lastModified;
    private DateFormat dateTimeFormatter;
    /**
     * Maps item keys to Boolean expansion flags; a key with no entry is treated as expanded.
     */
    private HashMap expandState;
    /**
     * Most recently added top-level item; addSubItem attaches to it, so sub-items must be added
     * right after their parent.
     */
    private TreeItem lastParent;
    
    CapInfoFileDisplayer(CapInfoView view, Tree tree) {
      this.view = view;
      this.tree = tree;
      this.pkg = null;
      this.lastModified = -1;
      this.dateTimeFormatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
      this.expandState = new HashMap();
      initExpandStates();
    }
   
    private void initExpandStates() {
      // Each comma-separated key in the stored preference is marked as collapsed.
      String[] collapsed = JCPlugin.getDefault().getPluginPreferences().getString(EXPANSION_KEY).split(",");
      for (int i = 0; i < collapsed.length; i++) {
        expandState.put(collapsed[i], Boolean.FALSE);
      }
    }
    
    /** Sets the package to display; a different package
     * forces the CAP file to be read again.
     * 
     * @param pkg
     */
    public void setFragment(IPackageFragment pkg) {
      // Compares by reference; the same package keeps lastModified so an unchanged file is not
      // reread.
      if (this.pkg != pkg) {
        // new package for this capinfo view
        lastModified = -1;
        this.pkg = pkg;
      }
    }

    private void addItem(String key, String value) {
      if (key == null) {
        // A null key adds a blank separator row that has no expansion key.
        new TreeItem(tree, SWT.NONE);
      } else {
        lastParent = new TreeItem(tree, SWT.NONE);
        lastParent.setData(EXPANSION_KEY, key);
        lastParent.setData(key);
        if (value == null) {
          lastParent.setText(JCPlugin.getString(key));
        } else {
          lastParent.setText(JCPlugin.getString(key) + ": " + value);
        }
        lastParent.setExpanded(true);
      }
    }
    
    private void addItem(String key, int value) {
      lastParent = new TreeItem(tree, SWT.NONE);
      lastParent.setData(EXPANSION_KEY, key);
      lastParent.setText(JCPlugin.getString(key));
      // This variant puts the number in the size column.
      lastParent.setText(1, Integer.toString(value));
      lastParent.setExpanded(true);
    }

    private void addSubItem(String key, int value) {
      TreeItem child = new TreeItem(lastParent, SWT.NONE);
      child.setText(JCPlugin.getString(key));
      child.setText(1, Integer.toString(value));
    }

    private void addSubItem(String value) {
      TreeItem child = new TreeItem(lastParent, SWT.NONE);
      child.setText(value);
    }
    
    // this method is run in the UI thread asynchronously
    public void run() {
      // With no package the tree and description are cleared, and no file is checked.
      if (pkg == null) {
        tree.removeAll();
        view.setContentDescription("");
        return;
      }
      
      view.setContentDescription(pkg.getElementName());
      
      // The early returns below leave lastModified untouched, so every later run checks the file
      // again.
      IJCOPPackage jcpkg = (IJCOPPackage) JCOPModelManager.getModel().find(pkg);
      if (jcpkg == null) {
        tree.removeAll();
        TreeItem item = new TreeItem(tree, SWT.NONE);
        item.setText(JCPlugin.getString("common.NotAJCOPResource"));
        return;
      }
      IPath capPath = BuilderUtil.getCapFilePath(jcpkg);
      File capFile = capPath.toFile();
      if (!capFile.canRead()) {
        tree.removeAll();
        TreeItem item = new TreeItem(tree, SWT.NONE);
        item.setText(JCPlugin.getString("views.capinfo.notBuilt"));
        return;
      }

      if (capFile.lastModified() == lastModified) return;
      // Stored before parsing, so a file that fails to parse is not retried until it is modified
      // again.
      lastModified = capFile.lastModified();
      
      tree.removeAll();
      CapFile cap;
      
      try {
        cap = new CapFile(capPath.toOSString(), pkg.getElementName());
      } catch (Exception e) {
        String msg = e.getMessage();
        if (msg == null) msg = JCPlugin.getString("common.NoFurtherInfo");
        TreeItem item = new TreeItem(tree, SWT.NONE);
        item.setText(MessageFormat.format(
            JCPlugin.getString("common.ErrorProcessing.2"),
            new String[] { capPath.toOSString(), msg }));
        return;
      }
      
      // --- display the results
      addItem("views.capinfo.capFilePath", capPath.toOSString());
      // The high nibble of capVersion is the major version and the low nibble the minor, e.g. 0x21
      // gives "2.1".
      addItem("views.capinfo.capFileVersion", ""+((cap.capVersion & 0xF0)>>4)+"."+(cap.capVersion & 0x0F));
      addItem("views.capinfo.built", dateTimeFormatter.format(new Date(lastModified)));
      addItem(null, null);
      addItem("views.capinfo.integerSupport", ((cap.flags & 0x01) != 0)?"yes":"no");
      // The high byte of pkgVersion is the major version and the low byte the minor, e.g. 0x0102
      // gives "1.2".
      addItem("views.capinfo.pkgVersion", ""+(cap.pkgVersion>>8)+"."+(cap.pkgVersion & 0xFF));
      addItem("views.capinfo.pkgAID", JCInfo.dataToString(cap.pkgId));
      addItem("views.capinfo.csLoad", cap.code.length);
      addItem("views.capinfo.csCard", cap.effCodeSize);
      // These breakdown sizes become children of the card-size item just added.
      addSubItem("views.capinfo.pkgAID", cap.s_pkgAID);
      addSubItem("views.capinfo.appAIDs", cap.s_applets);
      addSubItem("views.capinfo.classes", cap.s_classes);
      addSubItem("views.capinfo.methods", cap.s_methods);
      addSubItem("views.capinfo.statics", cap.s_statics);
      addSubItem("views.capinfo.exports", cap.s_exports);
      addItem("views.capinfo.importAIDs", null);
      // In each import entry the first two bytes are the major and minor version and the rest is
      // the AID, e.g. bytes 01 00 followed by the AID give "... version 1.0"; the AID's hex form
      // is looked up for an optional nickname.
      for (int i = 0; i < cap.imports.length; i++) {
        String nickname = JCInfo.INFO.findString("package.aid."+JCInfo.toHex(cap.imports[i], 2, cap.imports[i].length-2));
        addSubItem(JCInfo.dataToString(cap.imports[i], 2, cap.imports[i].length-2)+(nickname!=null?(" ("+nickname+')'):"")+" version "+(cap.imports[i][0] & 0xFF)+'.'+(cap.imports[i][1] & 0xFF));
      }
      // The applet section appears only when the CAP file has applet AIDs.
      if (cap.aids != null) {
        addItem("views.capinfo.appAIDs", null);
        for (int i = 0; i < cap.aids.length; i++) {
          addSubItem(JCInfo.dataToString(cap.aids[i]));
        }
      }
      
      // --- now set the expand level of the tree
      TreeItem[] items = tree.getItems();
      // Overrides the setExpanded(true) done in addItem with the remembered state; only top-level
      // items are visited.
      for (int i = 0; i < items.length; i++) {
        items[i].setExpanded(getExpansionState(items[i]));
      }
    }
    
    // TreeListener
    public void treeCollapsed(TreeEvent e) {
      // Only top-level items carry an expansion key, and only they have children to collapse.
      expandState.put(e.item.getData(EXPANSION_KEY), Boolean.FALSE);
    }

    // TreeListener
    public void treeExpanded(TreeEvent e) {
      expandState.put(e.item.getData(EXPANSION_KEY), Boolean.TRUE);
    }
    
    /**
     * Items with no recorded state default to expanded.
     */
    private boolean getExpansionState(TreeItem item) {
      Object o = expandState.get(item.getData(EXPANSION_KEY));
      return (o instanceof Boolean)?((Boolean)o).booleanValue():true;
    }

    /**
     * Only collapsed keys are saved, which matches initExpandStates marking every loaded key as
     * collapsed.
     */
    public void saveExpansionStates() {
      ArrayList keys = new ArrayList();
      Iterator it = expandState.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        if (entry.getValue() instanceof Boolean && !((Boolean) entry.getValue()).booleanValue()) {
          keys.add(entry.getKey().toString());
        }
      }

      JCPlugin.getDefault().getPluginPreferences().setValue(EXPANSION_KEY,  Helpers.join(keys, ","));
      JCPlugin.getDefault().savePluginPreferences();
    }
    
  }
  
}
