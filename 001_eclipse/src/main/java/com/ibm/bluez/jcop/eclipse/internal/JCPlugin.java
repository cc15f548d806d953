package com.ibm.bluez.jcop.eclipse.internal;

import com.ibm.bluez.jcop.eclipse.internal.launcher.DebugEventManager;
import com.ibm.bluez.jcop.eclipse.internal.launcher.ReaderManager;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle.
 * <p>
 * All access to the singleton instance of this plug-in is provided by
 * static convenience methods.
 */
public class JCPlugin extends AbstractUIPlugin {
    /** the jcp plugin identifier */
    public static final String PLUGIN_ID = "com.ibm.bluez.jcop.eclipse";

    /**
     * The JCOP nature ID.
     */
    public static final String NATURE_ID = PLUGIN_ID + ".jcopnature";

    /** the jcp builder id. */
    public static final String BUILDER_ID = "com.ibm.bluez.jcop.eclipse.jcopbuilder";

    /**
     * the jcp validation marker id.
     */
    public static final String MARKER_ID = "com.ibm.bluez.jcop.eclipse.jcopmarker";

    /**
     * the card configuration container id.
     */
    public static final String CARD_CONFIG_CONTAINER_ID = "com.ibm.bluez.jcop.eclipse.containers.cardconfig";

    /**
     * Id of the source path computer for Java Card launches.
     */
    public static final String JAVACARD_SOURCEPATH_COMPUTER = "com.ibm.bluez.jcop.eclipse.sourcepathcomputers.javacard";

    /**
     * the JCOP launch configuration type
     */
    public static final String JAVACARD_LAUNCHCONFIGTYPE_ID = "com.ibm.bluez.jcop.eclipse.launcher";

    /**
     * the singleton instance of this plug-in.
     */
    private static JCPlugin plugin;

    /**
     * the resource bundle for this plug-in, may be null if none could be loaded.
     */
    private ResourceBundle resourceBundle;

    /**
     * Indicates if the license check failed for the current session. Can only be reset by
     * shutting down the IDE.
     */
    private boolean licenseFailed;

    /**
     * The debug event manager.
     */
    private DebugEventManager dbeman;

    /**
     * Constructs a new instance of this plug-in. A single instance is
     * constructed and life-cycled in this fashion.
     */
    public JCPlugin() {
        super();
        // The singleton is recorded during construction, so getDefault works before start.
        plugin = this;

        try {
            // A missing bundle is logged and tolerated; getString then falls back to returning the
            // key.
            resourceBundle = ResourceBundle.getBundle(
                    "com.ibm.bluez.jcop.eclipse.internal.ui.jcop");
        } catch (MissingResourceException e) {
            log(e);
            resourceBundle = null;
        }

        licenseFailed = false;
    }

    /**
     * @see Plugin#start(BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        dbeman = new DebugEventManager();
    }

    /**
     * @see Plugin#stop(BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        // Shutdown order: readers first, then debug events, then pending file deletions.
        ReaderManager.dispose();

        if (dbeman != null) {
            dbeman.dispose();
            dbeman = null;
        }
        processDeletionRequests();

        super.stop(context);
    }

    /**
     * Returns the singleton of the JC plugin.
     * @return the plugin singleton
     */
    public static JCPlugin getDefault() {
        return plugin;
    }

    /**
     * Returns the resource string with the given key from the default
     * resource bundle, or the key if not available.
     *
     * @param key the resource key
     * @return the resource string or the key itself if it could not be found
     */
    public static String getString(String key) {
        // Returns the key itself when there is no bundle or no entry, so UI text never becomes
        // null.
        ResourceBundle bundle = JCPlugin.getDefault().getResourceBundle();
        try {
            return (bundle != null) ? bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            log(e);
            return key;
        }
    }

    public static ImageDescriptor getImage (String path) {
        try {
            //! this is currently also performed each time an image is retrieved, so find a way to cache.
            return ImageDescriptor.createFromURL(new URL(JCPlugin.getDefault().getBundle().getEntry("/"),path));
        } catch (MalformedURLException e) {
            return null;
        }

    }

    /**
     * Returns the plugin's resource bundle,
     */
    public ResourceBundle getResourceBundle() {
        return resourceBundle;
    }

    /**
     * Returns the debug event manager.
     */
    public static DebugEventManager getDebugEventManager() {
        return JCPlugin.getDefault().dbeman;
    }

    /**
     * Logs a Throwable.
     * @param t throwable to log
     */
    public static void log(Throwable t) {
        int_log(t);
    }

    /**
     * Logs a Throwable and returns the status that was logged. For a CoreException
     * its own status is used.
     */
    private static IStatus int_log(Throwable t) {
        // A CoreException keeps its own status; other throwables are wrapped in an ERROR status.
        IStatus status = null;
        if (t instanceof CoreException) {
            status = ((CoreException)t).getStatus();
        } else {
            String message = t.getLocalizedMessage();
            if (message == null) {
                message = t.getMessage();
            }
            status = JCPlugin.newStatus(message, t);
        }

        JCPlugin.getDefault().getLog().log(status);

        return status;
    }

    /**
     * A null message is replaced by a generic localized text, so the status always has a message.
     */
    public static IStatus newStatus(String message, Throwable t) {
        if (message == null) {
            message = JCPlugin.getString("common.NoFurtherInfo");
        }

        return new Status(IStatus.ERROR, JCPlugin.PLUGIN_ID, 0, message, t);
    }

    public static IStatus newStatus(Throwable t) {
        return JCPlugin.newStatus(t == null ? null : t.getMessage(), t);
    }

    public static CoreException newCoreException(String message, Throwable t) {
        if (message == null) {
            if (t != null) {
                message = t.getMessage();
            }
        }
        // initCause also links t as the Java cause. It may throw if the exception already has a
        // cause.
        return (CoreException) new CoreException(JCPlugin.newStatus(message, t)).initCause(t);
    }

    /**
     * Logs a Throwable and converts it to a CoreException when needed.
     *
     * @param t
     * @return the CoreException bound to the Throwable
     */
    public  static CoreException logForRethrow(Throwable t) {
        // Always logs. A CoreException is returned as it is; anything else is wrapped with the
        // logged status.
        if (t instanceof CoreException) {
            JCPlugin.int_log(t);
            return (CoreException) t;
        } else {
            return (CoreException) new CoreException(JCPlugin.int_log(t)).initCause(t);
        }
    }

    /**
     * Returns the base location of the plugin, a directory
     */
    public static IPath getBasePath() {
        return getBasePath(JCPlugin.getDefault().getBundle());
    }

    /**
     * Returns the base location of the plugin, a directory,
     * but with a supplied Bundle.
     */
    public static IPath getBasePath(Bundle bundle) {
        // determine the base directory
        IPath instance = null;
        try {
            // Falls back to an empty path if the bundle root cannot be resolved locally; callers
            // must handle Path.EMPTY.
            instance = Helpers.urlToPath(Platform.asLocalURL(bundle.getEntry("/")));
        } catch (IOException ioe) {
            JCPlugin.log(ioe);
            instance = Path.EMPTY;
        }
        return instance;
    }

    /**
     * Ensures that all preconditions for proceeding an operation—such as
     * validity of the license and possibly activation—are met,
     * and raises an exception if not. Because this may require activation and so the
     * launch of an Eclipse wizard, which can only be initiated from a UI thread,
     * <tt>shell</tt> should be a non-null objects from that thread. If null, only
     * a validity check is performed and neither UI-blocking GUI nor activation
     * is possible.
     */
    public static void checkLicense(Shell shell) {
        // Once a UI check has failed, every later call throws until restart, even with a shell.
        if (JCPlugin.getDefault().licenseFailed == false) {
            if (shell != null) {
                if (int_checkLicense(shell)) {
                    return;
                } else {
                    JCPlugin.getDefault().licenseFailed = true;
                }
            } else {
                // Without a shell, only the stored token is checked; no wizard is shown and
                // licenseFailed is not changed.
                if (int_checkLicense() == 0) {
                        return;
                    }
                }
            }
        // Reached on any failed check.
        throw new RuntimeException(JCPlugin.getString("license.errorstring"));
    }

    /**
     * Returns 0 if the license is valid, 1 if it has expired and 2 if it is invalid.
     */
    private static int int_checkLicense() {
        // Returns 2 unless the stored preference equals the fixed token; this method never returns
        // 1.
        String token = JCPlugin.getDefault().getPluginPreferences().getString("com.ibm.bluez.jcop.eclipse.token");

        if (!"23cb832f9bc9c8bffe21d53e8f02e5bc".equals(token))
            return 2;

        return 0;
    }

    /**
     * Loops until the token check passes. From the second pass on, the user is asked whether to
     * continue, and declining returns false.
     */
    private static boolean int_checkLicense(Shell shell) {
        boolean first = true;
        int icl = 0;

        /**
         * We check the license, and, if this fails, loop around it. The first time
         * no warning is shown. Every later time a warning is shown that lets the user
         * choose whether to abort or to proceed, and the wizard is invoked again.
         */
        while ((icl = int_checkLicense()) != 0) {
            if (first) {
                first = false;
            } else {
                LicenseWizard.WarningRunner wr = new LicenseWizard.WarningRunner(true, "license.warning");
                wr.shell = shell;
                // syncExec blocks until the dialog is answered, so goahead is set before it is
                // read.
                shell.getDisplay().syncExec(wr);
                if (wr.goahead == false)
                    return false;
            }

            // Expiry is final: the user is warned and no retry happens.
            if (icl == 1) {
                LicenseWizard.WarningRunner wr = new LicenseWizard.WarningRunner(false, "license.timebomb");
                wr.shell = shell;
                shell.getDisplay().syncExec(wr);
                return false;
            }

            if (icl == 2) {
                // Opens the license wizard on the UI thread, then the loop re-checks the token.
                shell.getDisplay().syncExec(

                        new Runnable() {
                            public void run() {
                                (new WizardDialog(shell, new LicenseWizard())).open();
                            }
                        });
        }
        }

        return true;
    }

    /**
     * The fabkey file and address file chosen on the simulation configuration page for this
     * session; null stands for the simulator's default ones.
     */
    private static String fabkeyFile;
    private static String fabkeyAdressFile;

    /**
     * Default fabkey and address files, next to the simulator in simuls/nJCOP/&lt;os&gt;/&lt;arch&gt;.
     */
    private static final String DEFAULT_FABKEY_FILE = "default_fabkey.dat";
    private static final String DEFAULT_ADRESS_FILE = "default_fabkey.adr";

    /**
     * The fabkey file chosen for the next simulator launch, or null when none is chosen.
     */
    public static String getFabkeyFile() {
        return fabkeyFile;
    }

    public static void setFabkeyFile(String file) {
        fabkeyFile = file;
    }

    public static void setFabkeyAdressFile(String file) {
        fabkeyAdressFile = file;
    }

    /**
     * The fabkey file to read and edit: the chosen one, else the simulator's default.
     */
    public static String getFabkeyFileName() {
        return (fabkeyFile != null) ? fabkeyFile : simulatorFile(DEFAULT_FABKEY_FILE);
    }

    /**
     * The fabkey address list to use: the chosen one, else the simulator's default.
     */
    public static String getAdressFileName() {
        return (fabkeyAdressFile != null) ? fabkeyAdressFile : simulatorFile(DEFAULT_ADRESS_FILE);
    }

    private static String simulatorFile(String name) {
        return getBasePath().append("simuls").append("nJCOP").append(Platform.getOS())
                .append(Platform.getOSArch()).append(name).toOSString();
    }

    /**
     * Returns a path in the plugin's state location that does not exist yet.
     */
    public static IPath createTemp(String prefix) {
        // Appends random 4-digit suffixes until a name is unused. The name is not reserved, so
        // another caller could take it before use.
        IPath state = JCPlugin.getDefault().getStateLocation();

        IPath tmp;
        do {
            tmp = state.append(prefix + Helpers.rndNumStr(4));
        } while (tmp.toFile().exists());

        return tmp;
    }

    /**
     * Files and folders to delete when the plugin stops.
     */
    private final Set deleteRequests = new HashSet();

    /**
     * Marks a file for deletion at Eclipse's shutdown. Double files
     * are ignored.
     */
    private void addDeletionRequest(IPath file) {
        // Backed by a set, so registering the same path twice has no extra effect.
        deleteRequests.add(file);
    }

    public static void deleteOnExit(IPath file) {
        // Null is rejected here, so processDeletionRequests can call toFile on every entry.
        if (file == null)
            throw new IllegalArgumentException();
        JCPlugin.getDefault().addDeletionRequest(file);
    }

    /**
     * Deletes all registered files, or marks them for deletion at exit if that fails.
     */
    private void processDeletionRequests() {
        // Runs from stop; the set is cleared afterwards so nothing is deleted twice.
        for (Iterator it = deleteRequests.iterator(); it.hasNext();)
            delete(((IPath)it.next()).toFile());
        deleteRequests.clear();
    }

    private void delete(File file) {
        // Contents are deleted first because File.delete fails on a non-empty directory. A null
        // listing (I/O error) is skipped.
        if (file.isDirectory()) {
            File[] ls = file.listFiles();
            if (ls != null)
                for (int i = 0; i < ls.length; i++)
                    delete(ls[i]);
            }
        // Anything that cannot be deleted now is retried when the JVM exits.
        if (!file.delete())
            file.deleteOnExit();
        }
}
