/*
 * A card configuration whose API list is supplied by the caller, under a fixed ID and a localized
 * name. Its hint is that ID followed by the APIs, separated by semicolons.
 */
package com.ibm.bluez.jcop.eclipse.internal.builder;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

public class CustomCardConfiguration extends CardConfiguration {
    public static final String ID = "com.ibm.bluez.jcop.eclipse.cardconfigs.custom";
    
    public CustomCardConfiguration(String[] cardAPIs) {
	super.internal_init(ID, JCPlugin.getString("customcardconfig.name"), null);
	super.internal_init(cardAPIs);
    }

    protected String getHint() {
	String[] apis = getAPIs();
	// With APIs {"a","b"}, the hint is ID + ";a;b". With no APIs, it is the bare ID.
	if (apis.length == 0)
	    return getId();
	else
	    return getId() + ";" + Helpers.join(apis, ";"); 
    }
}
