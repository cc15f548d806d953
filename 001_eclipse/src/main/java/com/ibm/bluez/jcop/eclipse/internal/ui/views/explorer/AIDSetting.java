/*
 * Fixed pair of an AID, which may be null, and the element that owns it, shown as a leaf row in
 * the explorer tree.
 */
package com.ibm.bluez.jcop.eclipse.internal.ui.views.explorer;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;

public class AIDSetting {
	public final IAID aid;
	public final IJCOPElement jel;
	
	public AIDSetting(IAID aid, IJCOPElement jel) {
		this.aid = aid;
		this.jel = jel;
	}
}
