/*
 * Holds the keys that code such as SimpleStatus passes to JCPlugin.getString to fetch localized
 * text. The keys share the "common." prefix and are plain constants with no behavior.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui;

/**
 * Localizable resource String key constants.
 */
public interface IResourceConstants {

    /**
     * The only constant here without the "common." prefix. Unlike the others, it is a bundle
     * identifier rather than a message key.
     */
    public static final String BUNDLE_ID = "com.ibm.bluez.jcop.eclipse.internal.ui.jcop";

    public static final String NO_FURTHER_INFO = "common.NoFurtherInfo";
    public static final String PACKAGE = "common.Package";
    public static final String PACKAGE_AID = "common.PackageAID";
    public static final String PACKAGE_VERSION = "common.PackageVersion";
    public static final String APPLET = "common.Applet";
    public static final String APPLET_AID = "common.AppletAID";
    public static final String BROWSE = "common.Browse";
    public static final String NOT_A_JCOP_PROJECT = "common.NotAJCOPProject";
    public static final String NOT_A_JCOP_RESOURCE = "common.NotAJCOPResource";
    public static final String ERROR_PROCESSING_2 = "common.ErrorProcessing.2";
    public static final String UP = "common.Up";
    public static final String DOWN = "common.Down";
    public static final String EDIT = "common.Edit";
    public static final String REMOVE = "common.Remove";
    public static final String ADD = "common.Add";
    public static final String AID = "common.AID";
    public static final String INITIALIZING = "common.Initializing";
    public static final String EMPTY = "common.Empty";
    public static final String DEFAULT = "common.Default";
    public static final String NOT_SET = "common.NotSet";
    public static final String UNKNOWN = "common.Unknown";
    /**
     * The constant name and its key differ: WORKBENCH looks up "common.Workspace". Search for the
     * key string, not the name, when matching entries in the resource file.
     */
    public static final String WORKBENCH = "common.Workspace";
    public static final String WEBSITE_URL = "common.WebsiteURL";

}
