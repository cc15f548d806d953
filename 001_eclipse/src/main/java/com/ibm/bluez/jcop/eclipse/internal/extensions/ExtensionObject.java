/*
 * Base for objects built from extension declarations. A one-shot initialisation fills id, name,
 * configuration element, base URL and icon, either from an ExtensionClass through init or from
 * explicit values through internal_init. Every getter throws IllegalStateException until one of
 * these has run. init marks the object initialised before calling the subclass hook, so the hook
 * can already use getId and the other getters.
 */
package com.ibm.bluez.jcop.eclipse.internal.extensions;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageDescriptor;

public abstract class ExtensionObject {

/**
 * Message keys with the same text as those passed to UIUtil.msg in ExtensionClass and CardType.
 */
public static final String ERROR_CONFIG_NAME 	= "extensions.errors.configName"; 	//$NON-NLS-1$
public static final String ERROR_CONFIG_ID 		= "extensions.errors.configId"; 	//$NON-NLS-1$
public static final String ERROR_CONFIG_TYPE	= "extensions.errors.configType"; 	//$NON-NLS-1$
public static final String ERROR_CONFIG_CLASS 	= "extensions.errors.configClass"; 	//$NON-NLS-1$

public static final String ERROR_CONFIG_MISSING_ATTR = "extensions.errors.configMissingAttr"; 	//$NON-NLS-1$

/**
 * Set once by init or internal_init; a second call to either throws IllegalStateException.
 */
private boolean initialized;

public ExtensionObject () {
	initialized = false;
}

private String id;
private String name;
private IConfigurationElement configurationElement;
private URL baseURL;
private ImageDescriptor icon = null;

public final void init (ExtensionClass ec) throws CoreException {
	if (initialized)
		throw new IllegalStateException();

	id = ec.getId();
	name = ec.getName();
	configurationElement = ec.getElement();
	baseURL = ec.getBaseURL();
	icon = ec.getIcon();

	// Set before the hook runs so that getters work inside it; if the hook throws, the object
	// stays initialised with its metadata but with its subclass state only partly set.
	initialized = true;

	init(configurationElement);
}

protected abstract void init(IConfigurationElement element) throws CoreException;

/**
 * For objects with no declaration: getConfigurationElement then returns null, and the base URL is
 * this plugin's bundle root, against which icoPath is resolved.
 */
protected final void internal_init (String id, String name, String icoPath) {
	if (initialized)
		throw new IllegalStateException();

	this.id = id;
	this.name = name;
	configurationElement = null;
	baseURL = JCPlugin.getDefault().getBundle().getEntry("/");  //$NON-NLS-1$
	if (icoPath != null) {
		try {
			icon = ImageDescriptor.createFromURL(new URL(baseURL, icoPath));
		} catch (MalformedURLException e) {
			// A malformed icon path is logged, icon stays null, and the object is still marked
			// initialised.
			JCPlugin.log (e);
		}
	}

	initialized = true;
}

public final String getId () {
	if (!initialized) throw new IllegalStateException();

	return id;
}

public final String getName() {
	if (!initialized) throw new IllegalStateException();

	return name;
}

public IConfigurationElement getConfigurationElement() {
	if (!initialized) throw new IllegalStateException();

	return configurationElement;
}

public ImageDescriptor getIcon () {
	if (!initialized) throw new IllegalStateException();

	return icon;
}

public URL getBaseURL() {
	if (!initialized) throw new IllegalStateException();

	return baseURL;
}
}
