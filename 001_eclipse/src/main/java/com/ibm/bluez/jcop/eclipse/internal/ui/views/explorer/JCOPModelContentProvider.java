/*
 * Feeds the explorer tree from the JCOP model and keeps the tree current by listening for model
 * changes. inputChanged has to run first: it records the viewer and moves the model listener from
 * the old model to the new one, and until then getElements returns nothing. Package and applet
 * nodes get an extra AID leaf as their first child. Project nodes list only non-default packages
 * that hold Java resources.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer;

import com.ibm.bluez.jcop.eclipse.core.IIdentifiable;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPModel;
import com.ibm.bluez.jcop.eclipse.core.IJCOPModelListener;
import com.ibm.bluez.jcop.eclipse.core.JCOPElementChangedEvent;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.viewers.Viewer;

// Acts both as the content provider and a listener for model changes

public class JCOPModelContentProvider implements ITreeContentProvider,
												 IJCOPModelListener {

	private Viewer viewer = null; // if/when changing the viewer, make sure this gets
								// updated (by calling inputChanged)						
	private IJCOPModel model = null;
	
	/**
	 * Children are built fresh on each call, so AIDSetting rows are new objects every time. A
	 * parent that is not an element, such as an AIDSetting, yields an empty array.
	 */
	public Object[] getChildren(Object parentElement) {
		List l = new ArrayList();
		if (parentElement instanceof IJCOPElement) {
			IJCOPElement jel = (IJCOPElement)parentElement;
			IJCOPElement[] kids = jel.getChildren();
			
			int type = jel.getType();
			// element types 2 and 4 carry an AID
			if (type == IJCOPElement.TYPE_PACKAGE || type == IJCOPElement.TYPE_APPLET) {
				// The AID row is added before the real children so it sits above them. The cast
				// requires every package and applet element to also implement IIdentifiable.
				l.add(new AIDSetting(((IIdentifiable)parentElement).getAID(),jel));
			}
			
			
			if (type == IJCOPElement.TYPE_PROJECT) {
				// only show non-default packages that contain java resources
				for (int i = 0; i < kids.length; i++) {
					// Project children are cast to package fragments. A JavaModelException drops
					// only that child after logging it, and the loop goes on.
					IPackageFragment pf = (IPackageFragment)kids[i].getJavaElement();
					try {
						if (pf.isDefaultPackage()) continue;
						if (!pf.containsJavaResources()) continue;
						l.add(kids[i]);						
					} catch (JavaModelException e) {
						JCPlugin.log(e);
					}
				}				
			}
			else {
				Helpers.addAll(l,kids);
			}
		}
		return Helpers.toArray(l,Object.class);
	}

	public Object getParent(Object element) {
		if (element instanceof IJCOPElement) {
			return ((IJCOPElement)element).getParent();
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		
		if (element instanceof IJCOPElement) {
			int type = ((IJCOPElement)element).getType();
			// Packages and applets always report children because getChildren adds their AID row
			// even when the element itself has none.
			if (type == IJCOPElement.TYPE_APPLET || type == IJCOPElement.TYPE_PACKAGE) {
				return true;
			}
			return ((IJCOPElement)element).hasChildren();
		}
		else if (element instanceof AIDSetting) {
			return false;
		}
		
		// shouldn't happen
		return true;
	}

	/**
	 * The refresh is posted with asyncExec so it runs on the display thread. viewer is checked
	 * again inside the runnable because dispose may clear it before the runnable runs.
	 */
	public void modelChanged(final JCOPElementChangedEvent event) {
		if (viewer != null) {
			viewer.getControl().getDisplay().asyncExec(new Runnable() {
				public void run() {
					if (viewer instanceof StructuredViewer && !viewer.getControl().isDisposed()) {
						Object el = event.getElement();
						// An event whose element is the model itself means a full reset, so the
						// whole tree is refreshed; otherwise only that element's subtree is
						// refreshed.
						if (el == model) {
							// The model was reset
							viewer.refresh();
						}
						else {
							((StructuredViewer)viewer).refresh(el);
						}
					}
					else if (viewer != null) {
						viewer.refresh();
					}
				}
			});
		}
	}

	public Object[] getElements(Object inputElement) {
		// Only the model registered through inputChanged yields top-level rows; any other input
		// gives an empty tree.
		if (model != null && inputElement == model) {
			return model.getChildren();
		}
		else {
			return new Object[0];
		}
	}
	
	public IJCOPModel getModel() {
		return model;
	}

	public void dispose() {
		// Once viewer is null, modelChanged ignores events. The model listener itself is removed
		// only by a later inputChanged.
		viewer = null;
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
		
		// The old model's listener is removed before the new one is added, so the provider listens
		// to at most the current model. An input that is not a model leaves it listening to none.
		if (model != null) {
			model.removeModelListener(this);
		}
		if (newInput instanceof IJCOPModel) {
			model = (IJCOPModel)newInput;
			model.addModelListener(this);
		}
		else {
			model = null;
		}
	}
}
