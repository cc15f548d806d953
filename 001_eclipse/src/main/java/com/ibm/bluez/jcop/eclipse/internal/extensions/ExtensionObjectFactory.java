/*
 * Queries the Eclipse extension registry, captured once in the static initialiser, for the
 * configuration elements of an extension point, keeping those whose element name matches. Three
 * lookups build on ExtensionClass: wrappers only, fully created objects returned as an array of
 * the destination class, or the first created object with a given id. Elements that fail
 * validation or creation are logged and skipped, so results can be shorter than the declarations,
 * and the single lookup returns null when nothing matches.
 */
package com.ibm.bluez.jcop.eclipse.internal.extensions;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class ExtensionObjectFactory {

private static IExtensionRegistry registry;

static {
	registry = Platform.getExtensionRegistry();
}

public static ExtensionClass[] getExtensions (String pointName, String elementName) {
	IConfigurationElement []  els = registry.getConfigurationElementsFor(pointName);
	// Sized for every element of the point, although only those with a matching name are added.
	List exs = new ArrayList (els.length);
	for (int i = 0 ; i<els.length; i++)
	{
		if (elementName.equals(els[i].getName()))
		{
			try {
				exs.add (new ExtensionClass (els[i]));
			} catch (CoreException e) {
				// An invalid element is logged and the loop goes on with the rest.
				JCPlugin.log(e);
			}
		}
	}

	Class cls = extensionClassType;
	if (cls == null) {
		try {
			cls = Class.forName("com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionClass");
		}
		catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
		extensionClassType = cls;
	}
	return (ExtensionClass[]) Helpers.toArray (exs, cls);
}

public static Object [] getExtensions (String pointName, String elementName, Class destination, Class defaultClass) {
	IConfigurationElement []  els = registry.getConfigurationElementsFor(pointName);
	List exs = new ArrayList (els.length);
	for (int i = 0 ; i<els.length; i++)
	{
		if (elementName.equals(els[i].getName()))
		{
			try {
				// destination is used as the required type, so every kept object is a destination
				// instance.
				exs.add (new ExtensionClass (els[i]).create (destination,defaultClass));
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
		}
	}
	return Helpers.toArray (exs, destination);
}

public static ExtensionObject getExtension (String pointName, String elementName, String id, Class basedOn, Class defaultClass) {
	IConfigurationElement []  els = registry.getConfigurationElementsFor(pointName);
	for (int i = 0 ; i<els.length; i++)
	{
		if (elementName.equals(els[i].getName()))
		{
			try {
				ExtensionClass ec = new ExtensionClass (els[i]);
				// getId is non-null after construction, so this comparison is always possible; a
				// null id argument matches nothing.
				if (ec.getId().equals(id))
					return ec.create (basedOn,defaultClass);
			} catch (CoreException e) {
				// A failure for the matching element is logged too and the search goes on, so a
				// later element with the same id can still be returned.
				JCPlugin.log(e);
			}
		}
	}
	return null;

}
static Class extensionClassType;
}
