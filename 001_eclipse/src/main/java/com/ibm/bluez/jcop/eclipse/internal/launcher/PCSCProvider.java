/*
 * Exposes the readers seen through a PC/SC context as IReader objects. init must run first: it
 * stores the provider id, opens a system-scope context and picks a terminal spec by operating
 * system. getAvailableReaders then lists reader names through that context, and dispose releases
 * it.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.launcher.IReader;
import com.ibm.bluez.jcop.eclipse.launcher.IReaderProvider;
import com.linuxnet.jpcsc.Context;
import com.linuxnet.jpcsc.PCSC;

import org.eclipse.core.runtime.Platform;

public class PCSCProvider implements IReaderProvider {
	private Context context;
	private String terminal;
	private String id;
	
	/**
	 * Without a context, or when listing fails, an empty array is returned instead of an error.
	 */
	public IReader[] getAvailableReaders() {
		if (context != null) {
			String rdrs[];
			try {
				rdrs = context.ListReaders();
			} catch (Exception e) {
				return new IReader[0];
			}
			IReader[] ans = new IReader[rdrs.length];
			for (int i = 0; i < rdrs.length; ++i)
				ans[i] = new Reader(id + '.' + rdrs[i], rdrs[i], terminal, rdrs[i]);
			return ans;
		}
		else {
			return new IReader[0];
		}
	}

	public void init(String id) {
		this.id = id;
		try {
			context = new Context();
			context.EstablishContext(PCSC.SCOPE_SYSTEM, null, null);
		} catch (Throwable e) {
			context = null;
		}
		if (Platform.OS_WIN32.equals(Platform.getOS()))
			terminal = "winscard:4";
		else
			terminal = "PCSC";
	}
	
	public void dispose() {
		if (context != null) {
			try {
				context.ReleaseContext();
			} catch (Exception e) {
				JCPlugin.log(e);
			}
		}
	}
}
