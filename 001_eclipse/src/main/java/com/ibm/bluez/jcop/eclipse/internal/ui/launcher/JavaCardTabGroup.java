package com.ibm.bluez.jcop.eclipse.internal.ui.launcher;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.ui.AbstractLaunchConfigurationTabGroup;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * The tabs of a Java Card launch configuration: target, upload, shell init and shell settings.
 */
public class JavaCardTabGroup extends AbstractLaunchConfigurationTabGroup {

	public void createTabs(ILaunchConfigurationDialog dialog, String mode) {
		// The tabs appear in the dialog in this order.
		setTabs(new ILaunchConfigurationTab[] {
			new TargetTab(),
			new UploadTab(),
			new ShellInitTab(),
			new ShellSettingsTab()
		});
	}

	/**
	 * The Java element selected in the active workbench page, or else the input of its active
	 * editor; null when there is none. New configurations are set up for its project.
	 */
	public static IJavaElement getContext() {
		// The active window is null when there is none, e.g. when called off the UI thread.
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = (window == null) ? null : window.getActivePage();
		if (page == null)
			return null;
		ISelection sel = page.getSelection();
		// Only the first element of a multiple selection is used.
		if (sel instanceof IStructuredSelection && !sel.isEmpty()) {
			IJavaElement jel = toJavaElement(((IStructuredSelection) sel).getFirstElement());
			if (jel != null)
				return jel;
		}
		// Falls back to the editor when the selection gives no Java element.
		IEditorPart editor = page.getActiveEditor();
		return (editor == null) ? null : toJavaElement(editor.getEditorInput());
	}

	private static IJavaElement toJavaElement(Object o) {
		if (o instanceof IJavaElement)
			return (IJavaElement) o;
		if (o instanceof IResource)
			return JavaCore.create(((IResource) o).getProject());
		if (o instanceof IAdaptable) {
			// The Java adapter is tried before the resource one, so an element finer than its
			// project wins.
			IJavaElement jel = (IJavaElement) ((IAdaptable) o).getAdapter(IJavaElement.class);
			if (jel != null)
				return jel;
			IResource res = (IResource) ((IAdaptable) o).getAdapter(IResource.class);
			if (res != null)
				return JavaCore.create(res.getProject());
		}
		return null;
	}
}
