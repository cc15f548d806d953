package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObject;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.JavaCore;

/**
 * A CardAPI contains information about some smart card API, see
 * com.ibm.bluez.jcop.eclipse.cardapis extension point.
 */
public class CardAPI extends ExtensionObject {

	/**
	 * The id of the extension point from which CardAPIs are generated.
	 * 
	 */
	public static final String EXPOINT_CARDAPIS = "com.ibm.bluez.jcop.eclipse.cardapis"; //$NON-NLS-1$

	/**
	 * The type of extension that will be looked for when generating CardAPIs.
	 * 
	 */
	public static final String ELEMENT_CARDAPI = "cardapi"; //$NON-NLS-1$

	/**
	 * The attribute of CardAPI extensions containing the path of library to be
	 * included on the classpath. This path should be relative to the plugin
	 * containing the extension. This is an optional value.
	 */
	public static final String ATTR_LIBPATH = "libPath"; //$NON-NLS-1$

	/**
	 * The attribute of CardAPI extensions containing the path of the source of
	 * library to be included on the classpath. This path should be relative to
	 * the plugin containing the extension. This is an optional value.
	 */
	public static final String ATTR_SRCPATH = "srcPath"; //$NON-NLS-1$

	/**
	 * The attribute of CardAPI extensions containing the path with the source
	 * of library to be included on the classpath. This path can point to a
	 * folder inside a zip. This is an optional value.
	 */
	public static final String ATTR_SRCROOT = "srcRoot"; //$NON-NLS-1$

	/**
	 * The attribute of CardAPI extensions containing the path of the docs for
	 * library to be included on the classpath. This path should be relative to
	 * the plugin containing the extension. This is an optional value.
	 */
	public static final String ATTR_DOCPATH = "docPath"; //$NON-NLS-1$

	/**
	 * The attribute of CardAPI extensions containing the path with the docs of
	 * library to be included on the classpath. This path can point to a folder
	 * inside a zip. This is an optional value.
	 */
	public static final String ATTR_DOCROOT = "docRoot"; //$NON-NLS-1$
	/**
	 * IClasspathEntries from this CardAPI.
	 * 
	 * @return
	 */
	public IClasspathEntry[] getClasspathEntries() {
		// A javadoc_location attribute is added only when docPath was declared.
		IClasspathAttribute[] attrs;
		if (docUrl != null) {
			attrs = new IClasspathAttribute[] { JavaCore
					.newClasspathAttribute("javadoc_location", docUrl) }; //$NON-NLS-1$
		} else {
			attrs = null;
		}

		// One library entry, or none when no libPath attribute was given (libPath is
		// Path.EMPTY then). srcPath and srcRoot may be null.
		if (libPath.isEmpty()) {
			return new IClasspathEntry[0];
		}
		return new IClasspathEntry[] { JavaCore.newLibraryEntry(libPath,
				srcPath, srcRoot, null /*
										 * no restriction
										 */, attrs, false /*
															 * not exported
															 */) };
	}
	
	// attributes
	private IPath libPath = Path.EMPTY;
	private IPath srcPath = null;
	private IPath srcRoot = null;
	private String docUrl = null;
	
	/**
	 * Reads the paths of this CardAPI from the extension element.
	 * 
	 * @param el
	 */
	protected void init(IConfigurationElement el) throws CoreException {
		IPath basePath;
		try {
			// Relative attribute paths are resolved against the contributing plugin's location on
			// the local file system. An IOException here is logged and rethrown.
			basePath = Helpers.urlToPath(Platform.asLocalURL(getBaseURL()));
		} catch (IOException ex) {
			throw JCPlugin.logForRethrow(ex);
		}

		// libPath
		String libPathStr = el.getAttribute(ATTR_LIBPATH);
		if (libPathStr != null) {
			libPath = basePath.append(libPathStr);
		}

		// srcPath
		String srcPathStr = el.getAttribute(ATTR_SRCPATH);
		if (srcPathStr != null) {
			srcPath = basePath.append(srcPathStr);
		}

		// srcRoot
		String srcRootStr = el.getAttribute(ATTR_SRCROOT);
		if (srcRootStr != null) {
			// Taken as is, not relative to the plugin, since it names a folder inside the source
			// archive.
			srcRoot = new Path(srcRootStr);
		}

		// docPath
		String docPathStr = el.getAttribute(ATTR_DOCPATH);
		String myDocUrl = null;
		if (docPathStr != null) {
			// For example, basePath "C:/p" and docPath "doc/api.zip" give
			// "jar:file:/C:/p/doc/api.zip".
			String docFileStr = basePath.append(docPathStr).toString();
			myDocUrl = "jar:file:" + (docFileStr.startsWith("/") ? "" : "/") + docFileStr;
		}

		// docRoot
		String docRootStr = el.getAttribute(ATTR_DOCROOT);
		// docRoot is ignored without docPath. With docRoot "api" the URL becomes
		// "jar:file:/C:/p/doc/api.zip!/api".
		if (myDocUrl != null) {
			if (docRootStr != null) {
				myDocUrl += "!/" + docRootStr;
			}
			docUrl = myDocUrl;
		}

	}
}
