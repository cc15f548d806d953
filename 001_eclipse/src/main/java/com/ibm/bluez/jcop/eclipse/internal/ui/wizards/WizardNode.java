package com.ibm.bluez.jcop.eclipse.internal.ui.wizards;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.util.Pointer;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Point;

/**
 * <p>
 * Implements a wizard node that allows a simple
 * <code>createWizard()</code> method implementation
 * just like a normal wizard.
 * </p>
 */
public abstract class WizardNode implements IWizardNode {

	/** Provides a default point for the extent. */
	private static final Point UNKNOWN = new Point(-1, -1);
	
	/** The wizard that is pointed to. */
	private IWizard wizard = null;
	/** The page that owns this node. */
	private final IWizardPage parent;
	
	/**
	 * Creates a new wizard node. 
	 */
	public WizardNode(IWizardPage parent) {
		this.parent = parent;
	}
	
	/**
	 * Disposes of a wizard if it was created.
	 */
	public void dispose() {
		// Cleared afterward so a second dispose call does nothing and a later getWizard builds a
		// fresh wizard.
		if (wizard != null) {
			wizard.dispose();
			wizard = null;
		}
	}

	/**
	 * Gets the extent of a wizard.
	 */
	public Point getExtent() {
		// A negative extent states that no size is known ahead of time.
		return UNKNOWN;
	}

	/**
	 * Creates a wizard if necesary and returns it.
	 * 
	 * @return The wizard, or <code>null</code> if it could not be created.
	 */
	public IWizard getWizard() {
		// Carries the exception out of the runnable, since the runnable cannot throw a checked
		// exception.
		final Pointer error = new Pointer();
		
		if (wizard == null) {
			// showWhile runs the runnable on the calling thread, so wizard is set before the next
			// line checks it.
			BusyIndicator.showWhile(parent.getControl().getDisplay(),
				new Runnable() {
					public void run() {
						try {
							wizard = WizardNode.this.createWizard();
						} catch (CoreException e) {
							error.bend(e);
						}
					}
				});
			
			final CoreException e = (CoreException)error.pointsTo();
			if (e != null) {
				ErrorDialog.openError(parent.getControl().getShell(),
					null,
					JCPlugin.getString("wizards.pages.templates.errors.opening"), //$NON-NLS-1$
					e.getStatus());
				
				// Creation is tried again on the next call because wizard stays null after a
				// failure.
				return null;
			}
		}
		
		return wizard;
	}

	/**
	 * Tests to see if the data needed for the wizard has been created.
	 */
	public boolean isContentCreated() {
		if (wizard != null) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Create a wizard.
	 * 
	 * @return A wizard that we want to choose.
	 * @throws CoreException If something goes wrong.
	 */
	protected abstract IWizard createWizard() throws CoreException;
	
}
