/*
 * Forms the JCOP node for one Java project. It reads the project's ".jcop" file into a memento,
 * builds a JCOPPackage for each source package fragment, and writes the tree back to that file in
 * save. It owns the AIDManager that its packages register their AIDs with. handleElementChanged
 * descends from package-fragment-root deltas to package-fragment deltas, adds or removes package
 * children, and returns the collected deltas. It also holds a project-level debug component
 * option.
 */
package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IJCOPProject;
import com.ibm.bluez.jcop.eclipse.core.JCOPElementChangedEvent;
import com.ibm.bluez.jcop.eclipse.internal.AIDManager;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaModelException;

public class JCOPProject extends JCOPElement implements IJCOPProject {

	protected final IJavaProject jproject;
	protected final AIDManager aidmanager;

	private int debugComponent;

	public JCOPProject(JCOPModel parent, IJavaProject jproject) {
		super(parent);
		this.jproject = jproject;
		// Created before buildModel, because each JCOPPackage constructor registers its AID
		// through project.aidmanager.
		this.aidmanager = new AIDManager();
		JCOPMemento memento = initMemento(jproject);
		buildModel(memento);
	}

	public int getType() { return TYPE_PROJECT; }
	public IJavaElement getJavaElement() { return jproject; }
	public String getElementName() { return jproject.getElementName(); }

	/**
	 * Builds a fresh memento at version 2, commits the whole tree into it, then overwrites or
	 * creates ".jcop". A CoreException is logged, not thrown.
	 */
	public void save(IProgressMonitor monitor) {
		IFile file = getDotJcopFile(jproject);
		JCOPMemento memento = JCOPProject.basicMemento();
		commit(memento, monitor);
		try {
			if (file.exists()) file.setContents(memento.save(), true, false, monitor);
			else file.create(memento.save(), true, monitor);
		}
		catch(CoreException e) { JCPlugin.log(e); }
	}

	static Class packageClass;
	public IJCOPPackage[] getPackages() {
		Class cls = packageClass;
		if (cls == null) {
			try {
				cls = Class.forName("com.ibm.bluez.jcop.eclipse.core.IJCOPPackage");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			packageClass = cls;
		}
		return (IJCOPPackage[])getChildren(cls);
	}

	protected void buildModel(JCOPMemento memento) {
		// Clearing makes a rebuild replace the children instead of merging with them; if the
		// fragments cannot be read, the project is left with no packages.
		children.clear();
		IPackageFragment[] pfs = null;
		try {
			pfs = jproject.getPackageFragments();
		} catch (JavaModelException e) {
			JCPlugin.log(e);
			return;
		}
		//DEBUG_COMP
		Integer idc = memento.getInteger("debug_comp");
		if (idc != null) {
			this.debugComponent = idc.intValue();
		}

		for (int i = 0; i < pfs.length; i++) {
			try {
				// Only source fragments become packages, so binary ones are skipped; a failure on
				// one fragment is logged and the loop goes on.
				if (pfs[i].getKind() == IPackageFragmentRoot.K_SOURCE) {
					children.put(pfs[i], new JCOPPackage(this, pfs[i], JCOPMemento.getChild(memento, "package", pfs[i].getElementName(), true)));
				}
			} catch (JavaModelException e) {
				JCPlugin.log(e);
			}
		}
	}

	protected void commit(JCOPMemento memento, IProgressMonitor monitor) {
		memento.putInteger("debug_comp", debugComponent);
		commitKids(memento, "package", monitor);
	}

    static Class elementDeltaClass;
	/**
	 * Only package-fragment-root deltas are descended; the deltas gathered below are converted to
	 * an IJavaElementDelta array through the lazily loaded class.
	 */
	protected IJavaElementDelta[] handleElementChanged(IJavaElementDelta delta, Context context) {
		List changedKids = new ArrayList();
		IJavaElementDelta[] pkgdeltas = delta.getAffectedChildren();
		for (int i = 0; i < pkgdeltas.length; i++) {
			if (pkgdeltas[i].getElement().getElementType() == IJavaElement.PACKAGE_FRAGMENT_ROOT) {
				__handleElementChanged(pkgdeltas[i], changedKids, context);
			}
		}
		Class cls = elementDeltaClass;
		if (cls == null) {
			try {
				cls = Class.forName("org.eclipse.jdt.core.IJavaElementDelta");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			elementDeltaClass = cls;
		}
		return (IJavaElementDelta[])Helpers.toArray(changedKids, cls);
	}

	/**
	 * Follows the same add, remove and move steps as JCOPPackage uses for compilation units. Every
	 * child delta of the root, including the ones skipped here, is added to kids.
	 */
	private void __handleElementChanged(IJavaElementDelta delta, List kids, Context context) {
		IJavaElementDelta[] deltas = delta.getAffectedChildren();
		for (int i = 0; i < deltas.length; i++) {
			IJavaElement jel = deltas[i].getElement();
			if (jel.getElementType() != IJavaElement.PACKAGE_FRAGMENT) continue;
			IPackageFragment pf = (IPackageFragment)jel;
			context.currentElement = pf;
			int flags = deltas[i].getFlags();
			switch (deltas[i].getKind()) {
				case IJavaElementDelta.ADDED:
					try {
						// On top of the type check, a fragment is added only if it is a source
						// fragment that is not yet a child; a JavaModelException from getKind is
						// swallowed, so that delta is ignored.
						if (jel.getElementType() == IJavaElement.PACKAGE_FRAGMENT &&
								((IPackageFragment)jel).getKind() == IPackageFragmentRoot.K_SOURCE &&
								!children.containsKey(jel)) {
							JCOPPackage jcpkg = new JCOPPackage(this, pf, null);
							children.put(jel, jcpkg);
							model.fireEvent(new JCOPElementChangedEvent(this));
							if ((flags & IJavaElementDelta.F_MOVED_FROM) != 0) {
								context.movedFromElement = deltas[i].getMovedFromElement();
								context.movedToElement = pf;
								jcpkg.finishMove(context);
							}
						}
					} catch (JavaModelException e) {
					}
					break;
				case IJavaElementDelta.REMOVED:
					JCOPPackage jcpkg = (JCOPPackage)children.get(jel);
					if (jcpkg != null) {
						children.remove(jel);
						model.fireEvent(new JCOPElementChangedEvent(this));
						if ((flags & IJavaElementDelta.F_MOVED_TO) != 0) {
							context.movedFromElement = pf;
							context.movedToElement = deltas[i].getMovedToElement();
							// Runs before destroy, so the AID and version are in the movemap
							// before doDestroy unregisters the AID.
							jcpkg.prepMove(context);
						}
						jcpkg.destroy();
					}
					break;
			}
		}
		kids.addAll(Arrays.asList(deltas));
	}

	public int getOption(int option) {
		if (option == OPT_DEBUG_COMPONENT) {
			return debugComponent;
		}
		return super.getOption(option);
	}

	public void setOption(int option, int setting, IProgressMonitor monitor) {
		if (option == OPT_DEBUG_COMPONENT) {
			if (debugComponent != setting) {
				debugComponent = setting;
				this.requestSave(monitor);
				touch(monitor);
				model.fireEvent(new JCOPElementChangedEvent(this));
			}
		}
		else {
			super.setOption(option, setting, monitor);
		}
	}

	private static IFile getDotJcopFile(IJavaProject jprj) {
		return jprj.getProject().getFile(".jcop");
	}

	private static JCOPMemento initMemento(IJavaProject jprj) {
		IFile jcopFile = getDotJcopFile(jprj);
		// refresh to make sure the .jcop file is actually present.
		if (!jcopFile.getWorkspace().isTreeLocked()) {
			try {
				jcopFile.refreshLocal(IResource.DEPTH_ZERO, null);
			} catch (CoreException e) {
				JCPlugin.log(e);
			}
		}
		JCOPMemento memento = null;
		// A missing or inaccessible file, or a read error, leads to the basic memento below.
		if (jcopFile.isAccessible()) {
			try {
				memento = JCOPMemento.create(jcopFile.getContents());
			} catch(CoreException e) {
				JCPlugin.log(e);
				memento = null;
			}
		}
		if (memento == null) {
			memento = basicMemento();
		}
		Integer v = memento.getInteger("version");
		// A file stored with version 1, or with no version, is replaced by an empty basic memento,
		// so all of its package settings fall back to their defaults.
		if (v == null || v.intValue() < 2) {
			// unversioned or older mementos are discarded
			memento = JCOPProject.basicMemento();
		}
		return memento;
	}

	/**
	 * Root type "jcop.project" at version 2, the lowest version initMemento keeps.
	 */
	protected static JCOPMemento basicMemento() {
		JCOPMemento memento = JCOPMemento.create("jcop.project");
		memento.putInteger("version", 2);
		return memento;
	}

}
