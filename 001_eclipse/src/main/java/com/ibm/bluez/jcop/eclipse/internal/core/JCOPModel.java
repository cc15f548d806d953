package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPModel;
import com.ibm.bluez.jcop.eclipse.core.IJCOPModelListener;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.core.JCOPElementChangedEvent;
import com.ibm.bluez.jcop.eclipse.internal.AIDManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.ElementChangedEvent;
import org.eclipse.jdt.core.IElementChangedListener;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.operation.IRunnableWithProgress;

/**
 * Root of the JCOP model over the workspace Java model: one JCOPProject per open Java project
 * with the JCOP nature. The projects are read on first use; from then on Java element deltas
 * keep the tree up to date.
 */
public class JCOPModel extends JCOPElement implements IJCOPModel, IElementChangedListener {

	final IJavaModel jmodel;

	private final List listeners = new ArrayList();
	/**
	 * Java element to the AID to hand to the JCOP element built for it; guarded by its own lock,
	 * not by the model's.
	 */
	private final Map scheduled = new HashMap();
	private boolean open;

	public JCOPModel(IJavaModel jmodel) {
		super(null);
		this.jmodel = jmodel;
	}

	public int getType() { return TYPE_MODEL; }
	public IJavaElement getJavaElement() { return jmodel; }
	public String getElementName() { return jmodel.getElementName(); }

	/**
	 * Synchronized like elementChanged, so no delta is handled while the projects are being read.
	 * open is set first, so a failed read (logged) is not tried again.
	 */
	private synchronized void open() {
		if (open) return;
		open = true;
		try {
			IJavaProject[] jps = jmodel.getJavaProjects();
			for (int i = 0; i < jps.length; i++) {
				if (isJCOPProject(jps[i]))
					children.put(jps[i], new JCOPProject(this, jps[i]));
			}
		} catch (JavaModelException e) {
			JCPlugin.log(e);
		}
		// Only POST_CHANGE deltas, which come after the Java model has been updated.
		JavaCore.addElementChangedListener(this, ElementChangedEvent.POST_CHANGE);
	}

	private static boolean isJCOPProject(IJavaProject jp) {
		IProject p = jp.getProject();
		try {
			// A closed project, or one whose nature cannot be queried, counts as not a JCOP
			// project.
			return p.isOpen() && p.hasNature(JCPlugin.NATURE_ID);
		} catch (CoreException e) {
			return false;
		}
	}

	public IJCOPProject[] getProjects() {
		open();
		return (IJCOPProject[]) getChildren(IJCOPProject.class);
	}

	/**
	 * Projects, package fragments, compilation units and applet types map to their JCOP
	 * elements; anything else, or an element outside the model, gives null.
	 */
	public IJCOPElement find(IJavaElement element) {
		// May be called before getProjects; it opens the model itself.
		open();
		if (element == null) return null;
		IJavaElement up;
		switch (element.getElementType()) {
			case IJavaElement.JAVA_MODEL:
				return this;
			case IJavaElement.JAVA_PROJECT:
				return getChild(element);
			case IJavaElement.PACKAGE_FRAGMENT:
				// A package fragment's JCOP parent is the project: the package fragment root is
				// passed over.
				up = element.getJavaProject();
				break;
			case IJavaElement.COMPILATION_UNIT:
				up = element.getParent();
				break;
			case IJavaElement.TYPE:
				// Only types in compilation units; a binary type has no compilation unit, so
				// find(null) gives null.
				up = ((IType) element).getCompilationUnit();
				break;
			default:
				return null;
		}
		// The recursion ends at the project case, which does not recurse.
		JCOPElement parent = (JCOPElement) find(up);
		return (parent == null) ? null : parent.getChild(element);
	}

	public void scheduleNewAID(IJavaElement element, IAID aid) {
		synchronized (scheduled) {
			// A later schedule for the same element replaces the earlier one.
			scheduled.put(element, aid);
		}
	}

	/**
	 * Hands out (once) the AID scheduled for a Java element as its JCOP element is built, and
	 * registers it with the project's AID manager under the element's role.
	 */
	IAID getScheduledAID(JCOPElement el, IJavaElement jel) {
		IAID aid;
		synchronized (scheduled) {
			// Removed under the lock, so an AID is handed out at most once even when two threads
			// ask.
			aid = (IAID) scheduled.remove(jel);
		}
		if (aid != null) {
			// Registered outside the scheduled lock.
			el.project.aidmanager.insertAid(aid, el,
				(el.getType() == TYPE_PACKAGE) ? AIDManager.TYPE_PACKAGE : AIDManager.TYPE_APPLET);
			// Saving is requested so the new AID is written to the .jcop file.
			requestSave(el.project, null);
		}
		return aid;
	}

	public IAID createAID(String aid) {
		return new AID(aid);
	}

	/**
	 * Runs the runnable as one workspace operation.
	 */
	public void run(final IRunnableWithProgress r, IProgressMonitor monitor)
			throws InvocationTargetException, InterruptedException {
		try {
			jmodel.getWorkspace().run(new IWorkspaceRunnable() {
				public void run(IProgressMonitor m) throws CoreException {
					try {
						r.run(m);
					} catch (InvocationTargetException e) {
						// The InvocationTargetException leaves the workspace operation as the
						// cause of a CoreException and is unwrapped below.
						throw JCPlugin.newCoreException(null, e);
					} catch (InterruptedException e) {
						// Interruption becomes cancellation, which the workspace passes on and
						// which turns into InterruptedException below.
						throw new OperationCanceledException();
					}
				}
			}, monitor);
		} catch (OperationCanceledException e) {
			throw new InterruptedException();
		} catch (CoreException e) {
			// The runnable's own exception is rethrown as is; any other CoreException is wrapped.
			if (e.getCause() instanceof InvocationTargetException)
				throw (InvocationTargetException) e.getCause();
			throw new InvocationTargetException(e);
		}
	}

	/**
	 * Writes the project's .jcop file in a job of its own: requests also come while the
	 * resource tree is locked (delta handling) or while the project is still being built.
	 */
	void requestSave(final JCOPProject project, IProgressMonitor monitor) {
		WorkspaceJob job = new WorkspaceJob("Saving " + project.getElementName()) {
			public IStatus runInWorkspace(IProgressMonitor m) {
				project.save(m);
				return Status.OK_STATUS;
			}
		};
		// With the project as rule, saves wait for other work holding the project and run one at a
		// time per project.
		job.setRule(project.jproject.getProject());
		// A system job, not shown in the progress UI.
		job.setSystem(true);
		job.schedule();
	}

	public void addModelListener(IJCOPModelListener listener) {
		synchronized (listeners) {
			// Adding a listener twice has no effect.
			if (!listeners.contains(listener)) listeners.add(listener);
		}
	}

	public void removeModelListener(IJCOPModelListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	void fireEvent(JCOPElementChangedEvent evt) {
		Object[] ls;
		synchronized (listeners) {
			// Listeners are called on a copy outside the lock, so they may add or remove listeners
			// while being notified.
			ls = listeners.toArray();
		}
		for (int i = 0; i < ls.length; i++)
			((IJCOPModelListener) ls[i]).modelChanged(evt);
	}

	public void elementChanged(ElementChangedEvent event) {
		synchronized (this) {
			// A new Context per event; synchronized with open.
			elementChanged(event.getDelta(), new Context());
		}
	}

	protected void commit(JCOPMemento toSave, IProgressMonitor monitor) {
		// Not to be called on the model.
		throw new UnsupportedOperationException();
	}

	/**
	 * Adds and drops projects as they open, close, appear, vanish or gain or lose the JCOP
	 * nature; returns the deltas of the projects that stay, for them to handle.
	 */
	protected IJavaElementDelta[] handleElementChanged(IJavaElementDelta delta, Context context) {
		IJavaElementDelta[] deltas = delta.getAffectedChildren();
		List kids = new ArrayList();
		boolean changed = false;
		for (int i = 0; i < deltas.length; i++) {
			IJavaElement jel = deltas[i].getElement();
			// Children of the delta other than projects are ignored.
			if (jel.getElementType() != IJavaElement.JAVA_PROJECT) continue;
			IJavaProject jp = (IJavaProject) jel;
			// A REMOVED delta drops the project without asking the nature of a project that is
			// gone.
			boolean want = deltas[i].getKind() != IJavaElementDelta.REMOVED && isJCOPProject(jp);
			JCOPElement have = (JCOPElement) children.get(jp);
			if (want && have == null) {
				children.put(jp, new JCOPProject(this, jp));
				changed = true;
			} else if (!want && have != null) {
				children.remove(jp);
				// Destroyed after it is taken out of the children.
				have.destroy();
				changed = true;
			} else if (have != null && deltas[i].getKind() == IJavaElementDelta.ADDED) {
				// A project made in one workspace operation (the new project wizard) comes in
				// through the deltas of the Java operations inside it, before its files are all
				// there; its own ADDED delta comes last and brings it whole: build it again.
				have.destroy();
				children.put(jp, new JCOPProject(this, jp));
				changed = true;
			} else if (have != null) {
				// Only projects kept as they are get their delta passed down; added, dropped or
				// rebuilt ones do not.
				kids.add(deltas[i]);
			}
		}
		// One event for the model covers all projects added or dropped by this delta.
		if (changed) fireEvent(new JCOPElementChangedEvent(this));
		return (IJavaElementDelta[]) kids.toArray(new IJavaElementDelta[kids.size()]);
	}
}
