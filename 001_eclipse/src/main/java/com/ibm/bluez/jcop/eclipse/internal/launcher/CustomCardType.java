/*
 * Describes a card type that always carries the fixed custom ID and a name, which is either passed
 * in or read from the plugin's localized strings. The constructor taking a name does the real
 * work; the other two constructors delegate to it. The list-based constructor first turns each key
 * string into a Key.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IKey;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.core.Key;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CustomCardType extends CardType {
	public static final String ID = "com.ibm.bluez.jcop.eclipse.cardtypes.custom";

	public CustomCardType(
		String name,
		IAID _cmaid,
		IAID _defaid,
		String _cmpluginid,
		int _scp,
		int _scp_level,
		IKey[] _keys,
		int _iuset,
		int _maxblocksize) {

		// The first call sets the type's identity (ID, name, null); the second stores the
		// card-manager and default AIDs, plugin id, secure channel protocol and level, keys and
		// the two size values.
		internal_init(ID, name, null);
		internal_init(_cmaid, _defaid, _cmpluginid, _scp, _scp_level, _keys, _iuset, _maxblocksize);
	}

	public CustomCardType(IAID aid, IAID defaid, String id, int scp, int scp_level, List keys, int iuset, int maxblocksize) {
		this(
			JCPlugin.getString("cardtypes.custom.name"),
			aid,
			defaid,
			id,
			scp,
			scp_level,
			stringListToKeys(keys),
			iuset,
			maxblocksize);
	}

	public CustomCardType(
		IAID _cmaid,
		IAID _defaid,
		String _cmpluginid,
		int _scp,
		int _scp_level,
		IKey[] _keys,
		int _iuset,
		int _maxblocksize) {
		this(JCPlugin.getString("cardtypes.custom.name"), _cmaid, _defaid, _cmpluginid, _scp, _scp_level, _keys, _iuset, _maxblocksize);
	}

	/**
	 * Every element must be a String, or the cast throws ClassCastException. An empty list gives
	 * an empty array, and a null list fails on iterator().
	 */
	private static IKey[] stringListToKeys(List keys) {
		List list = new ArrayList();
		for (Iterator it = keys.iterator(); it.hasNext();) {
			list.add(new Key((String) it.next()));
		}
		return (IKey[]) Helpers.toArray(list, IKey.class);
	}

}
