/*
 * A drop-down action that acts as its own menu creator. It builds its menu lazily through populate
 * and caches it for the parent it was created under. A request from a different parent, or a call
 * to reload, discards the cached menu so the next request rebuilds it.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Widget;

public abstract class DropDownMenuAction extends Action implements IMenuCreator {

	private Menu menu;

	private Widget parent;

	public DropDownMenuAction() {
		setMenuCreator(this);
	}

	/**
	 * Override to handle custom disposal.
	 * 
	 */
	protected void _dispose() {
		// do nothing
	}

	/**
	 * Final so the menu is always released. Subclasses add their own cleanup through _dispose,
	 * which runs afterwards.
	 */
	public final void dispose() {
		if (menu != null) {
			menu.dispose();
			menu = null;
		}

		_dispose();
	}

	/**
	 * The cached menu is reused only for the same parent. A different Control or Menu parent
	 * disposes the old menu and populates a new one.
	 */
	public Menu getMenu(Control parent) {
		if (menu == null || parent != this.parent) {
			if (menu != null) {
				menu.dispose();
			}
			this.parent = parent;
			menu = new Menu(parent);
			populate(menu);
		}
		return menu;
	}

	public Menu getMenu(Menu parent) {
		if (menu == null || parent != this.parent) {
			if (menu != null) {
				menu.dispose();
			}
			this.parent = parent;
			menu = new Menu(parent);
			populate(menu);
		}
		return menu;
	}

	/**
	 * Leaves the parent unchanged. A null menu alone forces the next getMenu call to repopulate.
	 */
	public void reload() {
		if (menu != null) {
			menu.dispose();
		}
		menu = null;
	}

	protected abstract void populate(Menu menu);

}
