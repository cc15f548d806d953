/*
 * Follows the state of Java debug targets on behalf of registered listeners and tells each
 * listener when its target becomes suspended, running, terminated or has its launch removed. The
 * constructor subscribes to the debug plugin's event and launch notifications, and dispose
 * unsubscribes. Each listener owns a Context, and a reverse map from target to the set of Contexts
 * lets one debug event update every listener that watches that target. setTarget and triggerEvent
 * report straight away, while event batches report only the Contexts whose state changed since
 * their last report.
 */
package com.ibm.bluez.jcop.eclipse.internal.launcher;

import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IDebugEventSetListener;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchListener;
import org.eclipse.debug.core.model.IDebugElement;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.jdt.debug.core.IJavaDebugTarget;
import org.eclipse.jdt.debug.core.IJavaThread;

public class DebugEventManager implements IDebugEventSetListener, ILaunchListener {
	public DebugEventManager() {
		DebugPlugin dp = DebugPlugin.getDefault();
		dp.addDebugEventListener(this);
		dp.getLaunchManager().addLaunchListener(this);
	}

	public void dispose() {
		listeners.clear();
		DebugPlugin dp = DebugPlugin.getDefault();
		dp.removeDebugEventListener(this);
		dp.getLaunchManager().removeLaunchListener(this);
	}

	/**
	 * A new Context has no target, and nothing is reported for it until setTarget or triggerEvent
	 * is called.
	 */
	public void addListener(Listener listener) {
		Context context = new Context(listener);
		listeners.put(listener, context);
	}

	public void removeListener(Listener listener) {
		Context c = (Context) listeners.remove(listener);
		if (c != null)
			removeMapping(c.target, c);
	}

	/**
	 * Returns silently if the listener is unknown or the target is unchanged. A target with a
	 * suspended thread yields STATE_SUSPENDED plus that thread. A null target keeps the old state
	 * but still reports it.
	 */
	public void setTarget(Listener listener, IJavaDebugTarget target) {
		Context c = (Context) listeners.get(listener);
		if (c == null || Helpers.equals(c.target, target))
			return;
			
		removeMapping(c.target, c);
		c.target = target;
		addMapping(target, c);
		
		if (target != null)
			if (target.isTerminated()) {
				c.currentstate = Listener.STATE_TERMINATED;	
			} else if ((c.thread = findSuspended(target)) != null) {
				c.currentstate = Listener.STATE_SUSPENDED;
			} else
				c.currentstate = Listener.STATE_NOT_SUSPENDED;
				
		report(c);
	}

	/**
	 * Sends the current state even when it has not changed, unlike handleDebugEvents.
	 */
	public void triggerEvent(Listener listener)
	{
		Context c = (Context) listeners.get(listener);
		if (c != null)
			report(c);
	}
	
	private void addMapping(IJavaDebugTarget target, Context context) {
		if (target == null)
			return;

		Set cs = (Set) contexts.get(target);
		if (cs == null) {
			cs = new HashSet();
			contexts.put(target, cs);
		}
		cs.add(context);
	}

	/**
	 * Drops a target's set once it is empty, so the map never keeps empty sets.
	 */
	private void removeMapping(IJavaDebugTarget target, Context context) {
		if (target == null)
			return;
		Set cs = (Set) contexts.get(target);
		if (cs != null) {
			cs.remove(context);
			if (cs.isEmpty())
				contexts.remove(target);
		}
	}

	public void handleDebugEvents(DebugEvent[] events) {
		if (listeners.size() == 0)
			return;
		// Collects the touched Contexts so each is reported at most once per batch, with the state
		// computed from its target's last event.
		Set ac = new HashSet();
		for (int i = 0, n = events.length; i != n; ++i) {
			Object o = events[i].getSource();
			if (!(o instanceof IDebugElement))
				continue;
			IDebugTarget dt = ((IDebugElement) o).getDebugTarget();
			Set cs = (Set) contexts.get(dt);
			if (cs == null)
				continue;
			// The cast holds because addMapping only ever stores IJavaDebugTarget keys.
			IJavaDebugTarget jdt = (IJavaDebugTarget) dt;

			int state;
			IJavaThread thread = null;
			int kind = events[i].getKind();
			// A TERMINATE event of the target itself wins even if the target does not yet claim to be terminated.
			if (jdt.isTerminated() || ((kind & DebugEvent.TERMINATE) != 0 && o == dt)) {
				state = Listener.STATE_TERMINATED;
			} else if ((thread = findSuspended(jdt)) != null) {
				state = Listener.STATE_SUSPENDED;
			} else
				state = Listener.STATE_NOT_SUSPENDED;

			for (Iterator it = cs.iterator(); it.hasNext();) {
				Context c = (Context) it.next();
				c.currentstate = state;
				c.thread = thread;
				ac.add(c);
			}
		}

		// A listener hears nothing when the batch left its state unchanged, for example when one
		// running thread resumes while another stays suspended.
		for (Iterator it = ac.iterator(); it.hasNext();) {
			Context c = (Context) it.next();
			if (c.laststate != c.currentstate)
				report(c);
		}
	}

	/**
	 * laststate is updated before the callback runs. A thread is passed only for STATE_SUSPENDED,
	 * so a stale thread from an earlier suspension is never handed on.
	 */
	private void report(Context c) {
		c.laststate = c.currentstate;
		c.listener.handleDebugEvent(c.currentstate, c.currentstate == Listener.STATE_SUSPENDED ? c.thread : null);
	}

	/**
	 * Returns the first suspended thread in getThreads order. If getThreads fails, the exception
	 * is logged and null is returned, the same as when no thread is suspended.
	 */
	public static IJavaThread findSuspended(IJavaDebugTarget target) {
		IThread[] threads;
		try {
			threads = target.getThreads();
		} catch (DebugException e) {
			JCPlugin.log(e);
			return null;
		}
		for (int i = 0; i < threads.length; ++i) {
			if (threads[i].isSuspended())
				return (IJavaThread) threads[i];
		}
		return null;
	}
		
	public void launchRemoved(ILaunch launch)
	{
		IDebugTarget dt = launch.getDebugTarget();
		Set set = (Set)contexts.get(dt);
		// Copies the set first, because removeMapping changes the set and may remove it while the
		// loop runs.
		Context[] cs = (Context[])Helpers.toArray(set, Context.class);
		for (int i = 0; i < cs.length; ++i)
		{
			cs[i].currentstate = Listener.STATE_LAUNCHREMOVED;
			removeMapping(cs[i].target, cs[i]);
			cs[i].target = null;
		}
		// Reports only after every mapping is cleared, so listeners see their target already
		// detached.
		for (int i = 0; i < cs.length; ++i)
			report(cs[i]);
	}

	public void launchAdded(ILaunch launch) {}
	public void launchChanged(ILaunch launch) {}

	/**
	 * Maps each listener to its Context.
	 */
	private final Map listeners = new HashMap();
	/**
	 * Maps each watched target to the set of Contexts watching it.
	 */
	private final Map contexts = new HashMap();

	public interface Listener {
		public static final int STATE_SUSPENDED = 1;
		public static final int STATE_NOT_SUSPENDED = 2;
		public static final int STATE_TERMINATED = 3;
		public static final int STATE_LAUNCHREMOVED = 4;
		public static final int STATE_USERBASE = 10;
		
		public void handleDebugEvent(int state, IJavaThread suspendedthread);
	}

	private static class Context {
		public Context(Listener listener) {
			this.listener = listener;
		}
		public final Listener listener;
		public int laststate = STATE_NOTREPORTED;
		public int currentstate;
		public IJavaThread thread;
		public IJavaDebugTarget target = null;
	}
	
	/**
	 * Zero matches none of the listener states, so the first state computed for a Context always
	 * counts as a change.
	 */
	private static final int STATE_NOTREPORTED = 0;
}
