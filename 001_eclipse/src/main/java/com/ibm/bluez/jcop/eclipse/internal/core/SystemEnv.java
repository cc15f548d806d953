package com.ibm.bluez.jcop.eclipse.internal.core;

/**
 * Access to the environment of the running IDE.
 */
public class SystemEnv {

	/**
	 * The value of the environment variable, or null when it is not set.
	 */
	public static String getEnvVar(String name) {
		// Nothing is cached: each call reads the process environment.
		return System.getenv(name);
	}
}
