/*
 * Supplies the card types declared on the cardtypes extension point, plus fallback defaults.
 * getCardTypes and getCardType delegate to ExtensionObjectFactory with CardType as both the
 * required type and the default class, so a cardtype element without a class attribute yields a
 * plain CardType. getDefault takes the first declared type, or builds a CustomCardType from the
 * constants here when none loads.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.core.Key;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObjectFactory;

public class CardTypeManager {

public static final String DEFAULT_CMAID = "A000000003000000"; //$NON-NLS-1$
/**
 * Assigned in the static block from the card manager class looked up there; if that class cannot
 * be found, initialising this class fails with NoClassDefFoundError.
 */
public static final String DEFAULT_CMPLUGIN;
/**
 * Used by getDefault's fallback; the three keys share one value string and differ only in their
 * second field.
 */
public static final IKey [] DEFAULT_KEYSET = {
	new Key("255/1/DES-ECB/404142434445464748494A4B4C4D4E4F"),	//$NON-NLS-1$
	new Key("255/2/DES-ECB/404142434445464748494A4B4C4D4E4F"),	//$NON-NLS-1$
	new Key("255/3/DES-ECB/404142434445464748494A4B4C4D4E4F")	//$NON-NLS-1$
};
public static final int DEFAULT_IUSET = 255;
public static final int DEFAULT_MAXBLOCKSIZE = 250;

static Class cardManagerType;

static {
	Class cls;
	cls = cardManagerType;
	if (cls == null) {
		try {
			cls = Class.forName("com.ibm.jc.CardManager");
		}
		catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
		cardManagerType = cls;
	}
	DEFAULT_CMPLUGIN = cls.getName();
}

static Class cardTypeType;
public static final CardType [] getCardTypes() {

	Class cls1;
	cls1 = cardTypeType;
	if (cls1 == null) {
		try {
			cls1 = Class.forName("com.ibm.bluez.jcop.eclipse.internal.launcher.CardType");
		}
		catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
		cardTypeType = cls1;
	}

	Class cls;
	cls = cardTypeType;
	if (cls == null) {
		try {
			cls = Class.forName("com.ibm.bluez.jcop.eclipse.internal.launcher.CardType");
		}
		catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
		cardTypeType = cls;
	}
	// cls1 serves as the required type and cls as the default class; both hold the CardType class.
	return (CardType[]) ExtensionObjectFactory.getExtensions (
		CardType.EXPOINT_CARDTYPES, CardType.ELEMENT_CARDTYPE, cls1, cls);
}
public static final CardType getCardType (String id) {

	Class cls1;
	cls1 = cardTypeType;
	if (cls1 == null) {
		try {
			cls1 = Class.forName("com.ibm.bluez.jcop.eclipse.internal.launcher.CardType");
		}
		catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
		cardTypeType = cls1;
	}

	Class cls;
	cls = cardTypeType;
	if (cls == null) {
		try {
			cls = Class.forName("com.ibm.bluez.jcop.eclipse.internal.launcher.CardType");
		}
		catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
		cardTypeType = cls;
	}
	// Returns null when no valid cardtype element has this id.
	return (CardType) ExtensionObjectFactory.getExtension (
		CardType.EXPOINT_CARDTYPES, CardType.ELEMENT_CARDTYPE, id, cls1, cls);
}
public static CardType getDefault () {
	CardType []ctypes = getCardTypes();
	// The first type in registry order becomes the default.
	if (ctypes.length > 0) return ctypes[0];
	// Both the card manager and the security domain AID use DEFAULT_CMAID. The zeros for protocol
	// and level are the first table entries, "SCP_AUTO" and "plain".
	return new CustomCardType(
			new AID (DEFAULT_CMAID),
			new AID (DEFAULT_CMAID),
			DEFAULT_CMPLUGIN,
			0,0, DEFAULT_KEYSET, DEFAULT_IUSET,
			DEFAULT_MAXBLOCKSIZE
		);
}
}
