/*
 * Wraps one JDT package fragment as a node in the JCOP element tree. It holds per-package settings
 * (AID, version, debug component option, export-map flag) and one JCOPCompilationUnit child per
 * compilation unit. The constructor reads the settings from a memento and builds the children, and
 * commit writes the same keys back. handleElementChanged keeps the child map in step with Java
 * model deltas, while doPrepMove and doFinishMove carry the AID and version across a move through
 * the context's movemap. Each setter that changes a value requests a save, touches the element and
 * fires a change event; setAID also re-registers with the project's AID manager.
 */
package com.ibm.bluez.jcop.eclipse.internal.core;

import com.ibm.bluez.jcop.eclipse.core.IAID;
import com.ibm.bluez.jcop.eclipse.core.IJCOPCompilationUnit;
import com.ibm.bluez.jcop.eclipse.core.IJCOPElement;
import com.ibm.bluez.jcop.eclipse.core.IJCOPPackage;
import com.ibm.bluez.jcop.eclipse.core.IVersion;
import com.ibm.bluez.jcop.eclipse.core.JCOPElementChangedEvent;
import com.ibm.bluez.jcop.eclipse.internal.JCPlugin;
import com.ibm.bluez.jcop.eclipse.internal.util.Helpers;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaElementDelta;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.JavaModelException;

public class JCOPPackage extends JCOPElement implements IJCOPPackage {

	protected final IPackageFragment jfragment;
	private IAID aid;
	private IVersion version;
	private int debugComponent;
	private boolean exportMap;

	public JCOPPackage(JCOPProject parent, IPackageFragment jfragment, JCOPMemento memento) {
		super(parent);
		this.jfragment = jfragment;
		// Starts from the model's scheduled AID; buildModel replaces it when the memento holds a
		// stored AID.
		this.aid = model.getScheduledAID(this, jfragment);
		// Stays "1.0" unless the memento supplies a version string.
		this.version = Version.DEFAULT;
		buildModel(memento);
	}

	/**
	 * A null memento skips all stored settings, but every compilation unit still gets a child,
	 * whose memento is looked up by the unit's element name.
	 */
	protected void buildModel(JCOPMemento memento) {
		ICompilationUnit[] cus = null;
		try {
			cus = jfragment.getCompilationUnits();
		} catch (JavaModelException e) {
			JCPlugin.log(e);
			// Returning here also skips the stored settings, leaving the scheduled AID, default
			// version and no children.
			return;
		}
		if (memento != null) {
			// AID
			JCOPMemento aidchild = memento.getChild("aid", "package");
			if (aidchild != null) {
				String aidstring = aidchild.getTextData();
				if (aidstring != null) {
					this.aid = new AID(aidstring);
					// Registers the stored AID with the project's AID manager; the same argument 1
					// is passed to removeAid in doDestroy and setAID.
					project.aidmanager.insertAid(this.aid, this, 1);
				}
			}
			// VERSION
			JCOPMemento verchild = memento.getChild("version", "package");
			if (verchild != null) {
				String verstring = verchild.getTextData();
				if (verstring != null) {
					this.version = new Version(verstring);
				}
			}
			//DEBUG_COMP
			Integer idc = memento.getInteger("debug_comp");
			if (idc != null) {
				this.debugComponent = idc.intValue();
			}
			//EXPORTMAP
			this.exportMap = Boolean.valueOf(memento.getString("exportmap")).booleanValue();
		}
		for (int i = 0; i < cus.length; i++) {
			children.put(
				cus[i],
				new JCOPCompilationUnit(this, cus[i], JCOPMemento.getChild(memento, "cunit", cus[i].getElementName(), true)));
		}
	}

	public int getType() { return TYPE_PACKAGE; }
	public IJavaElement getJavaElement() { return jfragment; }

	/**
	 * Loaded by name on first use and cached; getChildren filters the children by this type, and
	 * the result is cast to the interface array.
	 */
	static Class compilationUnitClass;
	public IJCOPCompilationUnit[] getCompilationUnits() {
		Class cls = compilationUnitClass;
		if (cls == null) {
			try {
				cls = Class.forName("com.ibm.bluez.jcop.eclipse.core.IJCOPCompilationUnit");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			compilationUnitClass = cls;
		}
		return (IJCOPCompilationUnit[])getChildren(cls);
	}

	public String getElementName() { return jfragment.getElementName(); }

	/**
	 * Writes the keys buildModel reads, with a null AID or version written as empty text;
	 * compilation unit children go under "cunit" elements.
	 */
	protected void commit(JCOPMemento memento, IProgressMonitor monitor) {
		memento.createChild("aid", "package").putTextData(
			aid == null ? "" : aid.getString()
		);
		memento.createChild("version", "package").putTextData(
			version == null ? "" : version.getString()
		);
		memento.putInteger("debug_comp", debugComponent);
		memento.putString("exportmap", Boolean.toString(exportMap));
		commitKids(memento, "cunit", monitor);
	}

	protected void doDestroy() {
		// Unregisters this package's AID, matching the insert in buildModel or setAID.
		project.aidmanager.removeAid(this.aid, this, 1);
	}

	/**
	 * Only compilation-unit deltas change the model. An ADDED unit that is not yet known gets a
	 * child with no memento, and a REMOVED one is dropped, each firing an event. The returned
	 * array holds every affected child delta, including the ones skipped here.
	 */
	protected IJavaElementDelta[] handleElementChanged(IJavaElementDelta delta, Context context) {
		IJavaElementDelta[] deltas = delta.getAffectedChildren();
		for (int i = 0; i < deltas.length; i++) {
			IJavaElement jel = deltas[i].getElement();
			if (jel.getElementType() != IJavaElement.COMPILATION_UNIT) continue;
			ICompilationUnit cu = (ICompilationUnit)jel;
			// Set for each delta so the move hooks can see which unit is being handled.
			context.currentElement = cu;
			int flags = deltas[i].getFlags();
			switch (deltas[i].getKind()) {
				case IJavaElementDelta.ADDED:
					if (!children.containsKey(jel)) {
						JCOPCompilationUnit jcu = new JCOPCompilationUnit(this, (ICompilationUnit)jel, null);
						children.put(jel, jcu);
						model.fireEvent(new JCOPElementChangedEvent(this));
						if ((flags & IJavaElementDelta.F_MOVED_FROM) != 0) {
							context.movedFromElement = deltas[i].getMovedFromElement();
							context.movedToElement  = cu;
							// Runs after the new child is in the map, so it can pick up state that
							// prepMove recorded for the unit's old location.
							jcu.finishMove(context);
						}
					}
					break;
				case IJavaElementDelta.REMOVED:
					JCOPCompilationUnit jcu = (JCOPCompilationUnit)children.get(jel);
					if (jcu != null) {
						children.remove(jel);
						model.fireEvent(new JCOPElementChangedEvent(this));
						if ((flags & IJavaElementDelta.F_MOVED_TO) != 0) {
							context.movedFromElement = cu;
							context.movedToElement = deltas[i].getMovedToElement();
							// Must run before destroy, so the unit's state is recorded in the
							// context before the element is torn down.
							jcu.prepMove(context);
						}
						jcu.destroy();
					}
					break;
			}
		}
		return deltas;
	}

	public IAID getAID() { return this.aid; }

	/**
	 * The field is assigned before the comparison, so an equal AID leaves the manager untouched
	 * and fires nothing; a changed one is removed under the old value and inserted under the new.
	 */
	public void setAID(IAID aid, IProgressMonitor monitor) {
		IAID old = this.aid;
		this.aid = aid;
		if (!Helpers.equals(aid, old)) {
			project.aidmanager.removeAid(old, this, 1);
			project.aidmanager.insertAid(aid, this, 1);
			requestSave(monitor);
			touch(monitor);
			model.fireEvent(new JCOPElementChangedEvent(this));
		}
	}

	public IVersion getVersion() { return this.version; }
	public void setVersion(IVersion version, IProgressMonitor monitor) {
		IVersion old = this.version;
		this.version = version;
		if (!Helpers.equals(version, old)) {
			requestSave(monitor);
			touch(monitor);
			model.fireEvent(new JCOPElementChangedEvent(this));	
		}
	}

	/**
	 * Records this package in the movemap under the destination key, so the package created at the
	 * destination can copy its AID and version.
	 */
	protected void doPrepMove(Context context) {
		if (context.movedToElement != null && context.movedFromElement != null) {
			context.movemap.put(getKey(context), this);
		}
	}

	/**
	 * Looks up the same key. Settings are copied only when the entry is a package; the null
	 * monitor is passed on to the setters.
	 */
	protected void doFinishMove(Context context) {
		if (context.movedToElement != null && context.movedFromElement != null) {
			IJCOPElement jcel = (IJCOPElement)context.movemap.get(getKey(context));
			if (jcel != null && jcel.getType() == TYPE_PACKAGE) {
				IJCOPPackage other = (IJCOPPackage)jcel;
				setAID(other.getAID(), null);
				setVersion(other.getVersion(), null);
			}
		}
	}

	/**
	 * Builds the key from the move destination. A project "P2" with fragment "a.b" gives "P2.a.b".
	 * A package-fragment destination gives that fragment's name, and any other destination gives
	 * this fragment's own name.
	 */
	private String getKey(JCOPElement.Context context) {
		IJavaElement to = context.movedToElement;
		int type = to.getElementType();
		if (type == IJavaElement.JAVA_PROJECT) {
			return new StringBuffer(to.getElementName())
				.append(".")
				.append(jfragment.getElementName())
				.toString();
		}
		else if (type == IJavaElement.PACKAGE_FRAGMENT) {
			return to.getElementName();
		}
		return jfragment.getElementName();
	}

	/**
	 * Only the debug component option is stored here; all other options fall through to the
	 * superclass.
	 */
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

	public boolean getExportMap() { return this.exportMap; }

	/**
	 * A call with the current value is a no-op: no save, touch or event.
	 */
	public void setExportMap(boolean exportMap, IProgressMonitor monitor) {
		if (this.exportMap != exportMap) {
			this.exportMap = exportMap;
			requestSave(monitor);
			touch(monitor);
			model.fireEvent(new JCOPElementChangedEvent(this));	
		}
	}
}
