/*
 * An action that runs a list of other actions in the order they were added. It keeps only actions
 * that are enabled at the moment they are added.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

public class CollectionAction extends Action {

	private final List actions;

	public CollectionAction() {
		actions = new ArrayList();
	}

	public CollectionAction(String text) {
		this();
		setText(text);
	}

	/**
	 * Disabled actions are dropped here. An action disabled after it was added is still run.
	 */
	public void add(IAction action) {
		if (action.isEnabled()) {
			actions.add(action);
		}
	}

	public int size() {
		return actions.size();
	}

	public void clear() {
		actions.clear();
	}

	public void run() {
		for (Iterator it = actions.iterator(); it.hasNext();) {
			((IAction) it.next()).run();
		}
	}

}
