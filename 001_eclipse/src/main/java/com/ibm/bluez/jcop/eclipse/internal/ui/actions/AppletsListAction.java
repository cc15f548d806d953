/*
 * Builds a drop-down menu, labelled with a package's name, listing every applet from all of that
 * package's compilation units. Subclasses decide through getAction what each applet's entry does.
 * An empty package shows a single disabled placeholder entry.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import com.ibm.bluez.jcop.eclipse.core.IJCOPApplet;
import com.ibm.bluez.jcop.eclipse.core.IJCOPCompilationUnit;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer.JCOPModelLabelProvider;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

public abstract class AppletsListAction extends DynamicDropDownMenuAction {

	IJCOPPackage pkg;

	public AppletsListAction(IJCOPPackage pkg) {
		this.pkg = pkg;
		setText(pkg.getElementName());
		setImageDescriptor(JCOPModelLabelProvider
				.getImageDescriptor(2));
	}

	/**
	 * Applets are gathered in compilation-unit order and then in the order each unit returns them.
	 * One entry is added per applet. If none are found, the disabled "Empty" action stands in, so
	 * the menu is never blank.
	 */
	protected void populate(Menu menu) {
		List list = new ArrayList();
		IJCOPCompilationUnit[] cus = pkg.getCompilationUnits();
		for (int i = 0; i < cus.length; i++) {
			Helpers.addAll(list, cus[i].getApplets());
		}
		if (list.size() == 0) {
			UIUtil.addActionToMenu(menu, DisabledAction.newEmptyAction());
		} else {
			for (Iterator it = list.iterator(); it.hasNext();) {
				UIUtil.addActionToMenu(menu, getAction((IJCOPApplet) it.next()));
			}
		}
	}

	protected abstract IAction getAction(IJCOPApplet applet);

}
