/*
 * Mirrors the JCOP model as a tree of preference nodes for JavacardPropertyDialog. The labels
 * constructor walks the model with JCOPModelContentProvider and hangs one JavaCardPreferenceNode
 * per element beneath the manager's root.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.properties;

import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPModel;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer.JCOPModelContentProvider;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;

public class JavaCardPreferenceManager extends PreferenceManager {
	private LabelProvider labels;
	protected IJCOPModel model;
	private static final char sep = '.';

	public JavaCardPreferenceManager() {
		super(sep);
	}

	public JavaCardPreferenceManager(LabelProvider labels) {
		this.labels = labels;
		
		model = JCOPModelManager.getModel();
		add(new JCOPModelContentProvider(), model, null);
	}
	
	/**
	 * The model itself, passed with a null prefNode, maps to the root and gets no page. Each
	 * deeper element gets a node, and only children that are IJCOPElement are followed.
	 */
	private void add(ITreeContentProvider prov, IJCOPElement treeNode, IPreferenceNode prefNode) {
		if (prefNode != null) {
			IPreferenceNode n = new JavaCardPreferenceNode(treeNode, labels);
			prefNode.add(n);
			prefNode = n;
		}
		else {
			prefNode = getRoot();
		}
		
		Object[] kids = prov.getChildren(treeNode);
		for (int i = 0; i < kids.length; i++)
			if (kids[i] instanceof IJCOPElement)
				add(prov, (IJCOPElement) kids[i], prefNode);
	}
}
