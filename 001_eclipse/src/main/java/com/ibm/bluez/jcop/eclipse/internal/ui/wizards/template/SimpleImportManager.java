/*
 * Records the imports a generated compilation unit needs, mapping each simple name to one package,
 * and later emits them as text or as import declarations. Entries in java.lang or in the unit's
 * own package are skipped on output.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;

public class SimpleImportManager implements IImportsManager {

    private final String pkg;
    /**
     * Keyed by simple name with the package as value, so each simple name maps to at most one
     * package.
     */
    private final Map imports;

    public SimpleImportManager(String pkg) {
        this.pkg = pkg;
        this.imports = new HashMap();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template.IImportsManager#addImport(java.lang.String)
     */

    public String addImport(String qualifiedTypeName) {
        // Example: "a.b.Foo" returns "Foo" and records it; a later "a.b.Foo" returns "Foo" again,
        // while "c.Foo" returns "c.Foo" unchanged because the simple name is taken; a name without
        // a dot is returned as is and nothing is recorded.
        int idx = qualifiedTypeName.lastIndexOf('.');
        if (idx == -1) { return qualifiedTypeName; }
        String p = qualifiedTypeName.substring(0, idx);
        String n = qualifiedTypeName.substring(idx+1);
        String ep = (String) imports.get(n);
        if (ep != null) {
            if (ep.equals(p)) { return n; }
            return qualifiedTypeName;
        }
        imports.put(n, p);
        return n;
    }
    
    /**
     * Applies the same filter as createImports and builds one import line per entry, joined with
     * lineDelimiter.
     */
    public String getImports(final String lineDelimiter) {
        return Helpers.join(imports.entrySet(), lineDelimiter,
                new Helpers.Stringifyer() {
                    public String toString(Object o) {
                        Map.Entry entry = (Map.Entry) o;
                        String pkg = (String) entry.getValue();
                        String cls = (String) entry.getKey();
                        if ("java.lang".equals(pkg) || SimpleImportManager.this.pkg.equals(pkg)) {
                            return null;
                        } else {
                            return "import " + pkg + "." + cls + ";";
                        }
                    }});
    }

    public void createImports(ICompilationUnit cu, IProgressMonitor monitor) {
        for (Iterator it = imports.entrySet().iterator() ; it.hasNext() ;) {
            Map.Entry entry = (Map.Entry) it.next();
            String pkg = (String) entry.getValue();
            String cls = (String) entry.getKey();
            // Each failing import is logged and the remaining entries are still created.
            if ("java.lang".equals(pkg) || this.pkg.equals(pkg)) {
                continue;
            } else {
                try {
                    cu.createImport(pkg + "." + cls, null, monitor);
                } catch (JavaModelException e) {
                    JCPlugin.log(e);
                }
            }
        }
    }
}
