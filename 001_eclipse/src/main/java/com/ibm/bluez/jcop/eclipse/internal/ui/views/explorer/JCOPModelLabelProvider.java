/*
 * Supplies the explorer tree's text and icons. Elements show their name, and AID rows show the AID
 * string or a localized not-set text. Icons come from a descriptor chosen by element type and are
 * turned into images by an image manager. Only the widget and device constructors create that
 * manager; without one no images are shown. dispose releases the manager.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.ImageManager;

import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.PlatformUI;

public class JCOPModelLabelProvider extends LabelProvider {
	
	private ImageManager iman;
	
	public JCOPModelLabelProvider() {
		iman = null;
	}
	
	public JCOPModelLabelProvider(Widget widget) {
		iman = new ImageManager(widget); 
	}
	
	public JCOPModelLabelProvider(Device device) {
		iman = new ImageManager(device); 
	}
	
	protected Image getImage(ImageDescriptor desc) {
		// With no manager, as after the no-argument constructor, every element gets a null image.
		if (iman == null) return null;
		return iman.getImage(desc);
	}

	public String getText(Object element) {
		if (element instanceof IJCOPElement) {
			return ((IJCOPElement)element).getElementName();
		}
		else if (element instanceof AIDSetting) {
			IAID aid = ((AIDSetting)element).aid;
			if (aid == null) {
				// A null AID is shown as the localized "common.NotSet" text instead of an AID
				// string.
				return JCPlugin.getString("common.NotSet");
			}
			else {
				return aid.getString();
			}
		}
		else {
			return super.getText(element);
		}
	}

	public Image getImage(Object element) {
		return getImage(getImageDescriptor(element));
	}
	
	/**
	 * Needs no instance. Anything other than an element or an AID row gets a null descriptor and
	 * so no icon.
	 */
	public static ImageDescriptor getImageDescriptor(Object element) {
		if (element instanceof IJCOPElement) {
			return getImageDescriptor(((IJCOPElement)element).getType());
		}
		else if (element instanceof AIDSetting) {
			return JCPlugin.getImage("icons/obj16/aid.gif");
		}
		else {
			return null;
		}
	}
		
	/**
	 * Project, package and compilation-unit icons come from the workbench and JDT shared image
	 * registries, and applet icons from the plugin's own icon set. Any other type code gives null.
	 */
	public static ImageDescriptor getImageDescriptor(int type) {
		switch (type) {
			case IJCOPElement.TYPE_PROJECT:
				return PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJ_PROJECT");
			case IJCOPElement.TYPE_PACKAGE:
				return JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.package_obj.gif");
			case IJCOPElement.TYPE_CUNIT:
				return JavaUI.getSharedImages().getImageDescriptor("org.eclipse.jdt.ui.jcu_obj.gif");
			case IJCOPElement.TYPE_APPLET:
				return JCPlugin.getImage("icons/obj16/applet.gif");
			default:
				return null;
		}
	}

	public void dispose() {
		// The no-argument constructor leaves iman null, hence the check before disposing.
		if (iman != null) {
			iman.dispose();
		}
	}
}
