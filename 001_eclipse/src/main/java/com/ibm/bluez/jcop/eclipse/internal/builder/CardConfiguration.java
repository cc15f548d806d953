package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObject;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.IClasspathEntry;

/**
 * A CardConfiguration contains information about some smart card configuration, see
 * com.ibm.bluez.jcop.eclipse.cardconfigs extension point.
 */

public class CardConfiguration extends ExtensionObject {
	
	/**
     * The id of the extension point from which CardConfigurations are
     * generated.
     * 
     */
    public static final String EXPOINT_CARDCONFIGS = "com.ibm.bluez.jcop.eclipse.cardconfigs"; //$NON-NLS-1$
    
    /**
     * The type of extension that will be looked for when generating
     * CardConfigurations.
     * 
     */
    public static final String ELEMENT_CARDCONFIG = "cardconfig"; //$NON-NLS-1$
	
    /**
     * Set by init or internal_init; holds card API ids in declaration order.
     */
    String[] apis= null;
    
	
    protected void init(IConfigurationElement el) {
    	
        // Child cardapi elements without an id attribute are skipped.
        IConfigurationElement[] api_els = el.getChildren(CardAPI.ELEMENT_CARDAPI);
		List<String> apiList = new ArrayList<String>(api_els.length);
		String id;
		for (int i = 0; i < api_els.length; i++) {
			id = api_els[i].getAttribute("id");
			if(id != null) {
				apiList.add(id);
			}
			
		}
		// Cached in a static field shared by all instances.
		Class cl = stringClass;
        if (cl== null) {
            try {  cl = Class.forName("java.lang.String");} 
            catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
            stringClass = cl;
        }
		// Converted to a typed String[] so callers get String elements.
		apis = (String[]) Helpers.toArray(apiList, cl);
    }
    
	/**
	 * Lets a configuration be built from API ids without an extension element.
	 */
	protected void internal_init(String[] apis) {
		this.apis = apis;
	}
	
	/**
	 * The APIs as an array of Strings.
	 * 
	 * @return
	 */
	public String[] getAPIs() {
		// Returns the internal array itself, so changes by the caller affect this configuration.
		return apis;
	}
	
	
	/**
     * The classpath entries for this CardConfig.
     * 
     * @return
     */
    public IClasspathEntry[] getClassPath() {
        // A set drops duplicate entries when several APIs contribute equal entries; the order of
        // the result is not defined.
        Set cpList = new HashSet();
        CardAPI api;
        for (int i = 0; i < apis.length; i++) {
            // Ids with no matching card API are skipped.
            api = CardConfigManager.getAPI(apis[i]);
            if (api != null) {
                Helpers.addAll(cpList, api.getClasspathEntries());
            }
        }
        Class cl = classpathEntryClass;
        if (cl== null) {
            try {  cl = Class.forName("org.eclipse.jdt.core.IClasspathEntry");} 
            catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
            classpathEntryClass = cl;
        }
        return (IClasspathEntry[]) Helpers.toArray(cpList, cl);
    }
	
	/**
     * The hint for the path, the id by default. The container path is built
     * using this hint.
     */
	protected String getHint() {
		return getId();
	}
	
	/**
     * Get the path for this CardConfiguration.
     * 
     * @return
     */
    public IPath getContainerPath() {
        // For example, id "x" gives "com.ibm.bluez.jcop.eclipse.containers.cardconfig/x".
        return CardConfigurationContainerInitializer.getDefaultPath().append(getHint());
    }
    static Class stringClass;
    static Class classpathEntryClass;
}
