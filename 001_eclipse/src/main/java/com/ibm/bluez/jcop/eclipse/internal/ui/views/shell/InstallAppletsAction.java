/*
 * Builds a drop-down menu of shell install commands for applets. add groups applets by package in
 * a map of sets, reset empties it, and populate turns it into one submenu per package. populate
 * also adds a combined install-all entry when there are two or more packages, and a browser over
 * workspace projects, packages and applets. Each leaf is an InstallAppletAction. Its run schedules
 * a ShellCommandJob with an install command built from the package, applet and instance AIDs and
 * the applet's install data.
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
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

public class InstallAppletsAction extends DynamicDropDownMenuAction {
    
    final ShellView sv;

    /**
     * HashMap and HashSet give no defined iteration order, so package submenus and applet entries
     * can appear in any order. An applet added twice is kept once when its equals and hashCode
     * match.
     */
    private final Map/*<IUploadPackage, Set<IUploadApplet>>*/ pkgs;
    
    public InstallAppletsAction(ShellView sv) {
        super();
        this.sv = sv;
        
        pkgs = new HashMap();
    }
    
    public void reset() {
        pkgs.clear();
    }

    /**
     * The first applet of a package creates that package's set, and later applets join it.
     */
    public void add(IUploadApplet app) {
        IUploadPackage pkg = app.getPackage();
        Set apps = (Set) pkgs.get(pkg);
        if (apps == null) {
            apps = new HashSet();
            pkgs.put(pkg, apps);
        }
        apps.add(app);
    }
    
    protected void populate(Menu menu) {
        // With nothing collected, the menu shows only the workspace browser, with no separator.
        if (pkgs.size() != 0) {
            final CollectionAction ca = new
                CollectionAction(JCPlugin.getString("actions.installAll"));
                        
            Iterator it = pkgs.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry entry = (Map.Entry) it.next();
                final IUploadPackage pkg = (IUploadPackage) entry.getKey();
                final Set apps = (Set) entry.getValue();

                // The outer "install all" gets one entry per package, filled right away.
                CollectionAction pca = new
                    CollectionAction(JCPlugin.getString("actions.installAll"));
                // pca is built from the same set as the submenu, but immediately. The outer
                // install-all therefore holds its own InstallAppletAction instances, separate from
                // the ones the submenu creates.
                Iterator ait = apps.iterator();
                while (ait.hasNext()) {
                    pca.add(new InstallAppletAction((IUploadApplet) ait.next(), sv));
                }
                ca.add(pca);

                // The submenu creates its actions whenever its populate is called, reading the
                // captured set at that moment.
                IAction paction = new DynamicDropDownMenuAction() {
                        protected void populate(Menu menu) {
                            CollectionAction ca2 = new
                                CollectionAction(JCPlugin.getString("actions.installAll"));
                            
                            Iterator it = apps.iterator();
                            while (it.hasNext()) {
                                IUploadApplet app = (IUploadApplet) it.next();
                                IAction aaction =
                                    new InstallAppletAction(app, sv);
                                UIUtil.addActionToMenu(menu, aaction);
                                ca2.add(aaction);
                            }
                            
                            // A per-package install-all appears only for two or more applets,
                            // because a single applet is already its own entry.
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

            // ca holds one entry per package, so the combined entry needs two or more packages.
            if (ca.size() > 1) {
                UIUtil.addActionToMenu(menu, ca);
            }
            UIUtil.addSeparatorToMenu(menu);
        }

        // Always added, even when nothing was collected. It walks projects, then their packages,
        // then their applets, and ends in one InstallAppletAction per applet.
        UIUtil.addActionToMenu(menu, new ProjectsListAction() {
                protected IAction getAction(final IJCOPProject project) {
                    return new PackagesListAction(project) {
                        protected IAction getAction(final IJCOPPackage pkg) {
                            return new AppletsListAction(pkg) {
                                // Computed once per applet list and reused for every applet of
                                // that package.
                                private final IUploadPackage iup = UploadTab.getUploadPackage(pkg);
                                
                                protected IAction getAction(final IJCOPApplet app) {
                                    return new InstallAppletAction
                                        (UploadTab.getUploadApplet(app, iup),
                                         sv);
                                }
                            };
                        }
                    };
                }
            });
    }

    /**
     * Menu item that installs one applet. It is disabled up front when its AIDs cannot form the
     * command.
     */
    static class InstallAppletAction extends Action {

        private final IUploadApplet app;

        private final ShellView sv;

        public InstallAppletAction(IUploadApplet app, ShellView sv) {
            super();
            
            this.app = app;
            this.sv = sv;
            setText(ShellView.getCaption(app));
            setImageDescriptor(JCOPModelLabelProvider.
                               getImageDescriptor(4));
            
            IAID paid = app.getPackage().getPkgAID();
            IAID aaid = app.getAppAID();
            IAID iaid = app.getInstAID();            
            // The package and applet AIDs must be present and valid. The instance AID may be null,
            // since run then uses the applet AID, but it must be valid when set. app.getPackage()
            // is dereferenced here, so each applet needs a package.
            if (paid == null || !paid.isValid() ||
                aaid == null || !aaid.isValid() ||
                (iaid != null && !iaid.isValid()))
                setEnabled(false);
        }

        /**
         * Builds "install -i <instance AID> -q C9#(<hex of install data>) <package AID> <applet
         * AID>", with each AID in its toString(0) form, and schedules it on the shell view.
         */
        public void run() {
            IAID paid = app.getPackage().getPkgAID();
            IAID aaid = app.getAppAID();
            IAID iaid = app.getInstAID();
            byte[] idat = app.getInstData();
            if (iaid == null)
                iaid = aaid;
            // Null install data becomes an empty array, so Hex.toString is given zero bytes rather
            // than null.
            if (idat == null)
                idat = new byte[0];
            
            (new ShellCommandJob
                ("install -i "
                 + iaid.toString(0)
                 + " -q C9#(" + Hex.toString(idat, 0, idat.length, 0) + ") "
                 + paid.toString(0) + " " +
                 aaid.toString(0), sv)).schedule();
        }
    }
}
