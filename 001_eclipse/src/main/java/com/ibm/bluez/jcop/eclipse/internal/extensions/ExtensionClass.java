/*
 * Wraps one Eclipse extension configuration element, reading its id and name at construction and
 * resolving an optional icon path against the root entry of the declaring bundle. Construction
 * fails with a CoreException when id or name is absent, so every instance holds both. create
 * builds the element's class attribute, or a supplied default class when that attribute is
 * missing. It checks the object against the requested type and ExtensionObject, then passes this
 * wrapper to ExtensionObject.init so the new object takes over id, name, icon and base URL.
 */
package com.ibm.bluez.jcop.eclipse.internal.extensions;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;

public final class ExtensionClass {


public static final String ATTR_ID	 				= "id";				//$NON-NLS-1$
public static final String ATTR_NAME				= "name";			//$NON-NLS-1$
public static final String ATTR_CLASS				= "class";			//$NON-NLS-1$
private static final String ATTR_ICON				= "icon";			//$NON-NLS-1$

private final IConfigurationElement element;

private final String id;
private final String name;

private final URL baseURL;
private ImageDescriptor icon;

protected ExtensionClass (IConfigurationElement element) throws CoreException {
	this.element = element;

	this.id 	= element.getAttribute(ATTR_ID);
	this.name 	= element.getAttribute(ATTR_NAME);
	// The base URL is the declaring bundle's root entry "/", so a relative icon path such as
	// icons/card.gif resolves to that file inside the same bundle.
	baseURL 	= Platform.getBundle(element.getDeclaringExtension().getNamespace()).getEntry("/");  //$NON-NLS-1$
	icon 		= null;

	String icoPath = element.getAttribute(ATTR_ICON);
	if (icoPath != null)
		try {
			icon = 	ImageDescriptor.createFromURL (new URL(baseURL, icoPath));
		} catch (MalformedURLException e) {
			JCPlugin.log (e);
		}

	// These checks run after the icon is resolved, so a bad icon path is logged even for an
	// element that is then rejected here.
	if (id == null)
		throw JCPlugin.newCoreException (UIUtil.msg("extensions.errors.configId", element.getValueAsIs()), //$NON-NLS-1$
												null);

	if (name == null)
		throw JCPlugin.newCoreException (UIUtil.msg("extensions.errors.configName", element.getValueAsIs()), //$NON-NLS-1$
												null);

}

public String getId () {	return id;	}
public String getName() {	return name;	}
/**
 * Reads straight from the element, so subclasses can reach attributes that are not cached in this
 * wrapper.
 */
public String getAttribute (String name) {	return element.getAttribute(name); }
public IConfigurationElement getElement() { return element; }
public ImageDescriptor getIcon() { return icon;	}
public URL getBaseURL() {	return baseURL;	}

/**
 * basedOn must not be null, since isInstance is called on it. defaultClass is used only when the
 * element has no class attribute, and newInstance needs an accessible no-argument constructor.
 */
public ExtensionObject create (Class basedOn, Class defaultClass) throws CoreException {

	Object obj;

	if (element.getAttribute(ATTR_CLASS) == null) {
		if (defaultClass == null)
			throw JCPlugin.newCoreException(UIUtil.msg("extensions.errors.configClass",id),null); //$NON-NLS-1$

		try {
			obj = defaultClass.newInstance();
		} catch (Exception e) {
			throw JCPlugin.newCoreException(UIUtil.msg("extensions.errors.configClass",id),e); //$NON-NLS-1$
		}
	} else


		obj = element.createExecutableExtension(ATTR_CLASS);


	// The object must be both a basedOn instance and an ExtensionObject; failing either gives the
	// configType error below.
	if (basedOn.isInstance(obj)) {
		ExtensionObject eo;
		// The ExtensionObject Class is looked up once and cached in the static field; concurrent
		// first calls only repeat the lookup.
		Class extensionObjectClass = extensionObjectType;
		if (extensionObjectClass == null) {
			try {
				extensionObjectClass = Class.forName("com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObject");
			}
			catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
			extensionObjectType = extensionObjectClass;
		}
		if (extensionObjectClass.isInstance(obj))
		{


			eo = (ExtensionObject) obj;
			// init copies this wrapper's metadata and then runs the subclass hook, whose
			// CoreException propagates out of create.
			eo.init(this);

			return eo;

		}
	}
	throw JCPlugin.newCoreException(UIUtil.msg("extensions.errors.configType",id),null); //$NON-NLS-1$
}

static Class extensionObjectType;
}
