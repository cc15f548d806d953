/*
 * Builds a drop-down menu, labelled with the localized workspace name, listing every project in
 * the model. Subclasses supply each entry through getAction, and an empty workspace shows one
 * disabled placeholder.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import com.ibm.bluez.jcop.eclipse.core.IJCOPModel;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Menu;

public abstract class ProjectsListAction extends DynamicDropDownMenuAction {

	IJCOPModel model;

	public ProjectsListAction() {
		// The model is fetched once here, but its projects are asked for again on every populate,
		// so a rebuilt menu reflects the current workspace.
		model = JCOPModelManager.getModel();
		setText(JCPlugin.getString("common.Workspace"));
	}

	protected void populate(Menu menu) {
		IJCOPProject[] prjs = model.getProjects();
		int n = prjs.length;
		if (n == 0) {
			UIUtil.addActionToMenu(menu, DisabledAction.newEmptyAction());
		} else {
			for (int i = 0; i < prjs.length; i++) {
				UIUtil.addActionToMenu(menu, getAction(prjs[i]));
			}
		}
	}

	protected abstract IAction getAction(IJCOPProject prj);

}
