/*
 * Builds a drop-down menu of shell delete commands for packages that callers collect through add
 * and clear with reset. populate lists one DeletePackageAction per collected package and adds a
 * combined delete-all entry when there are two or more. It always ends with a browser over
 * workspace projects and their packages. Running an entry schedules a ShellCommandJob that sends
 * delete with the package AID.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.CollectionAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownMenuAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.PackagesListAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.ProjectsListAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.IUploadPackage;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.UploadTab;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

public class DeletePackagesAction extends DynamicDropDownMenuAction {
    
    final ShellView sv;

    /**
     * Kept in add order with no filtering, so a package added twice gets two menu entries.
     */
    private final List/*<IUploadPackage>*/ pkgs;
    
    public DeletePackagesAction(ShellView sv) {
        super();
        this.sv = sv;
        
        pkgs = new ArrayList();
    }
    
    public void reset() {
        pkgs.clear();
    }

    public void add(IUploadPackage pkg) {
        pkgs.add(pkg);
    }
    
    protected void populate(Menu menu) {
        if (pkgs.size() != 0) {
            final CollectionAction ca = new
                CollectionAction(JCPlugin.getString("actions.deleteAll"));
            
            // Each action goes into both the menu and ca, so ca.size() equals the number of
            // collected packages. For example, with one package no delete-all appears.
            Iterator it = Helpers.reverseIterator(pkgs);
            while (it.hasNext()) {
                IUploadPackage pkg = (IUploadPackage) it.next();
                IAction action = new DeletePackageAction(pkg, sv);
                UIUtil.addActionToMenu(menu, action);
                ca.add(action);
            }
            if (ca.size() > 1) {
                UIUtil.addActionToMenu(menu, ca);
            }
            UIUtil.addSeparatorToMenu(menu);
        }
        
        // Always added, even when no packages were collected. It lists projects, then their
        // packages, with one DeletePackageAction each.
        UIUtil.addActionToMenu(menu, new ProjectsListAction() {
                protected IAction getAction(final IJCOPProject project) {
                    return new PackagesListAction(project) {
                        protected IAction getAction(final IJCOPPackage pkg) {
                            return new DeletePackageAction
                                (UploadTab.getUploadPackage(pkg), sv);
                        }
                    };
                }
            });
    }
            
    
    static class DeletePackageAction extends Action {
        
        private final IUploadPackage pkg;

        private final ShellView sv;
        
        /**
         * The entry shows the package caption with the JDT shared package icon.
         */
        public DeletePackageAction(IUploadPackage pkg, ShellView sv) {
            super();
            
            this.pkg = pkg;
            this.sv = sv;
            setText(ShellView.getCaption(pkg));
            setImageDescriptor
                (JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.package_obj.gif"));

            // Disabled when the package AID is missing or invalid, because run formats that same
            // AID directly into the command.
            IAID aid = pkg.getPkgAID();
            if (aid == null || !aid.isValid())
                setEnabled(false);
        }
        
        /**
         * Reads the package AID again at run time rather than keeping it from construction, so the
         * command uses whatever getPkgAID returns then.
         */
        public void run() {
            (new ShellCommandJob("delete " + pkg.getPkgAID().
                                 toString(0), sv)).schedule();
        }
    }
}
