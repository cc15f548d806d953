/*
 * Drop-down action that runs a card type's initialization commands as a single job in the shell
 * view. Its default entry, which also runs when the button itself is pressed, targets either a
 * given launch's card type or the manager's default type. The menu lists that default entry, then,
 * if any card types exist, a separator and one entry per known type. Each entry schedules a
 * MultiCommandJob filled from initCardTypeCmds.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CardType;
import com.ibm.bluez.jcop.eclipse.internal.launcher.CardTypeManager;
import com.ibm.bluez.jcop.eclipse.internal.launcher.JavaCardLaunchConfigurationDelegate;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.ui.actions.DynamicDropDownMenuAction;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Menu;

public class AuthCardManAction extends DynamicDropDownMenuAction {

    private final ShellView sv;
    private AuthAction defaultAction;

    public AuthCardManAction(ShellView sv) {
	this.sv = sv;
	// Starts from the default card type, so run() has an action before setCardType is called
	// again.
	setCardType(null, null);
    }

    protected void populate(Menu menu) {
	UIUtil.addActionToMenu(menu, defaultAction);

	CardType[] types = CardTypeManager.getCardTypes();

	if (types.length > 0) {
	    UIUtil.addSeparatorToMenu(menu);

	    for (int i = 0; i < types.length; i++) {
		UIUtil.addActionToMenu(menu, new AuthAction(sv, types[i]));
	    }
	}
    }

    /**
     * A null card type falls back to the default type, and the launch name is ignored.
     */
    public void setCardType(CardType cardType, String launchName) {
	if (cardType != null) {
	    defaultAction = new AuthAction(sv, cardType, launchName);
	} else {
	    defaultAction = new AuthAction(sv);
	}
    }

    public void run() {
	defaultAction.run();
    }

    private static class AuthAction extends Action {
	private final ShellView sv;
	private final CardType type;

	public AuthAction(ShellView sv, CardType type) {
	    this.sv = sv;
	    this.type = type;
	    setText(type.getName());
	    setImageDescriptor(type.getIcon());
	}

	public AuthAction(ShellView sv, CardType type, String name) {
	    this.sv = sv;
	    this.type = type;
	    // The label joins the launch name and the type name: launch "demo" with type "X" reads
	    // "demo (X)". No icon is set for this entry.
	    setText(name + " (" + type.getName() + ')');
	}

	public AuthAction(ShellView sv) {
	    this.sv = sv;
	    this.type = CardTypeManager.getDefault();
	    setText(JCPlugin.getString("common.Default"));
	}

	public void run() {
	    MultiCommandJob job =
		new MultiCommandJob(sv,
				    UIUtil.msg("jobs.auth.name", type.getName()),
				    true);
	    // All initialization commands for the type are added to one job before it is scheduled.
	    job.addAll(JavaCardLaunchConfigurationDelegate.initCardTypeCmds(type));
	    job.schedule();
	}

    }

}
