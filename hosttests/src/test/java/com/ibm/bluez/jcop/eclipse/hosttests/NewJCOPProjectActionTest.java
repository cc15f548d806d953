package com.ibm.bluez.jcop.eclipse.hosttests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.bluez.jcop.eclipse.internal.ui.actions.NewJCOPProjectAction;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.NewProjectWizard;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;

/**
 * The cheat sheet's action opens the new project wizard with its template forced; the wizard's
 * licence check comes first and stays in force: the test cancels the licence wizard and aborts,
 * and the action reports failure to the cheat sheet.
 */
public class NewJCOPProjectActionTest {

	@Test
	public void cheatSheetActionOpensProjectWizardWithTemplateBehindTheLicenceCheck() throws Exception {
		final NewJCOPProjectAction action = new NewJCOPProjectAction();
		final Object[] result = new Object[1];
		action.addPropertyChangeListener(new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				if (IAction.RESULT.equals(e.getProperty()))
					result[0] = e.getNewValue();
			}
		});
		UI.display().asyncExec(new Runnable() {
			public void run() {
				action.run(new String[] { Wizards.BASIC }, null);
			}
		});
		final Object[] seen = new Object[2]; // the project wizard, the licence wizard
		for (int i = 0; i < 300 && result[0] == null; i++) {
			UI.settle(100);
			UI.sync(new Callable<Object>() {
				public Object call() throws Exception {
					for (Shell s : UI.display().getShells()) {
						if (s.isDisposed())
							continue;
						if (s.getData() instanceof WizardDialog) {
							IWizard w = (IWizard)Wizards.field(s.getData(), "wizard");
							if (w instanceof NewProjectWizard)
								seen[0] = w;
							if (w != null && w.getClass().getName().equals("com.ibm.bluez.jcop.eclipse.internal.LicenseWizard") && s.isVisible()) {
								seen[1] = w;
								((WizardDialog)s.getData()).close(); // cancel
							}
						} else if (s.getData() instanceof MessageDialog && s.isVisible()) {
							// "abort" on the licence warning, then OK on its message
							Method b = MessageDialog.class.getDeclaredMethod("buttonPressed", int.class);
							b.setAccessible(true);
							b.invoke(s.getData(), 0);
						}
					}
					return null;
				}
			});
		}
		UI.sync(new Callable<Object>() {
			public Object call() {
				for (Shell s : UI.display().getShells())
					if (s.getData() instanceof Dialog && !s.isDisposed())
						s.dispose();
				return null;
			}
		});
		assertTrue("the project wizard's dialog", seen[0] != null);
		assertTrue("the licence wizard came first", seen[1] != null);
		Object page3 = ((NewProjectWizard)seen[0]).getPages()[2];
		assertEquals(Wizards.BASIC, Wizards.field(page3, "forcedTemplate"));
		assertEquals(Boolean.FALSE, result[0]);
	}
}
