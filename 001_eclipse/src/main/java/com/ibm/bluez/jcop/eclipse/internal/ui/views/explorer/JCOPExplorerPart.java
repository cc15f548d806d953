/*
 * Builds a view that holds one tree showing the JCOP model through the explorer's content and
 * label providers, filling the parent with no margins. Double-clicking a row opens the Javacard
 * property dialog for the element behind it: the element itself, or, for an AID row, the element
 * that owns the AID.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer;

import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.LicensedViewPart;
import com.ibm.bluez.jcop.eclipse.internal.ui.properties.JavacardPropertyDialog;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

public class JCOPExplorerPart extends LicensedViewPart {
	
	private TreeViewer treeViewer;
	
	/**
	 * treeViewer is assigned only here, so setFocus relies on this method having run first.
	 */
	protected void __createPartControl(Composite parent) {
		
		GridLayout gl = new GridLayout(1,false);
		gl.marginWidth = 0;
		gl.marginHeight = 0;
		parent.setLayout(gl);
		
		Tree tree = new Tree(parent,SWT.NONE);
		tree.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		treeViewer = new TreeViewer(tree);
		treeViewer.setContentProvider(new JCOPModelContentProvider());
		// Passing the control gives the label provider a widget for its image manager; with its
		// no-argument constructor it would show no icons.
		treeViewer.setLabelProvider(new JCOPModelLabelProvider(treeViewer.getControl()));
		// Setting the input makes JFace call the content provider's inputChanged, which registers
		// the provider as a listener on the model.
		treeViewer.setInput(JCOPModelManager.getModel());
		treeViewer.refresh();
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				IJCOPElement el = null;
				ISelection sel = event.getSelection();
				if (sel instanceof IStructuredSelection) {
					Object o = ((IStructuredSelection)sel).getFirstElement();
					if (o instanceof IJCOPElement) {
						el = (IJCOPElement)o;
					}
					else if (o instanceof AIDSetting) {
						el = ((AIDSetting)o).jel;
					}
				}
				// el stays null when the selection is empty or holds some other kind of object,
				// and the dialog is still opened with that null.
				JavacardPropertyDialog.open(treeViewer.getControl().getShell(),el);
			}
		});
	}

	public void dispose() {
		super.dispose();
	}

	public void setFocus() {
		treeViewer.getControl().setFocus();
	}
}
