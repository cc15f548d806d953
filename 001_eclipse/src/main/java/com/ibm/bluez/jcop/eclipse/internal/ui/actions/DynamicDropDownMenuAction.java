package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Drop-down action whose menu is filled anew by populate each time it is shown, so it always
 * lists the current state.
 */
public abstract class DynamicDropDownMenuAction extends Action implements IMenuCreator {

	private Menu menu;

	public DynamicDropDownMenuAction() {
		// The action is its own menu creator.
		setMenuCreator(this);
	}

	public void dispose() {
		if (menu != null) {
			menu.dispose();
			menu = null;
		}
	}

	public Menu getMenu(Control parent) {
		// Only one menu at a time: the previous one is disposed before a new one is made.
		dispose();
		return track(new Menu(parent));
	}

	public Menu getMenu(Menu parent) {
		dispose();
		return track(new Menu(parent));
	}

	private Menu track(final Menu m) {
		menu = m;
		m.addMenuListener(new MenuAdapter() {
			public void menuShown(MenuEvent e) {
				// The items of the last showing are disposed first, so populate starts from an
				// empty menu.
				MenuItem[] items = m.getItems();
				for (int i = 0; i < items.length; i++)
					items[i].dispose();
				populate(m);
			}
		});
		return m;
	}

	protected abstract void populate(Menu menu);
}
