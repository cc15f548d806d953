/*
 * A greyed-out menu entry that cannot be run. newEmptyAction provides the localized placeholder
 * shown when a list has nothing to offer.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.jface.action.Action;

public class DisabledAction extends Action {

	public DisabledAction(String text) {
		setText(text);
		setEnabled(false);
	}

	public static DisabledAction newEmptyAction() {
		return new DisabledAction(JCPlugin.getString("common.Empty"));
	}

}
