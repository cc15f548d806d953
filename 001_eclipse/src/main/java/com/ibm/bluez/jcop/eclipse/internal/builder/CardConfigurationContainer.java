/*
 * Wraps one CardConfiguration as a JDT classpath container. Its entries come from the
 * configuration's getClassPath and its description from a localized message naming the
 * configuration.
 */
package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathContainer;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * A CardConfigurationContainer handles a list of card APIs.
 * 
 */
public class CardConfigurationContainer implements IClasspathContainer {

	private final CardConfiguration configuration;

	public CardConfigurationContainer(CardConfiguration configuration) {
		this.configuration= configuration;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.IClasspathContainer#getClasspathEntries()
	 */
	public IClasspathEntry[] getClasspathEntries() {
		// The entries are rebuilt on each call by looking up every API id of the configuration.
		return configuration.getClassPath();
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.IClasspathContainer#getDescription()
	 */
	public String getDescription() {
		return UIUtil.msg(
		    "cardconfig.desc", //$NON-NLS-1$
			configuration.getName());
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.IClasspathContainer#getKind()
	 */
	public int getKind() {
		// K_SYSTEM marks the container as a system library.
		return IClasspathContainer.K_SYSTEM;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jdt.core.IClasspathContainer#getPath()
	 */
	public IPath getPath() {
		// Returns only the fixed root segment, the same value as
		// CardConfigurationContainerInitializer.getDefaultPath, without the configuration hint.
		return new Path("com.ibm.bluez.jcop.eclipse.containers.cardconfig"); //$NON-NLS-1$
	}

}
