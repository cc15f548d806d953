/*
 * Builds the source lookup path for a launch from the upload entries stored in its launch
 * configuration. computeSourceContainers asks findJavaProjects for the Java projects behind the
 * upload packages that are source packages. It then wraps each project in a
 * JavaProjectSourceContainer, so sources are looked up only in those projects.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.IUploadPackage;
import com.ibm.bluez.jcop.eclipse.internal.ui.launcher.UploadTab;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputerDelegate;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.launching.sourcelookup.containers.JavaProjectSourceContainer;

public class JavaCardSourcePathComputer implements ISourcePathComputerDelegate {

	public String getId() {
		return "com.ibm.bluez.jcop.eclipse.sourcepathcomputers.javacard";
	}

	public ISourceContainer[] computeSourceContainers(ILaunchConfiguration config, IProgressMonitor monitor) {
         IJavaProject[] projects = findJavaProjects(config);
         int n = projects.length;
         // One container per project; an empty project array gives an empty container array.
         ISourceContainer[] containers= new ISourceContainer[n];
         for (int i= 0; i < n; i++) {
             containers[i]= new JavaProjectSourceContainer(projects[i]);
         }
         return containers;
     }
	
    private IJavaProject[] findJavaProjects(ILaunchConfiguration configuration) {
    	ConfigurationNode root = ConfigurationNode.create(configuration, LCC.ROOT_UPLOAD);
    	// A set, so several upload packages from the same project add that project only once; as a
    	// HashSet it also means the container order does not follow the configuration order.
    	Set projects = new HashSet();
    	
        // A configuration without an upload root node yields no projects rather than an error.
        if (root != null) {
    		for (Iterator it = root.getChildren().iterator(); it.hasNext();) {
    			ConfigurationNode pn = (ConfigurationNode) it.next();
    			String spec = pn.getValue(LCC.KEY_PKG_SPEC);
    			// Child nodes without a package spec are skipped.
    			if (spec != null) {
    				IUploadPackage pkg = UploadTab.getUploadPackage(spec);
    				// Relies on getUploadPackage returning a package for every stored spec; only
    				// source packages contribute a project.
    				if (pkg.isSourcePackage()) {
    					// source package
    					projects.add(pkg.getJCOPPackage().getJCOPProject().getJavaElement());
    				}
    			}
    		}
        }
         
        return (IJavaProject[])Helpers.toArray(projects, IJavaProject.class);
    }    
}
