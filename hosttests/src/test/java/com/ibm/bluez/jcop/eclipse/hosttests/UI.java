package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;

/** Helpers for host tests, which run off the UI thread. */
public class UI {

	/** Runs the call on the UI thread and hands back its result or its exception. */
	public static <T> T sync(final Callable<T> call) throws Exception {
		// res[0] takes the result and res[1] whatever the call threw, since syncExec carries
		// neither back to this thread.
		final Object[] res = new Object[2];
		display().syncExec(new Runnable() {
			public void run() {
				try {
					res[0] = call.call();
				} catch (Throwable e) {
					res[1] = e;
				}
			}
		});
		// Rethrown as thrown, so an AssertionError raised on the UI thread fails the test on this
		// one.
		if (res[1] instanceof Exception)
			throw (Exception)res[1];
		if (res[1] instanceof Error)
			throw (Error)res[1];
		return (T)res[0];
	}

	public static Display display() {
		return PlatformUI.getWorkbench().getDisplay();
	}

	/** The active page of the workbench window (call on the UI thread). */
	public static IWorkbenchPage page() {
		// Only the first workbench window is looked at.
		return PlatformUI.getWorkbench().getWorkbenchWindows()[0].getActivePage();
	}

	/** Waits for the pending (auto-)build of the workspace. */
	public static void waitForBuild() throws Exception {
		// Each join returns once its family has no job left. A build scheduled after that is
		// caught by the next round of waitFor.
		Job.getJobManager().join(ResourcesPlugin.FAMILY_AUTO_BUILD, null);
		Job.getJobManager().join(ResourcesPlugin.FAMILY_MANUAL_BUILD, null);
	}

	/**
	 * Waits (60 s at most) until the condition holds, letting builds finish in between; false if
	 * it never did. Builds and the plug-in's .jcop saves run in jobs.
	 */
	public static boolean waitFor(Callable<Boolean> condition) throws Exception {
		// 600 rounds of 100 ms give the 60 s. Time spent in the build joins comes on top.
		for (int i = 0; i < 600; i++) {
			waitForBuild();
			// Checked after the builds, so a condition that only holds once a build ran is seen in
			// the same round.
			if (condition.call().booleanValue())
				return true;
			Thread.sleep(100);
		}
		return false;
	}

	/** Waits, then until the UI thread has run what was queued before (call off the UI thread). */
	public static void settle(long millis) throws Exception {
		Thread.sleep(millis);
		// The empty syncExec returns only after the UI thread has handled what asyncExec queued
		// before it.
		display().syncExec(new Runnable() {
			public void run() {
			}
		});
	}

	/**
	 * The window (a JFace one) of the shell titled with the plug-in's text for that key, once it is
	 * open (30 s at most).
	 */
	public static Object waitForDialog(String titleKey) throws Exception {
		return waitForWindow(JCPlugin.getString(titleKey));
	}

	/** The window (a JFace one) of the shell with that title, once it is open (30 s at most). */
	public static Object waitForWindow(final String title) throws Exception {
		// 300 rounds of 100 ms give the 30 s.
		for (int i = 0; i < 300; i++) {
			Object w = UI.sync(new Callable<Object>() {
				public Object call() throws Exception {
					for (Shell s : UI.display().getShells())
						if (!s.isDisposed() && title.equals(s.getText()) && s.isVisible())
							return s.getData();
					return null;
				}
			});
			if (w != null)
				return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog \"" + title + "\"");
	}

	/** The view's toolbar action with the plug-in's text for that key as its tool tip (UI thread). */
	public static IAction toolbarAction(IViewPart view, String tipKey) {
		// The tool tip is compared with the translated text, so the key must be one the plug-in
		// resolves.
		for (IContributionItem i : view.getViewSite().getActionBars().getToolBarManager().getItems())
			if (i instanceof ActionContributionItem
					&& JCPlugin.getString(tipKey).equals(((ActionContributionItem)i).getAction().getToolTipText()))
				return ((ActionContributionItem)i).getAction();
		throw new AssertionError("no toolbar action " + tipKey);
	}

	/**
	 * Runs the toolbar action; with labels, opens its drop-down menu and goes down the entries whose
	 * text starts with each label in turn (sub-menus opened as the user does), then runs the last.
	 */
	public static void runToolbarAction(final IViewPart view, final String tipKey, final String... labels) throws Exception {
		sync(new Callable<Object>() {
			public Object call() throws Exception {
				IAction a = toolbarAction(view, tipKey);
				Shell shell = view.getSite().getShell();
				for (String label : labels) {
					// Each label's menu comes from the action the previous label found, so every
					// label goes one level deeper.
					Menu m = a.getMenuCreator().getMenu(shell);
					// SWT.Show lets the menu fill in its items, as when the user opens it.
					m.notifyListeners(SWT.Show, new Event());
					List<String> seen = new ArrayList<String>();
					IAction next = null;
					for (MenuItem it : m.getItems()) {
						// Every text is collected so that the failure message lists what the menu
						// held.
						seen.add(it.getText());
						// Only the first entry starting with the label is taken. When a prefix
						// fits two entries, the upper one wins.
						if (next == null && it.getData() instanceof ActionContributionItem && it.getText().startsWith(label))
							next = ((ActionContributionItem)it.getData()).getAction();
					}
					assertNotNull(label + " not in " + seen, next);
					a = next;
				}
				// The final action must be enabled, as a user could not run it otherwise.
				assertTrue(a.isEnabled());
				a.run();
				return null;
			}
		});
	}

	/** The button with that text under the composite, or null (UI thread). */
	public static Button button(Composite c, String text) {
		// Depth first: a nested composite is searched before the siblings that follow it, and the
		// first match wins.
		for (Control k : c.getChildren()) {
			if (k instanceof Button && text.equals(((Button)k).getText()))
				return (Button)k;
			if (k instanceof Composite) {
				Button b = button((Composite)k, text);
				if (b != null)
					return b;
			}
		}
		return null;
	}
}
