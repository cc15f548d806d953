/*
 * Gathers the readers of every provider registered at the reader provider extension point. A
 * lazily created singleton keeps the providers keyed by extension id. Each getReaders call first
 * brings that map in line with the current extensions: providers whose id is still present are
 * kept, new ones are created and dropped ones are disposed. It then joins the readers of all
 * providers. dispose releases every provider and drops the singleton, so the next call starts
 * afresh.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObject;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObjectFactory;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;
import com.ibm.bluez.jcop.eclipse.launcher.IReaderProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class ReaderManager {
	/**
	 * Created lazily by getReaders and reset to null by dispose.
	 */
	private static ReaderManager manager = null;
	
	private Map providers = new HashMap();
	
	private ReaderManager() {
	}
	
	public static IReader[] getReaders() {
		if (manager == null)
			manager = new ReaderManager();
		return manager.__getReaders();
	}

	/**
	 * Searches a freshly rebuilt list, so each lookup re-scans the extensions and queries every
	 * provider; returns null when no reader has the id, and id must not be null since equals is
	 * called on it.
	 */
	public static IReader getReader(String id) {
		IReader[] rdrs = getReaders();
		for (int i = 0; i < rdrs.length; ++i) {
			if (id.equals(rdrs[i].getId()))
				return rdrs[i];
		}
		return null;
	}
	
	private IReader[] __getReaders() {
		update();
		
		List list = new ArrayList();
		// Order follows HashMap iteration, so the order of readers across providers is not fixed.
		for (Iterator it = providers.values().iterator(); it.hasNext();)
			Helpers.addAll(list, ((IReaderProvider)it.next()).getAvailableReaders());
		
		return (IReader[])Helpers.toArray(list, IReader.class);
	}
	
	public static void dispose() {
		if (manager != null) {
			manager.__dispose();
			manager = null;
		}
	}
	
	private void __dispose() {
		for (Iterator it = providers.values().iterator(); it.hasNext();)
			((IReaderProvider)it.next()).dispose();
		providers.clear();
	}
	
	private void update() {
		Map nlist = new HashMap();
		ReaderProviderExt[] exts = (ReaderProviderExt[])ExtensionObjectFactory.getExtensions(ReaderProviderExt.EXPOINT_READERPROVIDERS, ReaderProviderExt.ELEMENT_READERPROVIDER, ReaderProviderExt.class, ReaderProviderExt.class);
		for (int i = 0; i < exts.length; ++i) {
			String id = exts[i].getId();
			// Removing from the old map marks each surviving id; whatever is left in providers
			// after the loop belongs to extensions that are gone and is disposed below.
			Object p = providers.remove(id);
			if (p != null)
				// previously loaded, put it to new list
				nlist.put(id, p);
			else
				// newly loaded
				try {
					nlist.put(id, exts[i].getProvider());
				} catch (CoreException e) {
					// A provider that fails to load is logged and left out of nlist, so it is
					// tried again on the next update.
					JCPlugin.log(e);
				}
		}
		
		// dispose old providers
		for (Iterator it = providers.values().iterator(); it.hasNext();)
			((IReaderProvider)it.next()).dispose();
		
		// update list
		providers = nlist;
	}
	
	public static class ReaderProviderExt extends ExtensionObject {
		public static final String EXPOINT_READERPROVIDERS = "com.ibm.bluez.jcop.eclipse.readerproviders";
		public static final String ELEMENT_READERPROVIDER = "readerprovider";
		public static final String ATTR_PROVIDERCLASS = "providerClass";
		
		public ReaderProviderExt() {
		}

		protected void init(IConfigurationElement element) {
		}
		
		public IReaderProvider getProvider() throws CoreException {
			try {
				// Creates the class named by the providerClass attribute and calls init with the
				// extension id before returning it; any failure, including a wrong class type,
				// becomes a CoreException.
				IReaderProvider p = (IReaderProvider)getConfigurationElement().createExecutableExtension(ATTR_PROVIDERCLASS);
				p.init(getId());
				return p;
			}
			catch (Exception e) {
				throw JCPlugin.newCoreException(null, e);
			}
		}
	}
}
