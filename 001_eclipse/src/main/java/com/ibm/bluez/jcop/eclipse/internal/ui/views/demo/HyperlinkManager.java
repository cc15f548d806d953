/*
 * Creates form-toolkit hyperlinks that all share one listener built for the given shell. When a
 * link is activated, its href decides what happens: a string or URL is passed as text to the
 * launcher, and an action object is run.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.demo;

import com.ibm.bluez.jcop.eclipse.internal.LinkLauncher;

import java.net.URL;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;

public class HyperlinkManager {

	/**
	 * One listener instance is reused by every link this manager creates, so all links share the
	 * single launcher made from the constructor's shell.
	 */
	private IHyperlinkListener listener;
	
	public HyperlinkManager(Shell shell) {
		listener = new HyperlinkListener(shell);
	}
	
	public Hyperlink createHyperlink(FormToolkit toolkit,Composite parent,String text,int style) {
		Hyperlink link = toolkit.createHyperlink(parent,text,style);
		link.addHyperlinkListener(listener);
		return link;
	}
	
	private static class HyperlinkListener implements IHyperlinkListener {
		
		private LinkLauncher ll;
		
		public HyperlinkListener(Shell shell) {
			ll = new LinkLauncher(shell);
		}
		
		public void linkActivated(HyperlinkEvent e) {
			// Dispatch is on the href's runtime type; any other type, including null, is ignored
			// without feedback.
			Object o = e.getHref();
			if (o instanceof String) {
				ll.openLink((String)o);
			}
			else if (o instanceof URL) {
				// A URL is reduced to its external form so the launcher always receives a string.
				ll.openLink(((URL)o).toExternalForm());
			}
			else if (o instanceof IAction) {
				((IAction)o).run();
			}
		}

		public void linkEntered(HyperlinkEvent e) {
		}

		public void linkExited(HyperlinkEvent e) {
		}
	}
}
