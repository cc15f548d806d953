package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.AID;
import com.ibm.bluez.jcop.eclipse.internal.core.Key;
import com.ibm.bluez.jcop.eclipse.internal.extensions.ExtensionObject;
import com.ibm.bluez.jcop.eclipse.internal.ui.UIUtil;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;

public class CardType extends ExtensionObject {

public static final String ELEMENT_CARDTYPE   = "cardtype";					//$NON-NLS-1$
public static final String EXPOINT_CARDTYPES  	= "com.ibm.bluez.jcop.eclipse.cardtypes";	//$NON-NLS-1$

private static final String ATTR_CMAID   	= "cmaid";							//$NON-NLS-1$
private static final String ATTR_SDAID  		= "sdaid";							//$NON-NLS-1$
private static final String ATTR_SCP  		= "scp"; 							//$NON-NLS-1$
private static final String ATTR_SECLEVEL		= "seclevel";						//$NON-NLS-1$
private static final String ATTR_CMPLUGIN 	= "cmplugin";						//$NON-NLS-1$
private static final String ATTR_IUSET		= "iuset";							//$NON-NLS-1$
private static final String ATTR_MAXBLOCKSIZE  	= "maxblocksize";			//$NON-NLS-1$
private static final String ELEMENT_KEYS		= "key";							//$NON-NLS-1$

/**
 * Reads the card settings from the cardtype element. The base class has already been initialised
 * when this runs, so getId can be used in the error messages.
 */
protected void init(IConfigurationElement element) throws CoreException
{
	String s;
	s = element.getAttribute(ATTR_CMAID);
	if (s == null)
		throw JCPlugin.newCoreException(UIUtil.msg("extensions.errors.configMissingAttr",ATTR_CMAID,getId()),null);	 //$NON-NLS-1$

	cmAid = new AID(s);

	s = element.getAttribute(ATTR_SDAID);
	if (s == null)
		sdAid = null;
	else
		sdAid = new AID(s);

	// Names not in the tables, or missing, fall back to the first entry, number 0. For example
	// "mac" gives 1 and "crmacenc" gives 19.
	scp = scpNumber (element.getAttribute (ATTR_SCP));
	lvl = lvlNumber (element.getAttribute (ATTR_SECLEVEL));

	// Both calls pass the bounds 0 and 255. Their last arguments, 255 and 250, equal
	// CardTypeManager.DEFAULT_IUSET and DEFAULT_MAXBLOCKSIZE.
	iuset = Helpers.strToNum(element.getAttribute(ATTR_IUSET),0,255,255);

	maxblocksize = Helpers.strToNum(element.getAttribute(ATTR_MAXBLOCKSIZE),0,255,250);

	cmPlugin   = element.getAttribute(ATTR_CMPLUGIN);

	// This check runs after the other fields are already assigned, so a rejected element still
	// leaves them set.
	if (cmPlugin == null)
		throw JCPlugin.newCoreException (UIUtil.msg("extensions.errors.configMissingAttr",ATTR_CMPLUGIN,getId()),null);	 //$NON-NLS-1$

	IConfigurationElement ce_keys[] = element.getChildren(ELEMENT_KEYS);
	List list = new ArrayList();
	for (int i = 0 ; i<ce_keys.length; i++) {
		// Takes the text of each nested key element. Elements without text are skipped, and text
		// that Key rejects with IllegalArgumentException is logged and dropped, so keys can be
		// fewer than the elements, or empty.
		String ks = ce_keys[i].getValue();
		if (ks != null)
		try {
			list.add (new Key (ks));
		} catch (IllegalArgumentException e) {
			JCPlugin.log(e);
		}
	}



	Class cls;
	// The IKey Class is looked up once and cached in the static keyType field.
	cls = keyType;
	if (cls == null) {
		try {
			cls = Class.forName("com.ibm.bluez.jcop.eclipse.core.IKey");
		}
		catch (java.lang.ClassNotFoundException e) { throw new java.lang.NoClassDefFoundError(e.getMessage()); }
		keyType = cls;
	}
	keys = (IKey[]) Helpers.toArray(list, cls);


}
/**
 * Sets only the card fields. The base-class metadata stays unset until
 * ExtensionObject.internal_init is also called, and until then getId and the other base getters
 * throw. The keys array is stored as given.
 */
protected void internal_init (IAID cmAid, IAID sdAid, String cmPlugin, int scp, int lvl, IKey [] keys, int iuset, int maxblocksize) {
	this.cmAid = cmAid;
	this.sdAid = sdAid;
	this.cmPlugin = cmPlugin;
	this.scp = scp;
	this.lvl = lvl;
	this.keys = keys;
	this.iuset = iuset;
	this.maxblocksize = maxblocksize;
}

public IAID getCardMangagerAID () { return cmAid; }
public IAID getSecurityDomainAID () { return sdAid; }
public String getCardManagerClass() { return cmPlugin; }
public int getSecureMessagingProtocol() { return scp; }
public int getAPDUSecurityLevel() { return lvl; }
public IKey [] getKeys() { return keys; }
public int getInitializeUpdateKeyset () { return iuset; }
public int getMaxUploadBlockSize() { return maxblocksize; }

/**
 * @return UI string for given scp number
 */
public static String scpString (int scp) {
	// Linear search over the parallel tables. scpString(7) returns "SCP_02_14", and a number not
	// in the table returns "SCP_AUTO".
	for (int i = 0; i<SCP_NUMS.length; i++)
		if (scp == SCP_NUMS[i]) return SCP_KEYS[i];

	return SCP_KEYS[0];
}
/**
 * @return number for scp UI string
 */
public static int scpNumber (String scp) {
	// The match is case-sensitive; null or an unknown name returns 0.
	for (int i = 0; i<SCP_KEYS.length; i++)
		if (SCP_KEYS[i].equals(scp)) return SCP_NUMS[i];

	return SCP_NUMS[0];
}
/**
 * @return UI string for given application security level number
 */
public static String lvlString (int lvl) {
	// lvlString(17) returns "crmac"; a number not in the table, such as 2, returns "plain".
	for (int i = 0; i<LVL_NUMS.length; i++)
		if (lvl == LVL_NUMS[i]) return LVL_KEYS[i];

	return LVL_KEYS[0];
}
/**
 * @return number for security lvl UI string
 */
public static int lvlNumber (String lvl) {
	// A null or unknown name returns 0, the number paired with "plain".
	for (int i = 0; i<LVL_KEYS.length; i++)
		if (LVL_KEYS[i].equals(lvl)) return LVL_NUMS[i];

	return LVL_NUMS[0];
}

private IAID cmAid;
private IAID sdAid;
private String cmPlugin;
private int scp;
private int lvl;
private IKey[] keys;
private int iuset;
private int maxblocksize;

/**
 * LVL_KEYS and LVL_NUMS must keep the same length and order, because each name maps to the number
 * at the same index.
 */
public static final String[] LVL_KEYS = {"plain","mac","enc","rmac","crmac","crmacenc"}; //$NON-NLS-6$
private static final int LVL_NUMS[] = { 0, 1, 3, 16, 17, 19};
/**
 * SCP_NUMS holds each entry's own index, so an SCP name converts to its position in SCP_KEYS.
 */
public static final String[] SCP_KEYS = {"SCP_AUTO","SCP_01_05","SCP_01_15","SCP_02_04","SCP_02_05","SCP_02_0A","SCP_02_0B","SCP_02_14","SCP_02_15","SCP_02_1A","SCP_02_1B"}; //$NON-NLS-11$
private static final int[] SCP_NUMS = { 0, 1, 2, 3, 4, 5, 6,  7,  8,  9,  10};





static Class keyType;
}
