/*
 * Builds a drop-down menu of shell delete commands for applets. Callers fill it through add, which
 * groups applets under their package in pkgs and apps, and empty it with reset. populate turns
 * that state into one submenu per package, a combined delete-all entry when there are two or more
 * packages, and then a browser over workspace projects, packages and applets. Each leaf is a
 * DeleteAppletAction. When run, it schedules a ShellCommandJob that sends a delete command for the
 * applet's instance AID, or for its applet AID when no instance AID is set.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPApplet;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.AppletsListAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.CollectionAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownMenuAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.PackagesListAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.ProjectsListAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.IUploadApplet;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.IUploadPackage;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.UploadTab;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer.JCOPModelLabelProvider;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

public class DeleteAppletsAction extends DynamicDropDownMenuAction {
    
    final ShellView sv;

    /**
     * Holds packages in the order add first saw them, while apps holds the applets of each one.
     * add fills both together and reset clears both, so the two always share the same set of
     * packages.
     */
    private final List/*<IUploadPackage>*/ pkgs;

    private final Map/*<IUploadPackage, List<IUploadApplet>>*/ apps;
    
    public DeleteAppletsAction(ShellView sv) {
        super();
        this.sv = sv;
        
        pkgs = new ArrayList();
        apps = new HashMap();
    }
    
    public void reset() {
        pkgs.clear();
        apps.clear();
    }

    /**
     * The first applet of a package appends that package to pkgs and creates its list; later
     * applets of the same package join that list. Adding the same applet twice lists it twice,
     * because a list keeps duplicates. Packages are matched by the equals and hashCode of
     * IUploadPackage.
     */
    public void add(IUploadApplet app) {
        IUploadPackage pkg = app.getPackage();
        List list = (List) apps.get(pkg);
        if (list == null) {
            pkgs.add(pkg);
            list = new ArrayList();
            apps.put(pkg, list);
        }
        list.add(app);
    }

    protected void populate(Menu menu) {
        // With nothing collected, the menu shows only the workspace browser at the end, with no
        // separator.
        if (pkgs.size() != 0) {
            final CollectionAction ca =
                new CollectionAction(JCPlugin.getString("actions.deleteAll"));

            Iterator it = Helpers.reverseIterator(pkgs);
            while (it.hasNext()) {
                final IUploadPackage pkg = (IUploadPackage) it.next();
                final List /*<IUploadApplet>*/ list = (List) apps.get(pkg);
                // The outer "delete all" gets this package's applets now, before any submenu opens.
                CollectionAction pall = new
                    CollectionAction(JCPlugin.getString("actions.deleteAll"));
                Iterator ait = Helpers.reverseIterator(list);
                while (ait.hasNext()) {
                    pall.add(new DeleteAppletAction((IUploadApplet) ait.next(), sv));
                }
                // ca gets one delete-all per package, so its size counts packages rather than
                // applets.
                ca.add(pall);
                // The submenu creates new DeleteAppletActions whenever its populate is called. It
                // reads the list captured above at that moment, so applets added later to this
                // package's list still show up.
                IAction paction = new DynamicDropDownMenuAction() {
                        protected void populate(Menu menu) {
                            CollectionAction ca2 = new
                                CollectionAction(JCPlugin.getString("actions.deleteAll"));
                                                        
                            Iterator it = Helpers.reverseIterator(list);
                            while (it.hasNext()) {
                                IUploadApplet app = (IUploadApplet) it.next();
                                IAction aaction =
                                    new DeleteAppletAction(app, sv);
                                UIUtil.addActionToMenu(menu, aaction);
                                ca2.add(aaction);
                            }
                            
                            // ca2 serves only this submenu; the outer "delete all" was filled
                            // when the top-level menu was built.
                            // A per-package "delete all" only appears for two or more applets;
                            // with one it would duplicate that entry.
                            if (ca2.size() > 1) {
                                UIUtil.addSeparatorToMenu(menu);
                                UIUtil.addActionToMenu(menu, ca2);
                            }                    
                        }
                    };
                paction.setText(ShellView.getCaption(pkg));
                paction.setImageDescriptor
                    (JCOPModelLabelProvider.
                     getImageDescriptor(2));
                UIUtil.addActionToMenu(menu, paction);
            }
            
            // The combined entry needs two or more packages; with a single package, that package's
            // submenu already offers its entries.
            if (ca.size() > 1) {
                UIUtil.addActionToMenu(menu, ca);
            }
            UIUtil.addSeparatorToMenu(menu);
        }

        // Always added, even when nothing was collected. It walks projects, then their packages,
        // then their applets, and ends in one DeleteAppletAction per applet.
        UIUtil.addActionToMenu(menu, new ProjectsListAction() {
                protected IAction getAction(final IJCOPProject project) {
                    return new PackagesListAction(project) {
                        protected IAction getAction(final IJCOPPackage pkg) {
                            return new AppletsListAction(pkg) {
                                // Resolved once per applet list and shared by every applet action
                                // that list creates.
                                private final IUploadPackage iup = UploadTab.getUploadPackage(pkg);
                                
                                protected IAction getAction(final IJCOPApplet app1) {
                                    return new DeleteAppletAction
                                        (UploadTab.getUploadApplet(app1, iup), sv);
                                }
                            };
                        }
                    };
                }
            });
    }

    /**
     * Menu item that deletes one applet. It shows the applet's caption and is disabled up front
     * when its AIDs cannot form the command.
     */
    static class DeleteAppletAction extends Action {

        private final IUploadApplet app;

        private final ShellView sv;

        public DeleteAppletAction(IUploadApplet app, ShellView sv) {
            super();
            
            this.app = app;
            this.sv = sv;
            setText(ShellView.getCaption(app));
            setImageDescriptor(JCOPModelLabelProvider.
                               getImageDescriptor(4));
            
            IAID aaid = app.getAppAID();
            IAID iaid = app.getInstAID();            
            // Disabled when the applet AID is missing or invalid, or when an instance AID is set
            // but invalid. A null instance AID is allowed because run then falls back to the
            // applet AID.
            if (aaid == null || !aaid.isValid() ||
                (iaid != null && !iaid.isValid()))
                setEnabled(false);
        }

        /**
         * Picks the instance AID, or the applet AID if none is set, and sends "delete " plus its
         * toString(0) form as a ShellCommandJob scheduled on the shell view.
         */
        public void run() {
            IAID aaid = app.getAppAID();
            IAID iaid = app.getInstAID();
            if (iaid == null)
                iaid = aaid;

            (new ShellCommandJob("delete " + iaid.toString(0), sv))
                .schedule();
        }
    }
}
