package com.ibm.bluez.jcop.eclipse.internal.ui.views.shell;

import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A rule that conflicts only with itself: jobs sharing one instance run one at a time.
 */
public class MutexRule implements ISchedulingRule {

	public boolean contains(ISchedulingRule rule) {
		// Identity, not equality: two instances never conflict or contain each other.
		return rule == this;
	}

	public boolean isConflicting(ISchedulingRule rule) {
		return rule == this;
	}
}
