/*
 * Runs the Java Card converter over the source packages of a project with the JCOP nature, as an
 * Eclipse incremental builder. A build first gathers the changed package folders from the resource
 * delta, then hands the source packages, their dependencies and the dirty set to BuilderUtil to
 * pick and order the packages to convert. For each package in that order it clears old markers,
 * empties the output directory, builds a TRIC argument list from package and project options, runs
 * CapConverter, and turns any failure into markers. The converter output folder is then refreshed
 * in the workspace.
 */
package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPApplet;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.core.IVersion;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCOPNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.internal.util.Hex;
import com.ibm.jc.apps.tric.TricException;
import com.ibm.jc.apps.tric.jc.CapConverter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;

public class ConverterBuilder extends IncrementalProjectBuilder {
    /**
     * Of the 7 work units begun on the main monitor, this many go to the per-package conversion
     * loop.
     */
    private static final int CONVERTER_TICKS = 3;

    /**
     * Always returns null, because no other project's deltas are needed. A non-JCOP project ends
     * the build at once. Any other CoreException ends the whole build.
     */
    protected IProject[] build(int kind, Map args, IProgressMonitor monitor)
	throws CoreException
    {
	// Lets every later monitor call run without a null check.
	if (monitor == null)
	    monitor = new NullProgressMonitor();

	IProject project = getProject();
	monitor.beginTask(UIUtil.msg("builder.status.building", project.getName()), 7);
	monitor.setTaskName(UIUtil.msg("builder.status.building", project.getName()));
	// The finally blocks call done on both monitors, even on the early return for non-JCOP
	// projects or on cancellation.
	try {
	    // if not a JCOP project, there is nothing to build
	    if (!JCOPNature.isJCOPProject(project))
		return null;

	    IJavaProject jp = JavaCore.create(project);
	    IJCOPProject jcp = JCOPModelManager.getProject(jp);

	    // find modified packages
	    Set modified = null;
	    // Only incremental and auto builds read the delta. A full build, or a missing delta,
	    // leaves modified as null, and determineDirty receives that null.
	    if (kind == IncrementalProjectBuilder.INCREMENTAL_BUILD ||
		kind == IncrementalProjectBuilder.AUTO_BUILD) {
		IResourceDelta delta = getDelta(project);
		if (delta != null) {
		    modified = new HashSet();
		    // The visitor adds every package fragment that the delta passes through, and this
		    // fills the modified set.
		    delta.accept(new ModifiedPackageFindingVisitor(modified));
		}
	    }

	    // collect the source packages
	    Map packages = new HashMap();
	    BuilderUtil.getSourcePackages(jp, packages, false, false, UIUtil.sub(monitor));

	    // compute dependencies between packages in the project
	    Map dependencies = new HashMap(); // package -> Set of dependencies
	    BuilderUtil.computeDependencies(packages, dependencies, jp, UIUtil.sub(monitor));

	    // determine which ones need to be built and which are dirty
	    Map tobuild = new HashMap();
	    BuilderUtil.determineDirty(modified, tobuild, packages, dependencies, UIUtil.sub(monitor));

	    List order = new ArrayList(tobuild.size());
	    // Conversion follows this list order, which sortPackages derives from the dependency map.
	    BuilderUtil.sortPackages(tobuild, order, dependencies, UIUtil.sub(monitor));

	    // get the export path
	    String[] eps;
	    // Unlike the per-package failures below, a bad export path stops the whole build before
	    // any package is converted.
	    try {
		eps = BuilderUtil.getExportPaths(project);
	    } catch (BuilderException e) {
		throw JCPlugin.newCoreException(null, e);
	    }
	    
	    // convert in order
	    IProgressMonitor submon = UIUtil.sub(monitor, CONVERTER_TICKS);
	    int n = order.size();
	    submon.beginTask(JCPlugin.getString("builder.status.convert"), n);
	    try {
		// The label lets a bad applet AID in the inner loop skip the rest of the current package.
		nextPackage:
		for (Iterator it = order.iterator(); it.hasNext(); ) {
		    // Cancellation is checked once per package, so a conversion that has already started
		    // runs to completion.
		    if (submon.isCanceled())
			throw new OperationCanceledException();
		    
		    IPackageFragment pf = (IPackageFragment)it.next();
		    IJCOPPackage jcpkg = (IJCOPPackage)jcp.getJCOPModel().find(pf);
		    submon.subTask(pf.getElementName());
		    
		    // clear out any old markers
		    BuilderUtil.clearMarkers(pf);

		    List tricargs = new ArrayList(); // TRIC command line arguments

		    // get object output path
		    IPath outPath;
		    // If no output path is found, the package is marked and skipped. It still counts its
		    // one tick, so the monitor total stays equal to the package count.
		    try {
			outPath = BuilderUtil.getOutputPath(pf);
		    } catch (BuilderException e) {
			BuilderUtil.markPkgProblem(jcpkg, JCPlugin.getString("builder.errors.outPath"));
			submon.worked(1);
			continue;
		    }

		    // clear out the output directory
		    BuilderUtil.deleteJavaCardOutDir(jcpkg, outPath);

		    // The same folder serves as the debug output directory and the class path.
		    String binDir = outPath.toOSString();

		    // prep conversion arguments
		    tricargs.add("-dd"); // debug directory
		    tricargs.add(binDir);
		    tricargs.add("-cp"); // class path
		    tricargs.add(binDir);
		    tricargs.add("-ncv"); // no class verification - we don't do that!

		    // debug option: 0 falls back to the project setting, then defaults to 1 (on)
		    int setting = jcpkg.getOption(IJCOPElement.OPT_DEBUG_COMPONENT);
		    // For example, if the package says SETTING_PARENT and the project also says
		    // SETTING_PARENT, the value becomes SETTING_YES and "-g" is added. If the project says
		    // something other than SETTING_YES, "-g" is left out.
		    if (setting == IJCOPElement.SETTING_PARENT)
			setting = jcp.getOption(IJCOPElement.OPT_DEBUG_COMPONENT);
		    if (setting == IJCOPElement.SETTING_PARENT)
			setting = IJCOPElement.SETTING_YES;
		    if (setting == IJCOPElement.SETTING_YES)
			tricargs.add("-g"); // include debugging info

		    tricargs.add("-ef"); // don't create "cap" file
		    // Export paths are joined with the platform separator, for example "a:b" on Unix. With
		    // no export paths, "-ep" is left out altogether.
		    if (eps.length != 0) {
			tricargs.add("-ep");
			tricargs.add(Helpers.join(eps, File.pathSeparator));
		    }

		    // if asked to do an export map file
		    if (jcpkg.getExportMap())
			tricargs.add("-em");

		    // get applets to convert
		    List applets = new ArrayList();
		    List appargs = new ArrayList();
		    BuilderUtil.getAllApplets(jcpkg, applets);
		    // Each applet adds two arguments: the hex string of its AID, then its fully qualified
		    // class name.
		    for (Iterator it2 = applets.iterator(); it2.hasNext(); ) {
			IJCOPApplet app = (IJCOPApplet)it2.next();
			String fqn = ((IType)app.getJavaElement()).getFullyQualifiedName();

			IAID aid = app.getAID();
			// A single applet with a missing or invalid AID stops the whole package: nothing is
			// converted, and the arguments gathered so far are thrown away.
			if (aid == null || !aid.isValid()) {
			    BuilderUtil.markAppProblem(app, UIUtil.msg("builder.errors.appAidInvalid", fqn));
			    submon.worked(1);
			    continue nextPackage;
			}
			appargs.add(Hex.toString(aid.getAid()));
			appargs.add(fqn);
		    }
		    // "-a" is added only when at least one applet was found.
		    if (appargs.size() > 0) {
			tricargs.add("-a");
			tricargs.addAll(appargs);
		    }

		    // terminate with the package, AID, version
		    tricargs.add(pf.getElementName());
		    IAID aid = jcpkg.getAID();
		    // If the check fails, the list already holding the package name is thrown away with
		    // the rest.
		    if (aid == null || !aid.isValid()) {
			BuilderUtil.markPkgProblem(jcpkg, UIUtil.msg("builder.errors.pkgAidInvalid", pf.getElementName()));
			submon.worked(1);
			continue;
		    }
		    tricargs.add(Hex.toString(aid.getAid()));

		    IVersion version = jcpkg.getVersion();
		    if (version == null || !version.isValid()) {
			BuilderUtil.markPkgProblem(jcpkg, UIUtil.msg("builder.errors.pkgVerInvalid", pf.getElementName()));
			submon.worked(1);
			continue;
		    }
		    tricargs.add(Integer.toString(version.getMajor()));
		    tricargs.add(Integer.toString(version.getMinor()));

		    // perform conversion
		    try {
			// Failures become markers on the package instead of exceptions. This way the later
			// packages in the order are still converted.
			CapConverter.createConverter((String[])Helpers.toArray(tricargs, String.class)).createImage();
		    } catch (TricException e) {
			BuilderUtil.markTricProblem(jcpkg, e);
		    } catch (Exception e) {
			BuilderUtil.markPkgProblem(jcpkg, e.getMessage());
		    }
		    
		    // Refreshing makes the workspace see the files the converter wrote straight to disk.
		    // It runs whether or not the conversion succeeded. getContainerForLocation gives null
		    // when the folder lies outside the workspace.
		    IResource res = ResourcesPlugin.getWorkspace().getRoot().getContainerForLocation(BuilderUtil.getPackageOutPath(jcpkg, outPath));
		    if (res != null)
			res.refreshLocal(IResource.DEPTH_INFINITE, null);
		    
		    // Each package path that reaches here, or takes one of the continue branches above,
		    // counts exactly one tick.
		    submon.worked(1);
		}
	    } finally {
		submon.done();
	    }
	} finally {
	    monitor.done();
	}
	return null; // no dependent projects
    }
    
    protected void clean(IProgressMonitor monitor) throws CoreException
    {
	// Removes this builder's markers, including marker subtypes, from the project and all its
	// descendants. Output files are left in place.
	getProject().deleteMarkers("com.ibm.bluez.jcop.eclipse.jcopmarker", true, IResource.DEPTH_INFINITE);
    }

    /****************************************************************/

    private static class ModifiedPackageFindingVisitor implements IResourceDeltaVisitor {
	/**
	 * The caller owns this set, and the visitor adds package fragments to it.
	 */
	private Set set;

	public ModifiedPackageFindingVisitor(Set set) { this.set = set; }

	/**
	 * Folders that map to the Java model, a project or a package root are walked through. A
	 * package fragment is recorded and walked further, so for a changed file in package com.x,
	 * both "com" and "com.x" are added. Any other Java element, and any resource that is not a
	 * Java element, stops the descent.
	 */
	public boolean visit(IResourceDelta delta) {
	    IJavaElement e = JavaCore.create(delta.getResource());
	    if (e != null) {
		switch (e.getElementType()) {
		case IJavaElement.JAVA_MODEL:
		case IJavaElement.JAVA_PROJECT:
		case IJavaElement.PACKAGE_FRAGMENT_ROOT:
		    break;
		    
		case IJavaElement.PACKAGE_FRAGMENT:
		    set.add(e);
		    break;

		default:
		    return false; // prune the traversal
		}
		return true; // visit children of this element
	    }
	    return false; // prune
	}
    }
}
