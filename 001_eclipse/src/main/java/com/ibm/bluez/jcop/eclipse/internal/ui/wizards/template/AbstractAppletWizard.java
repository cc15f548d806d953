/*
 * Collects a package name and an applet class name, generates a Java Card applet class from source
 * text, and schedules package and applet AIDs for it. TypePage validates both names and, once the
 * page is complete, pushes the package name to the AIDs page that addPages registers as its
 * listener. init must supply the parent before addPages, performFinish or the short finish run,
 * since each of them uses it; performFinish only hands control back to the parent. The static
 * createType builds the class header, appends members from an IMemberContributor, formats and
 * commits the text, and then adds the imports that SimpleImportManager gathered while the text was
 * built.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template;

import com.ibm.bluez.jcop.eclipse.core.IJCOPModel;
import com.ibm.bluez.jcop.eclipse.core.JCOPModelManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.ui.ValidatedText;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.StatusInfo;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.newapp.AIDsPage;
import com.ibm.bluez.jcop.eclipse.internal.ui.wizards.newapp.PackageFragmentListener;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;
import com.ibm.bluez.jcop.eclipse.ui.wizards.ITemplateWizard;
import com.ibm.bluez.jcop.eclipse.ui.wizards.ITemplateWizardParent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaConventions;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.formatter.CodeFormatter;
import org.eclipse.jdt.ui.CodeGeneration;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.wizards.NewElementWizardPage;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.text.edits.MalformedTreeException;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.wizards.newresource.BasicNewResourceWizard;

public abstract class AbstractAppletWizard extends Wizard implements
        ITemplateWizard {

    /**
     * Page with two validated text fields, package and applet type name; fStati holds one status
     * per field, index 0 for the package and index 1 for the applet name.
     */
    private static class TypePage extends NewElementWizardPage {

        /**
         * Recomputes both statuses and shows the combined result, and only when the page is
         * complete passes the current package text to every registered listener, so listeners are
         * not told about a package while the page is incomplete.
         */
        final void check() {
            __check();
            updateStatus(fStati);
            if (isPageComplete()) {
                notifyListeners(txtPackage.getText());
            }
        }

        private StatusInfo fStati[];

        /**
         * Kept in a HashSet, so adding the same listener twice registers it once, and the order of
         * notification is not fixed.
         */
        private Set listeners;

        private ValidatedText txtPackage;

        private ValidatedText txtApplet;

        public TypePage(String pageName) {
            super(pageName);
            fStati = new StatusInfo[] { new StatusInfo(), new StatusInfo() };
            setTitle(JCPlugin.getString("wizards.pages.appclass.title"));
            setDescription(JCPlugin.getString("wizards.pages.appclass.desc"));
            listeners = new HashSet();
        }

        public void createControl(Composite parent) {
            Composite co = new Composite(parent, SWT.NULL);
            GridLayout ly = new GridLayout(1, false);
            co.setLayout(ly);
            Label lbl = new Label(co, SWT.NULL);
            lbl.setText(JCPlugin.getString("common.Package"));
            lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
            txtPackage = new ValidatedText(co, SWT.NULL) {
                protected void validate(String text) {
                    setStatus(JavaConventions.validatePackageName(text));
                }
            };
            txtPackage.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
            lbl = new Label(co, SWT.NULL);
            lbl.setText(JCPlugin.getString("wizards.pages.appclass.typeName"));
            lbl.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
            // The applet name goes through validateJavaTypeName2, which also rejects empty and
            // dotted names before the JDT identifier rules apply.
            txtApplet = new ValidatedText(co, SWT.NULL) {
                protected void validate(String text) {
                    setStatus(validateJavaTypeName2(text));
                }
            };
            txtApplet.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
            // One Modify listener shared by both fields re-runs check on each edit, so the status
            // and the listener notification follow every change.
            Listener listener = new Listener() {
                public void handleEvent(Event event) {
                    check();
                }
            };
            txtPackage.addListener(SWT.Modify, listener);
            txtApplet.addListener(SWT.Modify, listener);
            setControl(co);
            // Sets the initial page status before any typing; it has to run after both fields
            // exist, because __check reads them.
            check();
        }

        //
        // *********** Validation *************
        //

        private void __check() {
            // Turns each field's error flag into a page message; a field that passes resets its
            // slot to OK, so an error from an earlier edit does not linger.
            if (txtPackage.isError()) {
                fStati[0].setError(JCPlugin
                        .getString("wizards.pages.appclass.errors.pkgName"));
            } else {
                fStati[0].setOK();
            }
            if (txtApplet.isError()) {
                fStati[1].setError(JCPlugin
                        .getString("wizards.pages.appclass.errors.appName"));
            } else {
                fStati[1].setOK();
            }
        }

        //
        // *********** Communication between TypePage and AIDsPage
        // *************
        //

        public void addListener(PackageFragmentListener listener) {
            listeners.add(listener);
        }

        public void removeListener(PackageFragmentListener listener) {
            listeners.remove(listener);
        }

        private void notifyListeners(String fragment) {
            Iterator it = listeners.iterator();
            while (it.hasNext())
                ((PackageFragmentListener) it.next())
                        .packageFragmentUpdate(fragment);
        }

        //
        // *********** Accessors *************
        //

        public String getPackage() {
            return txtPackage.getText();
        }

        public String getApplet() {
            return txtApplet.getText();
        }
    }

    /**
     * Set by init; addPages, performFinish and the short finish dereference it, so it must be set
     * before any of them runs.
     */
    private ITemplateWizardParent parent;

    private TypePage page1;

    private AIDsPage page2;

    /**
     * Source of the generated fields and methods, fixed for each subclass through the constructor.
     */
    private IMemberContributor contributor;

    public AbstractAppletWizard(IMemberContributor contributor) {
        this.contributor = contributor;
        this.page1 = new TypePage("page1");
        this.page2 = new AIDsPage("page2");
    }

    public void addPages() {
        // The parent configures the wizard before the pages are added.
        parent.initUI(this);
        addPage(page1);
        addPage(page2);
        // page2 is registered as the package listener, so it receives each package name that page1
        // reports.
        page1.addListener(page2);
    }

    public boolean performFinish() {
        // Nothing is created here; the parent is asked to call back, and returning true lets the
        // wizard close at once.
        parent.requestCallback(this);
        return true;
    }

    public void init(ITemplateWizardParent parent) {
        this.parent = parent;
    }

    /**
     * Example: "" gives the empty-type error, "a.Wallet" gives the qualified-name error, and
     * "Wallet" falls through to JavaConventions for the identifier rules.
     */
    public static IStatus validateJavaTypeName2(String name) {
        if (name.length() == 0)
            return new StatusInfo(IStatus.ERROR, JCPlugin
                    .getString("wizards.pages.appclass.errors.typeEmpty"));
        if (name.indexOf('.') != -1)
            return new StatusInfo(IStatus.ERROR, JCPlugin
                    .getString("wizards.pages.appclass.errors.typeQuali"));
        return JavaConventions.validateJavaTypeName(name);
    }

    public static IType createAppletType(IProject prj, String src, String pkg,
            String type, IMemberContributor contributor, IProgressMonitor monitor)
            throws CoreException {
        return createAppletType(prj, src, pkg, type, new String[0], contributor, monitor);
    }

    public static IType createAppletType(IProject prj, String src, String pkg,
            String type, String[] ifaces, IMemberContributor contributor, IProgressMonitor monitor)
            throws CoreException {
        // Applets always get javacard.framework.Applet as superclass; any names in ifaces go into
        // the implements clause.
        return createType(prj, src, pkg, type, false, "javacard.framework.Applet", ifaces, contributor, monitor);
    }

    public static IType createType(IProject prj, String src, String pkg,
            String type, boolean isInterface, String superclass, String[] ifaces
            , IMemberContributor contributor, IProgressMonitor monitor)
            throws CoreException {
        IResource srcFolder = prj.getFolder(src);
        IJavaProject jp = JavaCore.create(prj);
        IPackageFragmentRoot root = jp.getPackageFragmentRoot(srcFolder);
        IPackageFragment pf = root.createPackageFragment(pkg, true, monitor);
        pf.save(monitor, true); // make sure it's written to the disk
        pf.createCompilationUnit(type + ".java", "", true, monitor);
        // Falls back to "\n" when the property is unset; the same delimiter is used for the type
        // comment, the unit content and the formatter.
        String lineDelimiter = System.getProperty("line.separator", "\n");
        final String fqn = pkg + "." + type;
        // The working copy of this handle receives the generated text, and its type is the one
        // returned.
        ICompilationUnit parentCU = pf.createCompilationUnit(type + ".java",
                "", true, monitor);
        ICompilationUnit createdWorkingCopy = (ICompilationUnit) parentCU
                .getWorkingCopy(null);

        // Every type name in the generated text passes through this manager, which returns the
        // name to write and records the import it needs.
        final SimpleImportManager imports = new SimpleImportManager(pkg);
        String typeContent;
        // Example: pkg "com.acme", type "Wallet" and no ifaces give "public class Wallet extends
        // Applet", with javacard.framework.Applet recorded for import; the type's own simple name
        // is recorded too, so a different type with that simple name stays fully qualified.
        if (isInterface) { 
            typeContent = "public interface " + imports.addImport(fqn);
            if (ifaces.length > 0) {
                typeContent += " extends " + Helpers.join(ifaces, ",",
                    new Helpers.Stringifyer() {
                        public String toString(Object o) { return imports.addImport((String) o); }
                    });
            }
        } else {
            typeContent = "public class " + imports.addImport(fqn);
            if (superclass != null) typeContent += " extends " + imports.addImport(superclass);
            if (ifaces.length > 0) {
                typeContent += " implements " + Helpers.join(ifaces, ",",
                    new Helpers.Stringifyer() {
                        public String toString(Object o) { return imports.addImport((String) o); }
                    });
            }
        }
        typeContent += "{";
        // Fields are appended before methods with no separators, and the formatter lays them out
        // later; both calls share the imports manager, so the names they add are imported as well.
        if (contributor != null) {
            String[] fields = contributor.contributeFields(fqn, imports);
            for (int i = 0 ; i < fields.length ; ++i) {
                typeContent += fields[i];
            }
            String[] methods = contributor.contributeMethods(fqn, imports);
            for (int i = 0 ; i < methods.length ; ++i) {
                typeContent += methods[i];
            }
        }
        typeContent += "}";

        // JDT wraps the type in a compilation unit using the code templates, with the package
        // declaration and a type comment; if it returns null, a bare package line followed by the
        // type text is used instead.
        String content = CodeGeneration.getCompilationUnitContent(
                createdWorkingCopy, CodeGeneration.getTypeComment(
                        createdWorkingCopy, fqn, lineDelimiter), typeContent,
                lineDelimiter);
        if (content == null) {
            content = "package " + pkg + ";" + lineDelimiter + typeContent;
        }

        // Formats with the current JavaCore options; if applying the edits throws, the error is
        // logged and the unformatted content is kept.
        CodeFormatter cf = ToolFactory.createCodeFormatter(JavaCore
                .getOptions());
        IDocument doc = new Document(content);
        try {
            org.eclipse.text.edits.TextEdit edits = cf.format(
                    CodeFormatter.K_COMPILATION_UNIT, content, 0,
                    content.length(), 0, lineDelimiter);
            edits.apply(doc);
            content = doc.get();
        } catch (MalformedTreeException e) {
            JCPlugin.log(e);
        } catch (BadLocationException e) {
            JCPlugin.log(e);
        }
        // The text is committed before the imports are added, so the import declarations go into
        // the written unit; without createImports, simple names from other packages in the text
        // would not resolve.
        createdWorkingCopy.getBuffer().setContents(content);
        createdWorkingCopy.commitWorkingCopy(true, monitor);
        imports.createImports(parentCU, monitor);
        // Returns a handle to the top-level type named like the file.
        return parentCU.getType(type);
    }

    public final void finish(IJavaProject jp, IProgressMonitor monitor)
            throws CoreException {
        // Starts from a fresh, mutable list, so a subclass that overrides the long finish can add
        // interfaces to it.
        finish(jp.getProject(), parent.getSrcPath(), page1.getPackage(), page1
                .getApplet(), new ArrayList(), monitor);
    }

    /**
     * Creates the applet, then schedules the package AID on the enclosing package fragment and the
     * applet AID on the type, both values read from page2.
     */
    public void finish(IProject prj, String src, String pkg, String typeName,
            List ifaces, IProgressMonitor monitor) throws CoreException {
        final IType type = createAppletType(prj, src, pkg, typeName,
                (String[]) Helpers.toArray(ifaces, String.class),
                contributor,
                monitor);
        final IJCOPModel model = JCOPModelManager.getModel();
        model.scheduleNewAID(type.getAncestor(IJavaElement.PACKAGE_FRAGMENT),
                page2.getPackageAID());
        model.scheduleNewAID(type, page2.getAppletAID());
        final IWorkbench workbench = PlatformUI.getWorkbench();
        final IWorkbenchPage page = workbench.getActiveWorkbenchWindow()
                .getActivePage();
        // With an active page, selecting the new resource and opening it in the Java editor is
        // queued on the display's UI thread; failures there are only logged.
        if (page != null) {
            getShell().getDisplay().asyncExec(new Runnable() {
                public void run() {
                    try {
                        BasicNewResourceWizard.selectAndReveal(type
                                .getResource(), workbench
                                .getActiveWorkbenchWindow());
                        JavaUI.openInEditor(type);
                    } catch (Exception e) {
                        JCPlugin.log(e);
                    }
                }
            });
        }
    }

}
