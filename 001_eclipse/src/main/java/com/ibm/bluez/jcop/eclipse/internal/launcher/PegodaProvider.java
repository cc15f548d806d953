/*
 * Offers one fixed reader on Windows and none elsewhere; its id is the provider id given to init
 * followed by ".1", so init must run before getAvailableReaders.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;
import com.ibm.bluez.jcop.eclipse.launcher.IReaderProvider;

import org.eclipse.core.runtime.Platform;

public class PegodaProvider implements IReaderProvider {
	private String id;
	
	public IReader[] getAvailableReaders() {
		if (Platform.OS_WIN32.equals(Platform.getOS()))
			return new IReader[] {
				new Reader(id + '.' + "1", JCPlugin.getString("readers.pegoda.name"), "tcl:10", null)
			};
		else
			return new IReader[0];
	}

	public void init(String id) {
		this.id = id;
	}
	
	public void dispose() {}
}
