/*
 * Builds a drop-down menu, labelled with a project's name, listing that project's packages. It
 * skips the default package and packages without Java resources. Subclasses supply each entry
 * through getAction, and an empty result shows a disabled placeholder.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer.JCOPModelLabelProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

public abstract class PackagesListAction extends DynamicDropDownMenuAction {

	IJCOPProject prj;

	public PackagesListAction(IJCOPProject prj) {
		this.prj = prj;
		setText(prj.getElementName());
		setImageDescriptor(JCOPModelLabelProvider
				.getImageDescriptor(1));
	}

	protected void populate(Menu menu) {
		List l = new ArrayList();

		IJCOPPackage[] pkgs = prj.getPackages();

		for (int i = 0; i < pkgs.length; i++) {
			// Each package is checked through its underlying Java package fragment.
			IPackageFragment pf = (IPackageFragment) pkgs[i].getJavaElement();
			try {
				// A JavaModelException while checking a package is logged, and that package is
				// left out rather than stopping the whole menu.
				if (!pf.isDefaultPackage() && pf.containsJavaResources()) {
					l.add(pkgs[i]);
				}
			} catch (JavaModelException e) {
				JCPlugin.log(e);
			}
		}

		// When every package was skipped, the list shows the disabled "Empty" entry instead.
		if (l.size() == 0) {
			UIUtil.addActionToMenu(menu, DisabledAction.newEmptyAction());
		} else {
			for (Iterator it = l.iterator(); it.hasNext();) {
				UIUtil.addActionToMenu(menu,
						getAction((IJCOPPackage) it.next()));
			}
		}
	}

	protected abstract IAction getAction(IJCOPPackage p);

}
