package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.core.IJCOPApplet;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.internal.JCOPNature;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.jc.apps.tric.TricException;
import com.ibm.jc.apps.tric.TricException.MoreInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageDeclaration;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.ISourceRange;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.ArrayType;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IExtendedModifier;
import org.eclipse.jdt.core.dom.IPackageBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.PrimitiveType.Code;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.QualifiedType;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SimpleType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;
import org.eclipse.jdt.core.dom.VariableDeclarationStatement;

/**
 * A set of utility methods for use by the builder and related classes.
 */ 
public class BuilderUtil {

    // ----------------------------------------------------------------------
    // Java Related Methods....
    // ----------------------------------------------------------------------

    /**
     * Determines the output path of a package fragment.
     */ 
    public static IPath getOutputPath(IPackageFragment pkg)
        throws BuilderException
    {
        // Find the default output...
        IJavaProject jp = pkg.getJavaProject();
        IPath outPath;
        try {
            outPath = jp.getOutputLocation();
        } catch (JavaModelException e) {
            throw new BuilderException(e);
        }

        // Now go through the classpath entries.
        IClasspathEntry[] cpes;
        try {
            cpes = jp.getRawClasspath();
        } catch (JavaModelException e) {
            throw new BuilderException(e);
        }
        // Every matching source entry overwrites outPath, so when several entries match, the last
        // one in classpath order that has its own output location wins.
        for (int i = 0; i < cpes.length; i++) {
            IClasspathEntry cpe = cpes[i];
            // First, ensure that cpe is a source entry...
            if (cpe.getEntryKind() != IClasspathEntry.CPE_SOURCE) {
                continue;
            }

            // Second, ensure that pkg is contained in cpe...
            if (!cpe.getPath().isPrefixOf(pkg.getPath())) {
                continue;
            }

            // Third, ensure that the package is actually included by the cpe...
            if (!match(pkg, cpe)) {
                continue;
            }

            // And final, actually set the outpath...
            IPath out = cpe.getOutputLocation();
            // A null output location means the entry uses the project default, so the value chosen
            // so far is kept.
            if (out != null) {
                outPath = out;
            }
        }

        // Finally, transform the outpath root relative location into a path that
        // can be used for the building of the package.
        return jp.getProject().getWorkspace().getRoot().getFolder(outPath)
            .getLocation();
    }

    /**
     * Determines whether or not the source package pkg is included in the given
     * cpe based on the includes and exludes of the CPE.
     */ 
    public static boolean match(IPackageFragment pkg, IClasspathEntry entry) {
        // Patterns are relative to the entry's path, so they are appended
        // to it before being matched against the package path.
        IPath pp = pkg.getPath();
        IPath ep = entry.getPath();

        // An empty or null inclusion list means everything is included. Exclusions are checked
        // only after inclusion succeeds, so an exclusion always wins over an inclusion.
        IPath[] incs = entry.getInclusionPatterns();
        boolean included;
        if (incs == null || incs.length == 0) {
            included = true;
        } else {
            included = false;
            for (int i = 0; i < incs.length; i++) {
                if (match(pp, ep.append(incs[i]))) {
                    included = true;
                    break;
                }
            }
        }

        if (!included) {
            return false;
        }

        IPath[] excs = entry.getExclusionPatterns();
        // The exclusion array is used without a null check, unlike the inclusion array.
        for (int i = 0; i < excs.length; i++) {
            if (match(pp, ep.append(excs[i]))) {
                return false;
            }
        } 
        return true;
    }

    /**
     * Determines whether or not the string matches the pattern.  The pattern
     * may be the empty string, and may contain both the '*' and '?' wildcard
     * characters.
     */
    public static boolean match(String string, String pattern) {
        return match(string.toCharArray(), 0, pattern.toCharArray(), 0);
    }

    /** 
     * A recursive method to actually implement the above method, working
     * on indices into the string and pattern characters.
     */ 
    private static boolean match(char[] str, int str_idx, 
                                 char[] pat, int pat_idx)
    {

        // If the string represents an exhausted string or path, then we've
        // reached the end of the recursion.
        if (str_idx == str.length) {
            // And the pattern should be exhausted as well.
            if (pat_idx == pat.length
                ||(pat_idx == pat.length - 1 && pat[pat_idx]=='*'))
            {
                return true;
            } else {
                // This is an odd case.  The given string has been exhausted,
                // but the pattern has not--it can't possibly match.
                return false;
            }
        }

        // If the pattern is exhausted, it's now time to fail.
        if (pat_idx == pat.length) {
            return false;
        }

        // Check the case where the pattern character is '*' - we can match
        // zero or more characters.  To handle this we just see if matching
        // the rest of the string against the same pattern works.  If it does,
        // then we're done.  If not, match against the next pattern
        // character, if any.
        if (pat[pat_idx] == '*') {
            // This first tries to let '*' swallow one more character while staying on the same
            // pattern position. Only when that fails does it move past the '*' and match the
            // current character against the next pattern character. For example, "abc" against
            // "a*c": the '*' takes "b", and then 'c' matches 'c'.
            if (match(str, str_idx + 1, pat, pat_idx)) {
                return true;
            } else {
                pat_idx++;
                // A '*' at the very end that could not swallow the rest has failed. The case where
                // it matches the empty rest is handled at the string-end check above.
                if (pat_idx == pat.length) {
                    return false;
                }
            }
        }

        // If not '*', the pattern character must be '?' or it must be equal
        // to the string character in order to continue searching.
        if (pat[pat_idx] == '?' || pat[pat_idx] == str[str_idx]) {
            return match(str, str_idx + 1, pat, pat_idx + 1);
        }

        return false;
    }

    /**
     * Determines whether or not this path matches the specified pattern
     * according to the the rules defined in the API specification of
     * org.eclipse.jdt.core.IClasspathEntry (always using '/' as the 
     * path separator).
     */
    public static boolean match(IPath path, IPath pattern) {
        // Start by making sure that the pattern has no trailing separator
        // by adding **, ensuring that the last segment is explicit.
        if (pattern.hasTrailingSeparator()) {
            pattern = pattern.append("**");
        }

        // If the path represents an exhausted path, then we've reached
        // the end of the recursion.
        if (path.segmentCount() == 0) {
            // And the pattern should be exhausted as well, or have a single
            // '**' pattern as well.
            if (pattern.segmentCount() == 0
                ||(pattern.segmentCount() == 1
                   && "**".equals(pattern.segment(0))))
            {
                return true;
            } else {
                // This is an odd case.  The given path has been exhausted,
                // but the pattern has not--it can't possibly match.
                return false;
            }
        }

        // If the pattern is exhausted, it's now time to fail.
        if (pattern.segmentCount() == 0) {
            return false;
        }

        // Check the case where the segment is '**' - we can match zero or
        // more segments.  To handle this we just try matching the same
        // path against the rest of the pattern, and try recursing if that
        // fails.
        if ("**".equals(pattern.segment(0))) {
            if (match(path.removeFirstSegments(1), pattern)) {
                return true;
            } else {
                pattern = pattern.removeFirstSegments(1);
                // A trailing "**" that failed to consume the rest cannot match here. A remaining
                // empty path is accepted by the check above.
                if (pattern.segmentCount() == 0) {
                    return false;
                }
            }
        }

        // At this point, we know both path and pattern have a leading
        // segment.  We therefore just need to check that the leading
        // segments match (using the logic in the method above), and then
        // recursively check the remainder.
        if (match(path.segment(0), pattern.segment(0))) {
            return match(path.removeFirstSegments(1),
                         pattern.removeFirstSegments(1));
        } else {
            return false;
        }
    }
    
    /** 
     * Gets the paths of all the exported CPEs of the projects this project
     * depends on, directly or indirectly.
     */ 
    public static String[] getExportPaths(IProject project)
        throws BuilderException
    {
        // The list keeps insertion order and holds no duplicates, so the result follows classpath
        // order: the root project's entries first, then each dependency's entries as it is
        // reached.
        ArrayList al = new ArrayList();
        // seen stops a project from being processed twice. cycles holds only the projects on the
        // current recursion path, so reaching one of those again means a cyclic dependency.
        getAllExportPaths(project, al, new HashSet(), new HashSet(), true);
        
        String[] ans = new String[al.size()];
        for (int i = 0; i < ans.length; i++) {
            ans[i] = ((IPath)al.get(i)).toOSString();
        }
        return ans;
    }

    /**
     * Computes all the export paths for dependent projects.
     */
    private static void getAllExportPaths(
        IProject prj, List cpes, Set seen, Set cycles, boolean first)
        throws BuilderException
    {
        // This check comes before the seen check. A project that is still on the current path is
        // reported as a cycle rather than silently skipped. A project finished earlier (a diamond
        // dependency) has been removed from cycles and is just skipped.
        if (cycles.contains(prj)) {
            throw new BuilderException(JCPlugin.newCoreException(
                UIUtil.msg(
                    "builder.errors.exportPath", 
                    JCPlugin.getString("builder.errors.cycle")), null));
        }

        // The project stays in cycles until the end of this method. If an exception leaves early,
        // it is not removed, but the exception ends the whole computation anyway.
        cycles.add(prj);

        // The project was reached along another, non-cyclic path and has already been processed,
        // so nothing is added twice.
        if (seen.contains(prj)) {
            cycles.remove(prj);
            return;
        }
        seen.add(prj);

        if (!prj.isAccessible()) {
            throw new BuilderException(JCPlugin.newCoreException(
                UIUtil.msg(
                    "builder.errors.exportPath",
                    UIUtil.msg("builder.errors.prjNotAccessible", 
                               prj.getName())), null));
        }

        // Only process JCOP projects.
        if (JCOPNature.isJCOPProject(prj)) {
            try {
                IJavaProject jprj = JavaCore.create(prj);

                // Go through the resolved classpath entries.
                IClasspathEntry[] entries = jprj.getResolvedClasspath(true);

                IWorkspaceRoot root = prj.getWorkspace().getRoot();
                for (int i = 0; i < entries.length; i++) {
                    IClasspathEntry entry = entries[i];
                    IResource res;

                    IPath path = null;

                    switch (entry.getEntryKind()) {
                    case IClasspathEntry.CPE_LIBRARY:
                        // Only first level, or if exported, add it.
                        if (!first && !entry.isExported()) {
                            continue;
                        }
                        
                        path = entry.getPath();
                        // Libraries inside the workspace are turned into file-system locations.
                        // External libraries keep their entry path, which is already absolute.
                        res = root.findMember(path);
                        if (res != null) {
                            path = res.getLocation();
                        }
                        break;
                        
                    case IClasspathEntry.CPE_SOURCE:
                        // Every source entry's output folder is added, from every visited JCOP
                        // project, exported or not. An entry without its own output location uses
                        // the project default.
                        path = entry.getOutputLocation();
                        if (path == null) {
                            path = jprj.getOutputLocation();
                        }
                        path = root.getFolder(path).getLocation();
                        break;

                    case IClasspathEntry.CPE_PROJECT:
                        res = root.findMember(entry.getPath());
                        // Project entries are followed whether exported or not. The continue skips
                        // the add below, because a project entry has no path of its own.
                        if (res instanceof IProject) {
                            // Always add projects.
                            getAllExportPaths(
                                (IProject)res, cpes, seen, cycles, false);
                        }
                        continue;
                    }

                    // path can still be null here, for an entry kind not listed above or a folder
                    // with no local location. Such entries are skipped.
                    if (path != null && !cpes.contains(path)) {
                        cpes.add(path);
                    }
                }                              
            } catch (JavaModelException e) {
                throw new BuilderException(JCPlugin.newCoreException(
                    UIUtil.msg("builder.errors.exportPath",
                               e.getMessage()), e));
            }
        }

        // Not cyclic.
        cycles.remove(prj);
    }
    
    /**
     * Gets the source packages contained in the JavaProject jp.  For a package
     * to a object in the destination map, the package must fulfill the following
     * criteria:
     *   - exists()
     *   - not default
     *   - is a source package
     *   - contains resources
     * optionally:
     *   - has subpackages
     *   - does not contain resources.
     */ 
    public static void getSourcePackages(IJavaProject jp,
                                         Map destination,
                                         boolean includeEmpty,
                                         boolean includeRoots,
                                         IProgressMonitor monitor)
    {
        // First, retrieve all the packages.
        IPackageFragment[] pf;
        try {
            pf = jp.getPackageFragments();
        } catch (JavaModelException e) {
            JCPlugin.log(e);
            return;
        }

        monitor.beginTask(JCPlugin.getString("builder.status.colSrcPkg"), 
                          pf.length);
        try {
            // Finally, add the Java packages 
            for (int i = 0; i < pf.length; i++) {
                // Cancelling throws OperationCanceledException. The finally block still calls
                // monitor.done().
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                
                try {
                    // Make sure the package is a source package that exists,
                    // and includes Java source code (not just resources).
                    if (pf[i].exists()
                        && !pf[i].isDefaultPackage()
                        && pf[i].getKind() == IPackageFragmentRoot.K_SOURCE
                        && (pf[i].containsJavaResources()
                            || (includeRoots && pf[i].hasSubpackages())
                            || (includeEmpty && !pf[i].hasSubpackages())))
                    {
                        monitor.subTask(pf[i].getElementName());
                        // The destination is keyed by dotted package name. A later fragment with
                        // the same name, from another source root, replaces an earlier one.
                        destination.put(pf[i].getElementName(), pf[i]);
                    }
                } catch (JavaModelException e) {
                    // Log and skip the package.
                    JCPlugin.log(e);
                }
                
                // Progress advances for every fragment, including skipped ones, so it always
                // reaches the pf.length announced in beginTask.
                monitor.worked(1);
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Gets the source packages for a specific JCOP project.
     */
    public static void getSourcePackages(IJCOPProject jcp, 
                                         List destination, 
                                         boolean includeEmpty,
                                         boolean includeRoots)
    {
        IJCOPPackage[] pkgs = jcp.getPackages();
        for (int i = 0; i < pkgs.length; i++) {
            IPackageFragment pf = (IPackageFragment)pkgs[i].getJavaElement();
            try {
                // Same selection rules as the map variant above, but this one collects the JCOP
                // package objects, keeps duplicates, and does not report progress.
                if (pf.exists()
                    && !pf.isDefaultPackage()
                    && pf.getKind() == IPackageFragmentRoot.K_SOURCE
                    && (pf.containsJavaResources()
                        || (includeRoots && pf.hasSubpackages())
                        || (includeEmpty && !pf.hasSubpackages())))
                {
                    destination.add(pkgs[i]);
                }
            } catch (JavaModelException e) {
                JCPlugin.log(e);
            }
        }        
    }    

    /**
     * Computes the dependencies between collected packages, and places these in the
     * destination map.  Maps each package fragment to a set of the names of
     * the packages it depends on.
     */ 
    public static void computeDependencies(Map packages,
                                           Map destination,
                                           IJavaProject jp,
                                           IProgressMonitor monitor)
    {
        int n = packages.size();
        monitor.beginTask(JCPlugin.getString("builder.status.compDep"), n);
        try {
            // If n <= 1, then there is no possible dependency, no matter
            // what the step.  Don't waste everyones time in this case.
            if (n <= 1) {
                Iterator it = packages.values().iterator();
                while (it.hasNext()) {
                    IPackageFragment pf = (IPackageFragment)it.next();
                    Helpers.getObject(destination, pf, HashSet.class);
                }
                return;
            }

            // Set up the parser/visitor.
            ASTParser parser = ASTParser.newParser(AST.JLS3);

            Iterator it = packages.values().iterator();
            while (it.hasNext()) {
                if (monitor.isCanceled()) {
                    throw new OperationCanceledException();
                }
                
                IPackageFragment pf = (IPackageFragment)it.next();
                monitor.subTask(pf.getElementName());
                ICompilationUnit[] cus;
                try {
                    cus = pf.getCompilationUnits();
                } catch (JavaModelException e) {
                    JCPlugin.log(e);
                    continue;
                }

                // For each package fragment, parse out the dependencies for
                // the fragment, and which packages it depends on.
                Set deps = (Set)Helpers.getObject(
                    destination, pf, HashSet.class);
                ASTVisitor visitor = new DependencyVisitor(deps);
                for (int i = 0; i < cus.length; i++) {
                    parser.setSource(cus[i]);
                    // Bindings are required: the visitor resolves each name to its package, and
                    // without bindings resolveBinding returns null and no dependencies are found.
                    parser.setResolveBindings(true);
                    ASTNode n1 = parser.createAST(monitor);
                    n1.accept(visitor);
                }
                monitor.worked(1);
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Implements a Bindings visitor for collected SimpleName and
     * QualifiedName bindings.
     */ 
    private static class DependencyVisitor extends ASTVisitor {
        private Set deps;

        public DependencyVisitor(Set deps) {
            this.deps = deps;
        }

        public boolean visit(QualifiedName node) {
            return _visit(node);
        }

        public boolean visit(SimpleName node) {
            return _visit(node);
        }

        private boolean _visit(Name node) {
            // A type name is reduced to its package, so a reference to "a.b.C" records "a.b". A
            // null binding, or a binding of another kind such as a variable or method, records
            // nothing.
            Object o = node.resolveBinding();
            if (o != null && ((IBinding)o).getKind() == IBinding.TYPE) {
                o = ((ITypeBinding)o).getPackage();
            }
            if (o != null && ((IBinding)o).getKind() == IBinding.PACKAGE) {
                deps.add(((IPackageBinding)o).getName()); 
                // Returning false stops the visit below this name, so the qualifier parts of a
                // qualified name are not resolved separately.
                return false;
            }
            return true;
        }
    }

    /**
     * This determines which packages are dirty in the given set of packages.
     */
    public static void determineDirty(Set modified, 
                                      Map destination,
                                      Map packages, 
                                      Map dependencies,
                                      IProgressMonitor monitor)
    {
        // null and empty mean different things: null marks every package dirty, while an empty set
        // marks none.
        int n = modified == null ? 0 : modified.size();
        monitor.beginTask(JCPlugin.getString("builder.status.detDirty"), n);
        try {
            if (modified != null) {
                Iterator mit = modified.iterator();
                while (mit.hasNext()) {
                    // Given what was modified, what's dirty?
                    IPackageFragment fragment = (IPackageFragment)mit.next();
                    // Each modified fragment pulls in, transitively, the packages named in its
                    // dependency set, limited to those in packages.
                    addWithDependents(
                        fragment, destination, packages, dependencies, monitor);
                    monitor.worked(1);
                }
            } else {
                // If modified == null, then all packages are dirty.
                monitor.subTask(JCPlugin.getString("builder.status.detDirty.all"));
                destination.putAll(packages);
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * A recursive method that actually determines the dirty components.
     */
    private static void addWithDependents(IPackageFragment fragment,
                                          Map tobuild, Map all, 
                                          Map dependencies,
                                          IProgressMonitor monitor)
    {
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }
        
        // Don't add a fragment not selected for building.
        String name = fragment.getElementName();
        if (!all.containsKey(name)) {
            return;
        }

        // Fragment already added.
        if (tobuild.containsKey(name)) {
            return;
        }
        monitor.subTask(fragment.getElementName());

        // Now, add the frag, and then add all the dependents.
        tobuild.put(name, fragment);
        // Dependency sets are keyed by fragment object, while their elements are package names and
        // are looked up again by name in all.
        Set deps = (Set)dependencies.get(fragment);
        if (deps != null) {
            Iterator it = deps.iterator();
            while (it.hasNext()) {
                String d = (String)it.next();
                if (all.containsKey(d)) {
                    addWithDependents((IPackageFragment)all.get(d), 
                                      tobuild, all, dependencies, monitor);
                }
            }
        }
    }

    /**
     * Sorts the packages according to their dependencies.
     */
    public static void sortPackages(Map tobuild,
                                    List destination,
                                    Map dependencies,
                                    IProgressMonitor monitor)
    {
        // The result is a depth-first post-order. Each package is added only after the packages in
        // its dependency set that are also in tobuild.
        int n = tobuild.size();
        monitor.beginTask(JCPlugin.getString("builder.status.sort"), n);
        try {
            Set done = new HashSet();
            Iterator it = tobuild.values().iterator();
            while (it.hasNext()) {
                IPackageFragment pf = (IPackageFragment)it.next();
                sortPackage(pf, tobuild, destination, dependencies, done, monitor);
                monitor.worked(1);
            }
        } finally {
            monitor.done();
        }
    }

    /**
     * Helper method to actually sort a package.
     */ 
    private static void sortPackage(IPackageFragment pf,
                                    Map tobuild,
                                    List destination,
                                    Map dependencies,
                                    Set done,
                                    IProgressMonitor monitor)
    {
        if (monitor.isCanceled()) {
            throw new OperationCanceledException();
        }

        // Package has been handled.
        if (done.contains(pf)) {
            return;
        }
        // The package is marked done before recursing. In a dependency cycle the recursion stops
        // there, and the package on which the cycle closes is added after the other cycle members,
        // so cyclic order is not a true dependency order.
        done.add(pf);

        // Handle dependencies first.
        Set deps = (Set)dependencies.get(pf);
        if (deps != null) {
            Iterator it = deps.iterator();
            while (it.hasNext()) {
                String d = (String)it.next();

                // Ignore packages that are not slated for build.
                if (tobuild.containsKey(d)) {
                    sortPackage((IPackageFragment)tobuild.get(d), 
                                tobuild, destination, dependencies, done, monitor);
                }
            }
        }
        monitor.subTask(pf.getElementName());
        // Each package is added exactly once, so destination ends up with tobuild.size() entries
        // if it started empty.
        destination.add(pf);
    }

    /**
     * Gets all the apps in an JCOPPackage, and adds them to the array.  It
     * only gathers the applets in compilation units.
     */ 
    public static void getAllApplets(IJCOPPackage pkg, List destination) {
        IJCOPElement[] cus = pkg.getChildren();
        for (int i = 0; i < cus.length; i++) {
            // Ignore anything that is not a compilation unit (type 3).
            if (cus[i].getType() != IJCOPElement.TYPE_CUNIT) {
                continue;
            }
            IJCOPElement[] apps = cus[i].getChildren();
            for (int j = 0; j < apps.length; j++) {
                // Type 4 marks an applet.
                if (apps[j].getType() == IJCOPElement.TYPE_APPLET) {
                    destination.add(apps[j]);
                }
            }
        }
    }

    // ----------------------------------------------------------------------
    // Eclipse Related Methods
    // ----------------------------------------------------------------------

    /**
     * Clears all the current markers off a resource.
     */ 
    public static void clearMarkers(IPackageFragment pkg) {
        // Fragments without an underlying resource, such as ones inside archives, have no markers
        // to clear.
        IResource r = pkg.getResource();
        if (r != null) {
            try {
                // Only this builder's marker type is removed, on the package folder and everything
                // below it. Other markers, such as Java compile problems, are left alone.
                r.deleteMarkers("com.ibm.bluez.jcop.eclipse.jcopmarker", 
                                true, IResource.DEPTH_INFINITE);
            } catch (CoreException e) {
                JCPlugin.log(e);
            }
        }
    }

    /** 
     * Creates a marker on the given resource.  The message specified should
     * list the offending cause.
     */ 
    public static void markProblem(IResource res, String problem) {
        try {
            // No severity or position is set, so the marker has only its message.
            IMarker m = res.createMarker("com.ibm.bluez.jcop.eclipse.jcopmarker");
            m.setAttribute(IMarker.MESSAGE, problem);
        } catch (CoreException e) {
            JCPlugin.log(e);
        }
    }

    /**
     * Marks the problem on the given applet.
     */ 
    public static void markAppProblem(IJCOPApplet app, String problem) {
        IType type = (IType)app.getJavaElement();
        try {
            IMarker m = type.getResource().createMarker("com.ibm.bluez.jcop.eclipse.jcopmarker");
            m.setAttribute(IMarker.MESSAGE, problem);
            m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            // The marker covers just the type's name, from the name's offset to offset plus
            // length.
            ISourceRange sr = type.getNameRange();
            m.setAttribute(IMarker.CHAR_START, sr.getOffset());
            m.setAttribute(IMarker.CHAR_END, sr.getOffset() + sr.getLength());
        } catch (CoreException e) {
            JCPlugin.log(e);
        }
    }

    /** 
     * Marks various parts of the TRIC exception as being a cause of the error.
     */ 
    public static void markTricProblem(IJCOPPackage pkg, TricException te) {
        List list = te.getRelated();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            // Only the related entries that are themselves TricExceptions are marked. The
            // top-level exception is not marked itself unless it also appears in its own related
            // list.
            if (! (o instanceof TricException)) {
                continue;
            }
            markSingleTricProblem(pkg, (TricException)o);
        }
    }

    /**
     * Marks a single TRIC Exception.
     */ 
    private static void markSingleTricProblem(IJCOPPackage pkg, TricException te) {
        ICompilationUnit cu;

        // Look up the compilation unit named by TRIC in the package.
        String source = te.getSourceFileName();
        if (source != null) {
            cu = ((IPackageFragment)pkg.getJavaElement()).getCompilationUnit(
                te.getSourceFileName());
        } else {
            cu = null;
        }

        // No source found - default to package marking.
        if (cu == null || !cu.exists()) {
            markPkgProblem(pkg, te.getErrorMsg());
            return;
        }

        // Otherwise, we have a markable resource.  The line no
        // corresponds to the source line, so mark the full source line.
        int line = te.getLineNo() - 1;

        // Now, if there is more info, then we need to try to parse
        // out a reasonable range from the compilation unit that corresponds
        // to a reasonable portion of the actual source where the problem
        // occurred.
        RangeFinder rf = new RangeFinder();
        TricException.MoreInfo moreinfo = te.getMoreInfo();
        // Without extra info, the RangeFinder stays invalid and the marker gets a line number but
        // no character range.
        if (moreinfo != null) {
            rf.setInfo(moreinfo);
            rf.setLine(line);

            // Parse the CU and set the start/end position so they can 
            // be used in the subsequent call.
            ASTParser parser = ASTParser.newParser(AST.JLS3);
            // Bindings are not needed here. The match is by name, by simple type name in the
            // signature, and by line.
            parser.setSource(cu);
            parser.createAST(null).accept(rf);
        }

        try {
            IMarker m = cu.getResource().createMarker("com.ibm.bluez.jcop.eclipse.jcopmarker");
            m.setAttribute(IMarker.MESSAGE, te.getErrorMsg());
            m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
            // Values of zero or less are not recorded as a line number.
            if (line > 0) {
                m.setAttribute(IMarker.LINE_NUMBER, line);
            }
            // The character range is set only when a node matched. Calling getStart or getEnd
            // without this check would throw.
            if (rf.isValid()) {
                m.setAttribute(IMarker.CHAR_START, rf.getStart());
                m.setAttribute(IMarker.CHAR_END, rf.getEnd());
            }
        } catch (CoreException e) {
            JCPlugin.log(e);
        } 
    }

    /**
     * Implements a visitor that traverses an AST to find the source range
     * described by the additional info of a TRIC exception.
     */ 
    private static class RangeFinder extends ASTVisitor {
        private MoreInfo info;
        private int line;

        private boolean valid = false;
        private int start;
        private int end;
        private CompilationUnit cu;

        public boolean visit(VariableDeclarationFragment node) {
            // Both declaration statements and single fragments are handled, for example a field or
            // a loop variable.
            if (valid || info == null) {
                return false;
            }
            
            // Info kind 1 describes a variable.
            if (info.kind == 1
                && checkline(node)
                && node.getName().getFullyQualifiedName().equals(info.name))
            {
                // Now, the entire statement is marked instead.
                ASTNode p = node.getParent();
                // For a local declaration the whole statement, including its type, is the range.
                // Any other parent, such as a field declaration, marks only the fragment.
                if (p instanceof VariableDeclarationStatement) {
                    VariableDeclarationStatement vds = 
                        (VariableDeclarationStatement)p;
                    start = vds.getStartPosition();
                    end = start + vds.getLength();
                } else {
                    start = node.getStartPosition();
                    end = start + node.getLength();
                }
                valid = true;
                return false;
            }

            return true;
        }

        public boolean visit(MethodDeclaration node) {
            if (valid || info == null) {
                return false;
            }
            
            // Info kinds: 2 method signature, 3 synchronized modifier,
            // 4 strictfp modifier.
            if (info.kind == 2) {
                if (node.getName().getFullyQualifiedName().equals(info.name)
                    && match(info.type.replace('/','.'), node))
                {
                    // A negative index marks the return type. For constructors getReturnType2
                    // gives null.
                    if (info.index < 0) {
                        Type rt = node.getReturnType2();
                        start = rt.getStartPosition();
                        end = start + rt.getLength();
                    } else {
                        List list = node.parameters();
                        // An index past the last parameter falls back to marking the method name.
                        if (info.index < list.size()) {
                            SingleVariableDeclaration var =
                                (SingleVariableDeclaration)list.get(info.index);
                            start = var.getStartPosition();
                            end = start + var.getLength();
                        } else {
                            SimpleName name = node.getName();
                            start = name.getStartPosition();
                            end = start + name.getLength();
                        }
                    }
                    valid = true;
                    return false;
                }
            } else if (info.kind == 3) {
                if (node.getName().getFullyQualifiedName().equals(info.name)
                    && match(info.type.replace('/','.'), node))
                {
                    List mods = node.modifiers();
                    Iterator it = mods.iterator();
                    while (it.hasNext()) {
                        IExtendedModifier emod = (IExtendedModifier)it.next();
                        if (!emod.isModifier()) {
                            continue;
                        }
                        Modifier mod = (Modifier)emod;
                        // Kinds 3 and 4 return true after a match, but the valid check at the top
                        // stops any deeper visit.
                        if (mod.getKeyword() == Modifier.ModifierKeyword.SYNCHRONIZED_KEYWORD) {
                            start = mod.getStartPosition();
                            end = start + mod.getLength();
                            valid = true;
                            return true;
                        }
                    }
                }
            } else if (info.kind == 4) {
                if (node.getName().getFullyQualifiedName().equals(info.name)
                    && match(info.type.replace('/','.'), node))
                {
                    List mods = node.modifiers();
                    Iterator it = mods.iterator();
                    while (it.hasNext()) {
                        IExtendedModifier emod = (IExtendedModifier)it.next();
                        if (!emod.isModifier()) {
                            continue;
                        }
                        Modifier mod = (Modifier)emod;
                        if (mod.getKeyword() == Modifier.ModifierKeyword.STRICTFP_KEYWORD) {
                            start = mod.getStartPosition();
                            end = start + mod.getLength();
                            valid = true;
                            return true;
                        }
                    }
                }
            }

            return true;
        }

        /**
         * The descriptor is compared with the declaration by return type, number of parameters,
         * and each parameter in order.
         */
        private boolean match(String s, MethodDeclaration m) {
            if (!match(Signature.getReturnType(s), m.getReturnType2())) {
                return false;
            }
            
            List mparams = m.parameters(); 
            String[] sparams = Signature.getParameterTypes(s);
            if (mparams.size() != sparams.length) {
                return false;
            }
            
            for (int i = 0; i < sparams.length; i++) {
                if (!match(sparams[i], 
                           ((SingleVariableDeclaration)mparams.get(i)).getType())) 
                {
                    return false;
                }
            }
            
            return true;
        }

        /**
         * Primitive types are matched against their one-letter descriptor codes.
         */
        private boolean match(String s, Type t) {
            Code code;
            if (t.isPrimitiveType()) {
                if (s.length() != 1) {
                    return false;
                }
                char ch = s.charAt(0);

                code = ((PrimitiveType)t).getPrimitiveTypeCode();
                if (code == PrimitiveType.BYTE) {
                    if ('B' == ch) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (code == PrimitiveType.SHORT) {
                    if ('S' == ch) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (code == PrimitiveType.CHAR) {
                    if ('C' == ch) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (code == PrimitiveType.INT) {
                    if ('I' == ch) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (code == PrimitiveType.LONG) {
                    if ('J' == ch) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (code == PrimitiveType.FLOAT) {
                    if ('F' == ch) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (code == PrimitiveType.DOUBLE) {
                    if ('D' == ch) {
                        return true;
                    } else {
                        return false;
                    }
                }

                if (code == PrimitiveType.BOOLEAN) {
                    if ('Z' == ch) {
                        return true;
                    } else {
                        return false;
                    }
                }
                
                if (code == PrimitiveType.VOID) {
                    if ('V' == ch) {
                        return true;
                    } else {
                        return false;
                    }
                }

                return false;
            }

            // Otherwise, it should be an array or a named type.
            if (t.isArrayType()) {
                // Each dimension strips one '[' from the descriptor. For example, "[[B" matches
                // byte[][]: the first call strips a '[' and compares "[B" with byte[]. The JLS3
                // AST nests one ArrayType per dimension.
                if (s.length() > 0 && s.charAt(0) == '[') {
                    return match(s.substring(1), ((ArrayType)t).getComponentType());
                } else {
                    return false;
                }
            }

            if (t.isQualifiedType()) {
                int n = s.length();
                // Only the simple name is compared: "Ljava.lang.String;" becomes
                // "java.lang.String", whose last part "String" is matched. Two different types
                // that share a simple name therefore count as the same. Generic type arguments and
                // type variables ("T...;") do not reach these branches and never match.
                if (n > 2 && s.charAt(0) == 'L' && s.charAt(n - 1) == ';') {
                    s = s.substring(1, n - 1);
                    int idx = s.lastIndexOf('.');
                    return s.substring(idx + 1).equals(((QualifiedType)t)
                                                   .getName().getIdentifier());
                } else {
                    return false;
                }
            }

            if (t.isSimpleType()) {
                int n = s.length();
                if (n > 2 && s.charAt(0) == 'L' && s.charAt(n - 1) == ';') {
                    s = s.substring(1, n - 1);
                    int idx = s.lastIndexOf('.');
                    Name name = ((SimpleType)t).getName();
                    SimpleName name1;
                    // The source may write the type qualified or not. Either way only its last
                    // identifier is compared, as above.
                    if (name.isQualifiedName()) {
                        name1 = ((QualifiedName)name).getName();
                    } else if (name.isSimpleName()) {
                        name1 = (SimpleName)name;
                    } else {
                        return false;
                    }
                    return s.substring(idx + 1).equals(
                        name1.getIdentifier());
                } else {
                    return false;
                }
            }

            return false;
        }

        /**
         * The node matches when the target line falls between the node's first and last line, both
         * included. Nodes outside any compilation unit never match.
         */
        private boolean checkline(ASTNode node) {
            if (cu == null) {
                return false;
            }
            int start = node.getStartPosition();
            return line >= cu.lineNumber(start) 
                && line <= cu.lineNumber(start + node.getLength());
        }
        
        /**
         * cu is needed by checkline and is set only during the compilation unit's own visit, so
         * line checks fail for a tree whose root is not a CompilationUnit.
         */
        public boolean visit(CompilationUnit node) {
            this.cu = node;
            return true;
        }

        public void endVisit(CompilationUnit node) {
            this.cu = null;
        }

        public int getEnd() {
            if (!valid) {
                throw new IllegalStateException();
            }
            return end;
        }
        
        public int getStart() {
            if (!valid) {
                throw new IllegalStateException();
            }
            return start;
        }

        public boolean isValid() {
            return valid;
        }

        public void setInfo(MoreInfo info) {
            this.info = info;
        }

        public void setLine(int line) {
            this.line = line;
        }
    }

    /** 
     * Creates a marker for the given package.
     */ 
    public static void markPkgProblem(IJCOPPackage pkg, String problem) {
        IPackageFragment fragment = (IPackageFragment)pkg.getJavaElement();
        ICompilationUnit[] units;
        try {
            units = fragment.getCompilationUnits();
        } catch (JavaModelException e) {
            JCPlugin.log(e);
            units = new ICompilationUnit[0];
        }
        for (int i = 0; i < units.length; i++) {
            // One marker per compilation unit, each placed on that unit's package declaration. A
            // package with no units gets no marker.
            IPackageDeclaration pd = units[i].getPackageDeclaration(fragment.getElementName());
            if (pd != null && pd.exists()) {
                try {
                    IMarker m = pd.getResource().createMarker("com.ibm.bluez.jcop.eclipse.jcopmarker");
                    m.setAttribute(IMarker.MESSAGE, problem);
                    m.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
                    ISourceRange sr = pd.getSourceRange();
                    m.setAttribute(IMarker.CHAR_START, sr.getOffset());
                    m.setAttribute(IMarker.CHAR_END, sr.getOffset() + sr.getLength());
                } catch (CoreException e) {
                    JCPlugin.log(e);
                }
            }
        }
    }

    /** 
     * Gets the path to the javacard out dir for a package 
     */ 
    public static IPath getJavaCardOutPath(IJCOPPackage pkg, IPath out) {
        return getPackageOutPath(pkg, out).append("javacard");
    }

    /**
     * Gets the location "source" package path (which is the same string as
     * specified for the java package name).
     */
    public static IPath getPackageOutPath(IJCOPPackage pkg, IPath out) {
        // For example, package "com.foo.bar" under out "/o" gives "/o/com/foo/bar".
        String fqn = pkg.getElementName();
        return out.append(fqn.replace('.','/'));
    }

    /**
     * Gets the output cap file relative to the standard target out directory.
     */
    public static IPath getCapFilePath(IJCOPPackage pkg) {
        IPath out;
        try {
            out = getOutputPath((IPackageFragment)pkg.getJavaElement());
        } catch (BuilderException e) {
            JCPlugin.log(e);
            // If the output path cannot be computed, the error is logged and the CAP path is built
            // relative to the empty path instead.
            out = Path.EMPTY;
        }
        return getCapFilePath(pkg, out);
    }

    /**
     * Gets the CAP file name and path relative to the specified out path. 
     */
    public static final IPath getCapFilePath(IJCOPPackage pkg, IPath out) {
        String fqn = pkg.getElementName();
        // For example, "com.foo.bar" under "/o" gives "/o/com/foo/bar/javacard/bar.cap". A name
        // with no dot gives index -1, so the whole name is used.
        int idx = fqn.lastIndexOf('.');
        return out.append(fqn.replace('.','/'))
            .append("javacard")
            .append(fqn.substring(idx + 1))
            .addFileExtension("cap");
    }

    /**
     * Deletes the "javacard" directory that contains all the javacard 
     * generated files for this package.  Any generated output files are 
     * deleted, and the directory itself is then deleted.
     */
    public static void deleteJavaCardOutDir(IJCOPPackage pkg, IPath outpath) {
        String pkgName = pkg.getElementName();
        pkgName = pkgName.substring(pkgName.lastIndexOf('.') + 1);
        outpath = BuilderUtil.getJavaCardOutPath(pkg, outpath);
        // The files are deleted first because File.delete does not remove a non-empty directory.
        // Failures are ignored: a missing file, or a directory that still holds other files, stays
        // in place silently.
        new File(outpath.append(pkgName)
                 .addFileExtension("cap").toOSString()).delete();
        new File(outpath.append(pkgName)
                 .addFileExtension("exp").toOSString()).delete();
        new File(outpath.append(pkgName)
                 .addFileExtension("props").toOSString()).delete();                         
        new File(outpath.toOSString()).delete();        
    }    
}
