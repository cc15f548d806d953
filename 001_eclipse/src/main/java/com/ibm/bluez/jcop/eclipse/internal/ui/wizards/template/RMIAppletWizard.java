/*
 * Wizard for an RMI-style Java Card applet: finish first creates SampleInterface, extending
 * java.rmi.Remote, in the target package, then creates the applet implementing it. The applet's
 * contributor adds a Dispatcher field, a private constructor that exports the applet and registers
 * an RMIService for command processing, an install method, a process method that forwards every
 * APDU to the dispatcher, and a sampleMethod matching the interface's method.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public class RMIAppletWizard extends AbstractAppletWizard {

    /**
     * The members depend on each other: the constructor assigns the dispatcher field that
     * contributeFields declares, and process uses it.
     */
    private static class RMIAppletMethodContributor implements IMemberContributor {
        RMIAppletMethodContributor() {}

        public String[] contributeFields(String qualifiedTypeName, IImportsManager imports) {
            return new String[] {
                "private " + imports.addImport("javacard.framework.service.Dispatcher") + " dispatcher;"
            };
        }

        public String[] contributeMethods(String qualifiedTypeName, IImportsManager imports) {
            return new String[] {
                /*
                 * constructor
                 */
                getConstructor(qualifiedTypeName, imports),

                /* 
                 * install method
                 */
                getInstallMethod(qualifiedTypeName, imports),

                /*
                 * process method
                 */
                getProcessMethod(imports),

                "public void sampleMethod() {}"
            };
        }

        /**
         * The Dispatcher is sized for one service, and the RMIService wrapping this applet is
         * added in the PROCESS_COMMAND phase, so incoming commands are handled through RMI.
         */
        public static String getConstructor(String qualifiedTypeName, IImportsManager imports) {
            return "private "
            + imports.addImport(qualifiedTypeName) + "() {"
            + imports.addImport("javacard.framework.service.CardRemoteObject") + ".export(this);"
            + "dispatcher = new " + imports.addImport("javacard.framework.service.Dispatcher") + "((short)1); "
            + "dispatcher.addService(new " + imports.addImport("javacard.framework.service.RMIService") + "(this), "
            + imports.addImport("javacard.framework.service.Dispatcher") + ".PROCESS_COMMAND);"
            + "}";
        }

        /**
         * Same registration as the basic install: the AID length sits at bOffset and the AID
         * follows it.
         */
        public static String getInstallMethod(String qualifiedTypeName, IImportsManager imports) {
            return 
            "public static void install(byte[] bArray, short bOffset, byte bLength) {"
            + "new " + imports.addImport(qualifiedTypeName)
            + "().register(bArray, (short) (bOffset + 1), bArray[bOffset]);"
            + "}";
        }

        public static String getProcessMethod(IImportsManager imports) {
            return 
            "public void process("
            + imports.addImport("javacard.framework.APDU") +" apdu) {"
            + "dispatcher.process(apdu);"
            + "}";
        }
    }

    public RMIAppletWizard() {
        super(new RMIAppletMethodContributor());
    }

    /**
     * The interface is built with its own contributor and its own imports manager, so its
     * RemoteException import stays in that file.
     */
    public void finish(IProject prj, String src, String pkg, String typeName,
            List ifaces, IProgressMonitor monitor) throws CoreException {
        createType(prj, src, pkg, "SampleInterface", 
            true, null,
            new String[] { "java.rmi.Remote" },
            new IMemberContributor() {

        /*
         * (non-Javadoc)
         * 
         * @see com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template.IMemberContributor#contributeFields(java.lang.String,
         *      com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template.IImportsManager)
         */
        public String[] contributeFields(String qualifiedTypeName,
                IImportsManager imports) {
            return new String[0];
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template.IMemberContributor#contributeMethods(java.lang.String,
         *      com.ibm.bluez.jcop.eclipse.internal.ui.wizards.template.IImportsManager)
         */
                public String[] contributeMethods(
                        String qualifiedTypeName,
                        IImportsManager imports) {
                    return new String[] { "public void sampleMethod() throws " + imports.addImport("java.rmi.RemoteException") + ";" };
                }
            },
                monitor);

        // ifaces is changed in place, so callers must pass a mutable list; adding the interface
        // here makes the applet implement SampleInterface, whose sampleMethod the contributor
        // supplies.
        ifaces.add(pkg + ".SampleInterface");
        super.finish(prj, src, pkg, typeName, ifaces, monitor);
    }
}
