/*
 * Callback interface for trace messages tagged with an integer level.
 */
package com.ibm.bluez.jcop.eclipse.internal.perftest;

public interface PerfTestServer {
	
	public abstract void TRACE(int level, String message);

}
