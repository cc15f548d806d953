package com.ibm.bluez.jcop.eclipse.internal.util;

/**
 * A holder for one object, to pass a result out of a call or a runnable; empty (null) at first.
 */
public class Pointer {

	private Object target;

	public Object pointsTo() {
		return target;
	}

	/**
	 * Replaces what is held; passing null empties the holder again.
	 */
	public void bend(Object target) {
		this.target = target;
	}
}
