/*
 * A type with tag 'd' for delegates. DELEGATE_T is the generic one with no class; the others are
 * bound to a ClazzType. All of them map to the same stack type.
 */
package com.ibm.bluez.mZc;

import com.ibm.bluez.mZc.code.StackType;

public class DelegateType extends Type {

	/** generic delegate description */
	public final static DelegateType DELEGATE_T = new DelegateType();

	private final ClazzType clazzType;

	private DelegateType() {
		super('d', 0);
		clazzType = null;
	}

	public DelegateType(ClazzType clz) {
		super('d', 0);
		// Rejecting null here means only DELEGATE_T can have a null clazzType, and toString relies
		// on that to print plain "d".
		if (clz == null)
			throw new NotSupportedException("Delegate class must not be null.");
		clazzType = clz;
	}

	@Override
	public String toString() {
		if (clazzType == null) return "d"; // this is generic delegate
		else return "d:" + clazzType.getClazzName();
	}

	public ClazzType getClazzType() {
		return clazzType;
	}

	@Override
	public StackType toStackType() {
		return StackType.dd; // generic delegate
	}
}
