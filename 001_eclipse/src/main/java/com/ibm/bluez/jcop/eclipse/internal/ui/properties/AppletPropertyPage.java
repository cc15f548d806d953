/*
 * Property page that shows and edits the AID of a JavaCard applet. createContents resolves the
 * page element to an applet, either directly or through its Java element in the JCOP model. For an
 * applet it builds an AID field; any other element gets a plain notice. Saving goes through
 * getPerformOKRunnable, which performOk calls and which JavacardPropertyDialog collects from each
 * page.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.properties;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPApplet;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.AIDText;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PropertyPage;

public class AppletPropertyPage extends PropertyPage implements IJavaCardPropertyPage {
	private IJCOPApplet jcapp;
	private AIDText txtPkgAid;
	
	public AppletPropertyPage() {
		// Hides the Restore Defaults and Apply buttons, so changes are written only on OK.
		noDefaultAndApplyButton();
	}

	protected Control createContents(Composite parent) {
		Composite co = new Composite(parent, SWT.NONE);
		co.setLayout(UIUtil.gridLayout(1, 0, 0));
		
		IJCOPElement el = null;
		IAdaptable ad = getElement();
		if (ad != null) {
			el = (IJCOPElement) ad.getAdapter(IJCOPElement.class);
			if (el == null) {
				// Fallback when the element does not adapt to IJCOPElement: look up the JCOP
				// element matching its Java element in the model.
				IJavaElement je = (IJavaElement) ad.getAdapter(IJavaElement.class);
				if (je != null)
					el = JCOPModelManager.getModel().find(je);
			}

			// element type 4 denotes an applet
			if (el != null && el.getType() == IJCOPElement.TYPE_APPLET)
				jcapp = (IJCOPApplet) el;
		}
		
		if (jcapp != null) {
			setTitle(jcapp.getElementName());
			UIUtil.label(co, "common.AppletAID"); //$NON-NLS-1$
			txtPkgAid = new AIDText(co, SWT.NONE);
			txtPkgAid.setLayoutData(UIUtil.gridData(GridData.FILL_HORIZONTAL, 3, 1));
			txtPkgAid.setAID(jcapp.getAID());
			Listener listener = new Listener() {
				public void handleEvent(Event event) {
					IStatus stat;
					// Only sets a message; the page stays valid, and the warning clears once the
					// AID status is OK again.
					if (!(stat = txtPkgAid.getStatus()).isOK())
						setMessage(stat.getMessage(), IMessageProvider.WARNING);
					else 
						setMessage(null);
				}
			};
			txtPkgAid.addListener(SWT.Modify, listener);
		}
		else {
			UIUtil.label(co, "common.NoFurtherInfo"); //$NON-NLS-1$
		}
		
		return co;
	}

	public boolean performOk() {
		try {
			PlatformUI.getWorkbench().getProgressService().busyCursorWhile(getPerformOKRunnable());
		}
		catch (Exception e) {
			JCPlugin.log(e);
		}
		// Returns true even when the runnable fails, so the page closes and the failure is only
		// logged.
		return true;
	}
	
	
	public IRunnableWithProgress getPerformOKRunnable() {
		// Reads the AID from the widget now, on the UI thread, so the runnable never touches SWT
		// controls. With no applet both captured values are null and the runnable does nothing.
		final IAID aid = (txtPkgAid != null ? txtPkgAid.getAID() : null);
		final IJCOPApplet app = jcapp;
		
		return new IRunnableWithProgress() {
			public void run(IProgressMonitor monitor) {
				if (app != null)
					app.setAID(aid, monitor);
			}
		};
	}
}
