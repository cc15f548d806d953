/*
 * Preference node backed by one JCOP element, which JavaCardPreferenceManager uses to build the
 * dialog tree. Its id is the element's id, which the dialog's initial selection and the subnode
 * lookups match against. Label text and image come from the label provider shared by all nodes.
 * The property page exists only between createPage and disposeResources.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.properties;

import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.dialogs.PropertyPage;

public class JavaCardPreferenceNode implements IPreferenceNode {
	private List subnodes;
	private IJCOPElement element;
	private PropertyPage page;

	private LabelProvider provider;

	public JavaCardPreferenceNode(IJCOPElement element, LabelProvider provider) {
		super();
		this.element = element;
		this.provider = provider;
		subnodes = new ArrayList();
	}
	
	public void add(IPreferenceNode node) {
		subnodes.add(node);
	}
	
	/**
	 * Project, package and applet elements each get their own page, and any other type falls back
	 * to the package page. Setting the element here lets the page's createContents find it later.
	 */
	public void createPage() {
		// element types: 1 project, 2 package, 4 applet
		switch (element.getType()) {
		case IJCOPElement.TYPE_PROJECT: 
			page = new ProjectPropertyPage(); 
			break;
		case IJCOPElement.TYPE_PACKAGE: 
			page = new PackagePropertyPage(); 
			break;
		case IJCOPElement.TYPE_APPLET:
			page = new AppletPropertyPage(); 
			break;
		default:
			page = new PackagePropertyPage();
		}
		
		page.setElement(element);
		page.setTitle(element.getElementName());
	}
	
	public void disposeResources() {
		if (page != null) {
			page.dispose();
			page = null;
		}
	}
	
	/**
	 * Searches direct children only and returns the first with an equal id, or null. A null id
	 * throws NullPointerException.
	 */
	public IPreferenceNode findSubNode(String id) {
		Iterator it = subnodes.iterator();
		while (it.hasNext()) {
			IPreferenceNode node = (IPreferenceNode) it.next();
			if (id.equals(node.getId()))
				return node;
		}
		return null;
	}
	
	public String getId() {
		return element.getId();
	}
	
	public Image getLabelImage() {
		return provider.getImage(element);
	}
	
	public String getLabelText() {
		return provider.getText(element);
	}
	
	public IPreferencePage getPage() {
		return page;
	}
	
	public IPreferenceNode[] getSubNodes() {
		return (IPreferenceNode[]) Helpers.toArray(subnodes, IPreferenceNode.class);
	}
	
	public IPreferenceNode remove(String id) {
		Iterator it = subnodes.iterator();
		while (it.hasNext()) {
			IPreferenceNode node = (IPreferenceNode) it.next();
			if (id.equals(node.getId())) {
				// Removing through the iterator avoids a ConcurrentModificationException during
				// the scan.
				it.remove();
				return node;
			}
		}
		return null;
	}
	
	public boolean remove(IPreferenceNode node) {
		return subnodes.remove(node);
	}
}
