/*
 * Sets the JCOP_OFFCARD and JCOP_OFFCARD_RMI classpath variables to jars under the lib folder of
 * the plugin's base path when JDT asks for them. Any other variable name is ignored, and a
 * JavaModelException from setting a variable is logged rather than thrown.
 */
package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ClasspathVariableInitializer;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

public class OffcardCPVInitializer extends ClasspathVariableInitializer {
    public static final String OFFCARD_JAR = "JCOP_OFFCARD";
    public static final String OFFCARD_RMI_JAR = "JCOP_OFFCARD_RMI";

    public OffcardCPVInitializer() {
	super();
    }

    public void initialize(String variable) {
	if (OFFCARD_JAR.equals(variable)) {
	    // The path is resolved on every request, from the plugin's base path at that moment.
	    IPath path = JCPlugin.getBasePath().append("lib/offcard.jar");
	    try {
		// A null progress monitor is passed. A failure here is logged, and the variable stays
		// unset.
		JavaCore.setClasspathVariable(variable, path, null);
	    } catch (JavaModelException e) {
		JCPlugin.log(e);
	    }
	}
	else if (OFFCARD_RMI_JAR.equals(variable)) {
	    IPath path = JCPlugin.getBasePath().append("lib/rmioffcard.jar");
	    try {
		JavaCore.setClasspathVariable(variable, path, null);
	    } catch (JavaModelException e) {
		JCPlugin.log(e);
	    }
	}
    }
}
