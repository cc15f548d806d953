/*
 * Looks up card APIs and card configurations contributed through their extension points, handing
 * the search itself to ExtensionObjectFactory. Each of the four static methods first resolves the
 * Class object for CardAPI or CardConfiguration by name and caches it in a static field, so only
 * the first call of each kind loads the class. The list methods return every matching extension
 * and the id methods return one match. CardConfiguration.getClassPath relies on getAPI to turn its
 * API ids into CardAPI objects.
 */
package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObjectFactory;

/**
 * A CardConfigManager finds, make available and keeps track of CardConfigs in a plugin.
 * 
 */
public class CardConfigManager {

	/**
	 * Cached Class for CardAPI, null until the first API lookup, and shared by getAvailableAPIs
	 * and getAPI.
	 */
	static Class cardApiClass;
	/**
	 * Cached Class for CardConfiguration, null until the first configuration lookup, and shared by
	 * getAvailableCardConfigs and getCardConfig.
	 */
	static Class cardConfigClass;
	
	/**
	 * Return an array with all available CardAPIs.
	 * 
	 * @return
	 */
	public static final CardAPI[] getAvailableAPIs() {
	    Class cl = cardApiClass;
	    // On a miss the class is loaded by name, and a ClassNotFoundException is rethrown as a
	    // NoClassDefFoundError carrying its message, so callers get an Error rather than a checked
	    // exception.
	    if (cl== null) {
	        try {  cl = Class.forName("com.ibm.bluez.jcop.eclipse.internal.builder.CardAPI");} 
	        catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	        cardApiClass = cl;
	    }
	    // This reads the field that the block above has just filled, so cl2 refers to the same
	    // Class as cl and the forName branch below is not taken.
	    Class cl2 = cardApiClass;
	    if (cl2 == null) {
	        try {  cl2 = Class.forName("com.ibm.bluez.jcop.eclipse.internal.builder.CardAPI");} 
	        catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	        cardApiClass = cl2;
	    }
		// The result is cast to CardAPI[], so the factory must return an array of that runtime
		// type or the cast throws ClassCastException.
		return (CardAPI[]) ExtensionObjectFactory.getExtensions(
            CardAPI.EXPOINT_CARDAPIS, CardAPI.ELEMENT_CARDAPI, cl, cl2);
	}

	/**
	 * Return the CardAPI matching given id.
	 * 
	 * @param id
	 * @return
	 */
	public static final CardAPI getAPI(String id) {
	    Class cl = cardApiClass;
	    if (cl== null) {
	        try {  cl = Class.forName("com.ibm.bluez.jcop.eclipse.internal.builder.CardAPI");} 
	        catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	        cardApiClass = cl;
	    }
	    Class cl2 = cardApiClass;
	    if (cl2 == null) {
	        try {  cl2 = Class.forName("com.ibm.bluez.jcop.eclipse.internal.builder.CardAPI");} 
	        catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	        cardApiClass = cl2;
	    }
		// Returns the CardAPI matching the id; CardConfiguration.getClassPath treats a null result
		// as an unknown id and skips it.
		return (CardAPI) ExtensionObjectFactory.getExtension(CardAPI.EXPOINT_CARDAPIS,
				CardAPI.ELEMENT_CARDAPI, id, cl,cl2);
	}
	 /** 
     * Return an array with all available CardConfigs.
     * 
     * @return
     */
    public static final CardConfiguration[] getAvailableCardConfigs() {
        Class cl = cardConfigClass;
        if (cl== null) {
            try {  cl = Class.forName("com.ibm.bluez.jcop.eclipse.internal.builder.CardConfiguration");} 
            catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
            cardConfigClass = cl;
        }
        Class cl2 = cardConfigClass;
        if (cl2 == null) {
            try {  cl2 = Class.forName("com.ibm.bluez.jcop.eclipse.internal.builder.CardConfiguration");} 
            catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
            cardConfigClass = cl2;
        }
        return (CardConfiguration[]) ExtensionObjectFactory.getExtensions(
            CardConfiguration.EXPOINT_CARDCONFIGS, CardConfiguration.ELEMENT_CARDCONFIG, cl, cl2);
    }

    /**
     * Return the CardConfig matching given id.
     * 
     * @param id
     * @return
     */
    public static final CardConfiguration getCardConfig(String id) {
        Class cl = cardConfigClass;
        if (cl== null) {
            try {  cl = Class.forName("com.ibm.bluez.jcop.eclipse.internal.builder.CardConfiguration");} 
            catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
            cardConfigClass = cl;
        }
        Class cl2 = cardConfigClass;
        if (cl2 == null) {
            try {  cl2 = Class.forName("com.ibm.bluez.jcop.eclipse.internal.builder.CardConfiguration");} 
            catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
            cardConfigClass = cl2;
        }
        return (CardConfiguration) ExtensionObjectFactory.getExtension(CardConfiguration.EXPOINT_CARDCONFIGS,
                CardConfiguration.ELEMENT_CARDCONFIG, id, cl, cl2);
    }
}
