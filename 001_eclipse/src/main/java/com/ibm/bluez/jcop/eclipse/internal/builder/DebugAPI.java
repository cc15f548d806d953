package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObject;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.io.IOException;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

/**
 * A contribution of a debugging simulator: the attribute "objPath" names its executable,
 * relative to the contributing plug-in (see NJCOPSimulation).
 */
public class DebugAPI extends ExtensionObject {

	/**
	 * Required; init fails with a CoreException naming this attribute and the contribution id when
	 * it is missing.
	 */
	public static final String ATTR_OBJPATH = "objPath"; //$NON-NLS-1$

	private IPath objPath;

	public DebugAPI() {
	}

	protected void init(IConfigurationElement element) throws CoreException {
		String s = element.getAttribute(ATTR_OBJPATH);
		if (s == null)
			throw JCPlugin.newCoreException(UIUtil.msg(ERROR_CONFIG_MISSING_ATTR, ATTR_OBJPATH, getId()), null);
		try {
			// The base URL is made a local file URL first, so the plug-in location can be used as
			// a file system path; the attribute is appended relative to it.
			objPath = Helpers.urlToPath(Platform.asLocalURL(getBaseURL())).append(s);
		} catch (IOException e) {
			throw JCPlugin.logForRethrow(e);
		}
	}

	public IPath getObjPath() {
		return objPath;
	}
}
