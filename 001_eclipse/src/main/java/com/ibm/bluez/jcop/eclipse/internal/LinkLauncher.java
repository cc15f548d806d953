package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import java.io.IOException;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * Opens links in an external viewer, choosing the launch strategy from the SWT platform name.
 */
public class LinkLauncher {
	/**
	 * Browser command chosen on the first launch and reused afterwards; once set, "netscape" is
	 * not tried again.
	 */
	String fWebBrowser= null;
	/**
	 * True while a launched browser process is being waited on; later links are then sent to it
	 * with "-remote openURL".
	 */
	boolean fWebBrowserOpened;	
	private Shell fShell;
	private Display fDisplay;
	
	public LinkLauncher(Shell shell) {
		fShell= shell;
		if (fShell == null) {
			fDisplay= Display.getCurrent();
		} else {
			fDisplay= fShell.getDisplay();		
		}
	}

	/**
	 * Tries "netscape" only while no browser is chosen; if that exec fails, switches to "mozilla"
	 * and retries. A failure of the second exec is rethrown to the caller.
	 */
	final Process openWebBrowser(String href) throws java.io.IOException {
		Process p = null;
		if (fWebBrowser == null) {
			try {
				fWebBrowser = "netscape";     //$NON-NLS-1$
				p = Runtime.getRuntime().exec(fWebBrowser + "  " + href); //$NON-NLS-1$
			} catch (java.io.IOException e) {
				// unable to start Netscape - try 'mozilla'
				p = null;
				fWebBrowser = "mozilla"; //$NON-NLS-1$
			}
		}
		if (p == null) {
			try {
				p = Runtime.getRuntime().exec(fWebBrowser + " " + href); //$NON-NLS-1$
			} catch (java.io.IOException e) {
				// unable to start mozilla 
				p = null;
				throw e;
			}
		}
		return p;
	}
	
	final void openWebBrowserError(final String url, Exception error) {
		// With a null error the dialog is shown without status details.
		final IStatus status= error == null ? null : JCPlugin.newStatus(error);
		// Called from the launcher thread as well, so the dialog is posted to the display's UI
		// thread.
		fDisplay.asyncExec(new Runnable() {
			public void run() {
				ErrorDialog.openError(
					fShell,
					JCPlugin.getString("linklauncher.errorTitle"), //$NON-NLS-1$
					UIUtil.msg("linklauncher.errorMsg", url), //$NON-NLS-1$
					status);
			}
		});
	}
		
	/**
	 * Open the given URL in platform specific browser.
	 * 
	 * If we are on a platform with native support for web browsing the given URL
	 * is displayed using this native support. Otherwise a platform specific strategy is applied.
	 * (e.g. on Linux we try to launch the "netscape" browser, then "mozilla"). If the browser
	 * cannot be started an error dialog is shown.
	 */
	public void openLink(String href) {
		
		if (href.startsWith("file:")) { //$NON-NLS-1$
			href= href.substring(5);
			while (href.startsWith("/")) //$NON-NLS-1$
				href= href.substring(1);
			href= "file:///" + href; //$NON-NLS-1$
		}				
		
		// Final copy so the anonymous thread below can capture it.
		final String localHref= href;

		String platform= SWT.getPlatform();
		if ("win32".equals(platform)) { //$NON-NLS-1$
			
			// On win32 Program.launch is used
			
			Program.launch(localHref);

		} else if ("carbon".equals(platform)) { //$NON-NLS-1$
			
			// On MacOS we use "open"
			
			try {
				Runtime.getRuntime().exec("/usr/bin/open "+localHref); //$NON-NLS-1$
			} catch (IOException e) {
				openWebBrowserError(localHref, e);
			}
		} else {
		
			// On linux we use netscape (firing an "openURL" command if netscape is already started instead of
			// creating a new instance).
			// If the netscape prozess terminates a following openWeb will create a new netscape instance).
			Thread launcher= new Thread("Link Launcher") { //$NON-NLS-1$
				public void run() {
					try {
						if (fWebBrowserOpened) {
							// Netscape already running
							Runtime.getRuntime().exec(fWebBrowser+" -remote openURL("+localHref+")");  //$NON-NLS-1$//$NON-NLS-2$
								
						} else {
							Process p = openWebBrowser(localHref);
							// Set only after a successful start; the finally block clears it once
							// the process ends, so the next link starts a new instance.
							fWebBrowserOpened = true;
							try {
								if (p != null)
									p.waitFor();
							} catch (InterruptedException e) {
								openWebBrowserError(localHref, e);
							} finally {
								fWebBrowserOpened=false;
							}
						}
					} catch(IOException e) {
						openWebBrowserError(localHref, e);
					}
				}
			};
			launcher.start();
		}
	}
}
